/*
 * Sends a report in the background by passing seven string parameters to Network.report, then
 * hands the returned string to whichever screens the caller attached before execute. If the call
 * throws, the task shows the stack trace in an alert on the report screen and returns "error", so
 * the result step still runs.
 */
package pl.VALDATRO.lib.report;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.ReportActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class ReportTask extends AsyncTask<String, Void, String> {

    public ReportActivity reportActivity;
    public MainActivity ma;
    public SettingsActivity sa;
    @Override
    protected String doInBackground(final String... params) {
        try {
            // params needs at least seven entries. With fewer, the index exception is caught below
            // and the task yields "error".
            return Network.report(params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
        } catch (Exception e) {
            if (reportActivity != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(reportActivity)
                        .setTitle("Błąd")
                        .setMessage(Log.getStackTraceString(e))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);
                // doInBackground runs on a worker thread, so the dialog has to be posted to the
                // activity's UI thread before it is shown.
                reportActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            }
            return "error";
        }
    }
    @Override
    protected void onPostExecute(String result) {
        if (reportActivity != null) {
            // For the report screen only an empty result means success; "error" or any other text
            // skips ReportOk.
            if ("".equals(result)) {
                reportActivity.ReportOk();
            }
        }
        // The other two screens receive every result, "error" included.
        if (ma != null) {
            ma.WSResult(result);
        }
        if (sa != null) {
            sa.WSResult(result);
        }
    }

}
