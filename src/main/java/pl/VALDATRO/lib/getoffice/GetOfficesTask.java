/*
 * Fetches the office list on a background thread, from the directory URL held in the app's string
 * resources, and hands it to the settings screen on the UI thread.
 */
package pl.VALDATRO.lib.getoffice;

import android.os.AsyncTask;

import java.util.ArrayList;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class GetOfficesTask extends AsyncTask<String, Void, ArrayList<Office>> {

    /**
     * Must be set before execute, because both callbacks use it without a null check.
     */
    public SettingsActivity sa;

    @Override
    protected ArrayList<Office> doInBackground(String... params) {
        // params[0] is the UUID and params[1] the push id. On any failure the result is an empty
        // list.
        return Network.getOffices(sa.getString(R.string.offices_url), params[0], params[1]);
    }

    @Override
    protected void onPostExecute(ArrayList<Office> offices) {
        sa.setOffices(offices);
    }
}
