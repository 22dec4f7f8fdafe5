/*
 * Shows one health article chosen by the integer id in the launching intent's ArticleId extra, and
 * lets the user open its full source in another app. The id keys a static map that pairs a string
 * resource for the article body with the address of its source. onCreate sets up the toolbar,
 * fills the text view from the string resource and labels the open button by id. onResume passes
 * the id and the intent's timestamp to DynamicContentManager.setArticleRead, and openLink sends a
 * view intent for the mapped address. The toolbar's back arrow finishes the activity.
 */
package com.motorola.omni;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ArticleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Maps an article id to a pair of the body string resource (first) and the source address
     * (second). Ids run from 0 to 17 with no gaps and are filled once in the static block below.
     * getArticleText and openLink look up the same id, so a new article needs one entry here, plus
     * a case in loadReadArticleButton if it should get a custom button label.
     */
    private static final Map<Integer, Pair<Integer, Uri>> ARTICLE_MAP = new HashMap<>();

    static {
        ARTICLE_MAP.put(0, new Pair<>(R.string.article_nutrition_calories_content, Uri.parse("http://healthyeating.sfgate.com/emptycalorie-foods-vs-nutrientdense-foods-1350.html")));
        ARTICLE_MAP.put(1, new Pair<>(R.string.article_water_content, Uri.parse("https://www.mayoclinic.org/healthy-lifestyle/nutrition-and-healthy-eating/in-depth/water/art-20044256?pg=1")));
        ARTICLE_MAP.put(2, new Pair<>(R.string.article_eat_mindfully_content, Uri.parse("https://www.health.harvard.edu/staying-healthy/mindful-eating")));
        ARTICLE_MAP.put(3, new Pair<>(R.string.article_heart_health_content, Uri.parse("https://www.heart.org/HEARTORG/GettingHealthy/NutritionCenter/HealthyEating/The-American-Heart-Associations-Diet-and-Lifestyle-Recommendations_UCM_305855_Article.jsp")));
        ARTICLE_MAP.put(4, new Pair<>(R.string.article_carbs_content, Uri.parse("https://www.eatright.org/resource/health/diseases-and-conditions/diabetes/carbohydrates-part-of-a-healthful-diabetes-diet")));
        ARTICLE_MAP.put(5, new Pair<>(R.string.article_eating_out_content, Uri.parse("https://www.choosemyplate.gov/healthy-eating-tips/tips-for-eating-out.html")));
        ARTICLE_MAP.put(6, new Pair<>(R.string.article_sleep_content, Uri.parse("http://bettersleep.org/better-sleep/how-to-sleep-better/sleep-tips")));
        ARTICLE_MAP.put(7, new Pair<>(R.string.article_handling_stress_content, Uri.parse("https://www.heart.org/HEARTORG/GettingHealthy/StressManagement/FightStressWithHealthyHabits/Fight-Stress-with-Healthy-Habits_UCM_307992_Article.jsp")));
        ARTICLE_MAP.put(8, new Pair<>(R.string.article_streching_content, Uri.parse("https://lifehacker.com/5983731/why-stretching-is-just-as-important-as-exercise")));
        ARTICLE_MAP.put(9, new Pair<>(R.string.article_workout_at_work_content, Uri.parse("https://www.washingtonpost.com/graphics/health/workout-at-work/")));
        ARTICLE_MAP.put(10, new Pair<>(R.string.article_eat_and_emotions_content, Uri.parse("https://magazine.good.is/articles/emotional-well-being")));
        ARTICLE_MAP.put(11, new Pair<>(R.string.article_good_habits_stick_content, Uri.parse("https://www.washingtonpost.com/news/inspired-life/wp/2015/03/02/expert-ten-super-smart-ways-to-build-good-habits-and-make-them-stick/")));
        ARTICLE_MAP.put(12, new Pair<>(R.string.article_good_and_bad_sugars_content, Uri.parse("https://www.bbc.co.uk/guides/ztfpn39")));
        ARTICLE_MAP.put(13, new Pair<>(R.string.article_eating_fuel_excercise_content, Uri.parse("https://well.blogs.nytimes.com/2009/07/02/eating-to-fuel-exercise/?_r=0")));
        ARTICLE_MAP.put(14, new Pair<>(R.string.article_catch_lost_sleep_content, Uri.parse("https://well.blogs.nytimes.com/2015/07/24/ask-well-catching-up-on-lost-sleep/")));
        ARTICLE_MAP.put(15, new Pair<>(R.string.article_holiday_foods_content, Uri.parse("https://health.clevelandclinic.org/2012/11/two-holiday-foods-with-health-benefits/")));
        ARTICLE_MAP.put(16, new Pair<>(R.string.article_sleep_fast_content, Uri.parse("https://health.clevelandclinic.org/2014/03/5-strategies-that-will-help-you-get-back-to-sleep/")));
        ARTICLE_MAP.put(17, new Pair<>(R.string.article_run_in_bad_weather_content, Uri.parse("https://www.theclymb.com/stories/out-there/8-reasons-to-keep-running-in-bad-weather/")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A transparent title color hides the activity title on the toolbar while the navigation
        // icon stays visible.
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.transparent));
        toolbar.setBackground(getResources().getDrawable(R.color.turquoise));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        // The activity itself is the listener, so the back arrow reaches onClick, which finishes
        // the activity.
        toolbar.setNavigationOnClickListener(this);

        // Both loaders read the id again from the launching intent rather than sharing state, so
        // they can run in either order.
        loadArticle();

        loadReadArticleButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not only the first, so coming back to the article passes the
        // same id and timestamp to setArticleRead again.
        int contentId = getIntent().getIntExtra("com.motorola.omni.ArticleActivity.Extra.ArticleId", -1);
        long timestamp = getIntent().getLongExtra("com.motorola.omni.ArticleActivity.Extra.Timestamp", 0);

        DynamicContentManager.setArticleRead(this, contentId, timestamp);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    private void loadArticle() {
        int contentId = getIntent().getIntExtra("com.motorola.omni.ArticleActivity.Extra.ArticleId", -1);

        TextView text = (TextView) findViewById(R.id.text);
        text.setText(getArticleText(contentId));
    }

    /**
     * Builds the displayed text: the article string with its first line styled as a large title,
     * followed by the note string. Returns null when the mapped resource id is 0, which leaves the
     * text view empty.
     */
    private CharSequence getArticleText(int contentId) {
        CharSequence content = null;

        Pair<Integer, Uri> article = ARTICLE_MAP.get(contentId);
        int id = article.first;
        if (id != 0) {
            String text = getString(id);
            SpannableString ss = new SpannableString(text);
            // the first line is styled as the title
            int n = text.indexOf('\n');
            // For the text "Water\nDrink more", n is 5, so the span covers characters 0 to 4, the
            // word Water. EXCLUSIVE_EXCLUSIVE keeps the span from spreading over text inserted at
            // its edges.
            ss.setSpan(new TextAppearanceSpan(this, R.style.TextAppearanceLarge), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString ss2 = new SpannableString(getString(R.string.note_avail_in_eng));
            // TextUtils.concat keeps the spans of each part, so the title styling survives the
            // join.
            content = TextUtils.concat(ss, ss2);
        }

        return content;
    }

    /**
     * Labels the open button by article id. Any id not listed, including the -1 default used when
     * the extra is missing, falls through to read_article.
     */
    private void loadReadArticleButton() {
        int contentId = getIntent().getIntExtra("com.motorola.omni.ArticleActivity.Extra.ArticleId", -1);

        int resId;

        switch (contentId) {
            case 5:
            case 6:
            case 7:
                resId = R.string.read_tips;
                break;

            case 9:
                resId = R.string.learn_moves;
                break;

            case 11:
            case 16:
                resId = R.string.learn_the_steps;
                break;

            case 12:
                resId = R.string.get_the_scoop;
                break;

            default:
                resId = R.string.read_article;
                break;
        }

        ((Button)findViewById(R.id.open)).setText(resId);
    }

    public void openLink(View view) {
        int articleId = getIntent().getIntExtra("com.motorola.omni.ArticleActivity.Extra.ArticleId", -1);

        // The address is the second element of the mapped pair, and the system chooses an app that
        // can view it.
        Intent intent = new Intent(Intent.ACTION_VIEW, ARTICLE_MAP.get(articleId).second);
        startActivity(intent);
    }

}
