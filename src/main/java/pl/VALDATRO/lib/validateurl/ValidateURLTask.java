/*
 * Runs Network.callValidateURLTask on a worker thread with three string parameters plus the
 * activity and action, then reports back on the UI thread. If an action is set, it is re-run on
 * the activity, and the result string goes to whichever settings or office-selection screen is
 * attached.
 */
package pl.VALDATRO.lib.validateurl;

import android.app.Activity;
import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SelectOfficeActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class ValidateURLTask extends AsyncTask<String, Void, String> {

    public SelectOfficeActivity so;
    public SettingsActivity sa;
    public String action;
    public Activity activity;
    MainActivity ma;
    @Override
    protected String doInBackground(String... params) {
        return Network.callValidateURLTask(params[0], params[1], params[2], activity, action);
    }
    @Override
    protected void onPostExecute(String result) {
        // When action is set, activity must be a MainActivity. Otherwise the cast throws
        // ClassCastException.
        if (action != null) {
            if (activity != null) {
                ((MainActivity)activity).RunAction(action);
            }
        }
        if (sa != null) {
            sa.OnValidateURLTaskResult(result);
        }
        if (so != null) {
            so.OnValidateURLTaskResult(result);
        }
    }

}
