// Stand-in for the support library's AppCompatActivity, which can't be had here: the framework's
// Activity does the work.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the real class, this needs no Theme.AppCompat.
 */
public class AppCompatActivity extends Activity {
}
