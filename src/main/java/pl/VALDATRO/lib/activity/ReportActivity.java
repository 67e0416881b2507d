/*
 * A screen for sending a report, with a subject and a text, to the office server. The send button
 * checks connectivity and then starts ReportTask with the stored settings and both fields.
 * ReportOk is the success path: it shows a confirmation and closes the screen.
 */
package pl.VALDATRO.lib.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.report.ReportTask;

public class ReportActivity extends AppCompatActivity {
    EditText subject;
    EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that the layout is inflated in the stored language.
        PrefManager.changeLang(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        subject = (EditText) findViewById(R.id.report_subject);
        text = (EditText) findViewById(R.id.report_text);

        findViewById(R.id.report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, checkInternetConnection shows a toast and nothing is sent.
                if (Network.checkInternetConnection(ReportActivity.this, true)) {
                    ReportTask task = new ReportTask();
                    task.reportActivity = ReportActivity.this;
                    // Each tap starts a new task. The arguments follow Network.report's parameter
                    // order: url, uuid, push id, code, language, subject, text.
                    task.execute(PrefManager.getURL(ReportActivity.this), Application.getUUID(ReportActivity.this),
                            PrefManager.getGCM(ReportActivity.this), PrefManager.getCode(ReportActivity.this),
                            PrefManager.getLang(ReportActivity.this), subject.getText().toString(), text.getText().toString());
                }
            }
        });
    }

    public void ReportOk() {
        Toast.makeText(this, R.string.report_sent, Toast.LENGTH_LONG).show();
        // Closes the screen after a successful send.
        finish();
    }
}
