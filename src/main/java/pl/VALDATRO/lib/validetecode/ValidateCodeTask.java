/*
 * Calls Network.callValidateCodeTask on a worker thread with six string parameters, then passes
 * the result to the main and settings screens if they are attached.
 */
package pl.VALDATRO.lib.validetecode;

import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class ValidateCodeTask extends AsyncTask<String, Void, String> {
    public SettingsActivity sa;
    public MainActivity ma;

    @Override
    protected String doInBackground(String... params) {
        return Network.callValidateCodeTask(params[0], params[1], params[2], params[3], params[4], params[5]);
    }
    @Override
    protected void onPostExecute(String result) {
        // A result of exactly "false" reaches neither screen.
        if ("false".equals(result))
            return;
        if (ma != null)
            ma.WSResult(result);
        if (sa != null) {
            sa.WSResult(result);
        }
    }
}
