/*
 * Shows the custom goal tip as one text block, with the title in large type above the description.
 * Tapping the text opens MainActivity with a flag asking for the daily goal settings and closes
 * the tip. The toolbar's back arrow just closes it, through the activity's own onClick.
 */
package com.motorola.omni;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Tip shown from the custom goal notification. Tapping the tip opens the daily goal settings.
 */
public class CustomGoalTipActivity extends AppCompatActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_activity);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        // A transparent title color hides the toolbar's title text, leaving only the back arrow
        // over the turquoise bar.
        toolBar.setTitleTextColor(getResources().getColor(android.R.color.transparent));
        toolBar.setBackground(getResources().getDrawable(R.color.turquoise));
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        // The activity itself is the navigation listener, so the arrow goes to onClick below.
        toolBar.setNavigationOnClickListener(this);

        String title = getString(R.string.custom_goal_notif_title);
        // The blank line from "\n\n" separates the title from the description.
        SpannableString tip = new SpannableString(title + "\n\n"
                + getString(R.string.custom_goal_notif_desc));
        // The span covers characters 0 up to the title's length, so only the title is drawn large.
        tip.setSpan(new TextAppearanceSpan(this, R.style.TextAppearanceLarge), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView text = (TextView) findViewById(R.id.text);
        text.setText(tip);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomGoalTipActivity.this, MainActivity.class);
                intent.putExtra("com.motorola.omni.Utils.GotoDailyGoalFragment", true);
                startActivity(intent);
                // The tip is closed so that going back from the goal settings does not return to
                // it.
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Called only by the toolbar's back arrow; the text has its own listener.
        finish();
    }
}
