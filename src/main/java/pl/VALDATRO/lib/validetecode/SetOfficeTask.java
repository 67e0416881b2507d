/*
 * Calls Network.callSetOffice on a worker thread with four string parameters. It then passes the
 * returned string, unchanged, to the main and settings screens if they are attached.
 */
package pl.VALDATRO.lib.validetecode;

import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class SetOfficeTask extends AsyncTask<String, Void, String> {

    public SettingsActivity sa;
    public MainActivity ma;

    @Override
    protected String doInBackground(String... params) {
        // params needs at least four entries, or an index exception is thrown.
        return Network.callSetOffice(params[0], params[1], params[2], params[3]);
    }
    @Override
    protected void onPostExecute(String result) {
        if (ma != null)
            ma.WSResult(result);
        if (sa != null) {
            sa.WSResult(result);
        }
    }
}
