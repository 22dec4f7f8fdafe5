// Stand-in for appcompat-v7's ActionBarActivity (removed from the served appcompat 28): the old name of AppCompatActivity.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
