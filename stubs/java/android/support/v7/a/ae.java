/*
 * Stand-in for the obfuscated support library's activity base, which no registry here serves:
 * it hands on to the framework's Activity and action bar.
 */
package android.support.v7.a;

import android.app.Activity;

public class ae extends Activity {

    /** The action bar, or null when the theme has none. */
    public a_2 f() {
        return getActionBar() != null ? new a_2(getActionBar()) : null;
    }
}
