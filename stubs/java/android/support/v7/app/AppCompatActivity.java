// Stand-in for the old support library's AppCompatActivity (no registry serves it):
// the app calls only members that the framework's Activity has.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
