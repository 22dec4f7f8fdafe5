/*
 * Shows one tip, chosen by the TipId extra, on a full screen with a back arrow that closes it.
 * getTipText maps the id through TIP_MAP to a string resource and styles its first line as a large
 * heading. The calories and heart-rate tips also get a medium second heading. Each resume reports
 * the tip and its Timestamp extra to DynamicContentManager as read.
 */
package com.motorola.omni;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class TipActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Maps tip id to string resource. SparseIntArray.get returns 0 for ids that are not listed.
     */
    private static final SparseIntArray TIP_MAP = new SparseIntArray();

    static {
        TIP_MAP.put(7, R.string.tip_calories_content);
        TIP_MAP.put(1, R.string.tip_cal_goal_content);
        TIP_MAP.put(3, R.string.tip_heart_health_content);
        TIP_MAP.put(8,
                R.string.tip_heart_rate_content);
        TIP_MAP.put(6, R.string.tip_steps_content);
        TIP_MAP.put(0, R.string.tip_step_goal_content);
        TIP_MAP.put(2, R.string.tip_streak_content);
        TIP_MAP.put(5, R.string.tip_watch_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_activity);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        // Transparent title text leaves only the back arrow visible on the toolbar.
        toolBar.setTitleTextColor(getResources().getColor(android.R.color.transparent));
        toolBar.setBackground(getResources().getDrawable(R.color.turquoise));
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolBar.setNavigationOnClickListener(this);
        loadTip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int id = getIntent().getIntExtra("com.motorola.omni.TipActivity.Extra.TipId", -1);
        long timeStamp = getIntent().getLongExtra("com.motorola.omni.TipActivity.Extra.Timestamp", 0);
        // This runs on every resume, not just the first, and passes -1 and 0 when the extras are
        // absent.
        DynamicContentManager.setTipRead(this, id, timeStamp);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    private void loadTip() {
        int id = getIntent().getIntExtra("com.motorola.omni.TipActivity.Extra.TipId", -1);
        TextView text = (TextView) findViewById(R.id.text);
        text.setText(getTipText(id));
    }

    private SpannableString getTipText(int tipId) {
        SpannableString result = null;
        // An unknown id, including the -1 default, reads as 0 here, so result stays null and the
        // TextView is left empty.
        int id = TIP_MAP.get(tipId);
        if (id != 0) {
            String tipText = getString(id);
            result = new SpannableString(tipText);

            int start = 0;
            // The large heading is the text before the first newline.
            int end = tipText.indexOf('\n');
            result.setSpan(
                    new TextAppearanceSpan(this, R.style.TextAppearanceLarge), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // calories and heart rate tips carry a second heading after the second blank line
            if (7 == tipId
                    || 8 == tipId) {
                String match = "\n\n";
                int i = 0;
                // The loop makes two passes, each moving start just past the next blank line. For
                // "Title\n\nBody\n\nHeading\nText", the first pass finds index 5 (start 7) and the
                // second finds 11 (start 13). end is then the newline at 20, so "Heading" gets the
                // medium style.
                for (start = 0; i <= 1; i++) {
                    start = tipText.indexOf(match, start) + match.length();
                }
                end = tipText.indexOf('\n', start);
                result.setSpan(
                        new TextAppearanceSpan(this, R.style.TextAppearanceMedium), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
