/*
 * Lets the user run in demo mode or enter a server URL and an access code, and checks both with
 * the server before storing them. init requests the office list, binds the views and wires their
 * listeners. Each edit of the URL field starts ValidateURLTask, whose answer is handled by
 * OnValidateURLTaskResult. Saving starts ValidateCodeTask, whose response WSResult parses and
 * reports. PrefManager holds the shared state (demo flag, URL and code) that decides which
 * controls show. SelectOfficeActivity reuses init, overrides getServerAddress and
 * OnValidateURLTaskResult, and receives the fetched list through setOffices.
 */
package pl.VALDATRO.lib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.getoffice.GetOfficesTask;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;
import pl.VALDATRO.lib.validetecode.ValidateCodeTask;

public class SettingsActivity extends AppCompatActivity {

    boolean checked;
    Button demo;
    Button continue_button;
    TextView info;
    /**
     * Either an EditText or, in the office screen's layout, a spinner; serverEdit is set only in
     * the first case.
     */
    View server;
    public EditText code;
    EditText serverEdit;
    Button save;
    Button removeCode;
    Button urzad;
    Button advanced;
    LinearLayout form;
    TextInputLayout serverLayoutName;
    /**
     * Last list given to setOffices, passed on to SelectOfficeActivity as the Offices extra.
     */
    ArrayList<Office> offices;
    Button changeCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PrefManager.changeLang(this);
        super.onCreate(savedInstanceState);
        setContentView(pl.VALDATRO.lib.R.layout.activity_settings);
        init();
    }


    /**
     * Can run more than once, as the subclass does after inflating its own layout: each call looks
     * the views up again in the current layout and attaches fresh listeners. The office list
     * request is sent only when online, but the views are bound either way.
     */
    public void init() {
        if (Network.checkInternetConnection(this, true)) {
            String uuid = Application.getUUID(this);
            String pushToken = PrefManager.getGCM(this);
            GetOfficesTask task = new GetOfficesTask();
            task.sa = this;
            task.execute(uuid, pushToken);
        }

        demo = (Button) findViewById(pl.VALDATRO.lib.R.id.demo_button);
        continue_button = (Button) findViewById(pl.VALDATRO.lib.R.id.continue_button);

        advanced = (Button) findViewById(pl.VALDATRO.lib.R.id.Advanced);
        form = (LinearLayout) findViewById(pl.VALDATRO.lib.R.id.form);
        info = (TextView) findViewById(pl.VALDATRO.lib.R.id.info);
        save = (Button) findViewById(pl.VALDATRO.lib.R.id.SaveSettings);

        server = findViewById(pl.VALDATRO.lib.R.id.input_server_url);

        if (server instanceof EditText)
            this.serverEdit = (EditText) server;



        server.setOnFocusChangeListener(new UrlFocusListener());
        this.code = (EditText) findViewById(pl.VALDATRO.lib.R.id.input_server_code);

        // Outside demo mode, focusing the code field shows its hint text, and losing focus hides
        // the info label.
        this.code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!SettingsActivity.this.isChecked())
                    if (hasFocus) {
                        info.setText(getResources().getString(pl.VALDATRO.lib.R.string.info_code));
                    } else {
                        info.setVisibility(View.GONE);
                    }
            }
        });


        // Set the initial values of the views
        setChecked(PrefManager.getDemo(this));
        if (isChecked())
            demoChecked(true);
        else
            demoChecked(false);

        // Guarded because the field can be null. The handler opens office selection with the
        // current list and closes this screen.
        if (this.urzad != null)
            this.urzad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, SelectOfficeActivity.class);
                    intent.putParcelableArrayListExtra("Offices", SettingsActivity.this.offices);
                    startActivityForResult(intent, 888);
                    SettingsActivity.this.finish();

                }
            });

        this.continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Toggles demo mode. Leaving it opens office selection with the current list and closes
        // this screen; entering it clears the stored URL and code before closing.
        this.demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChecked()) {
                    PrefManager.setDemo(SettingsActivity.this, false);

                    demoChecked(false);
                    Intent intent = new Intent(SettingsActivity.this, SelectOfficeActivity.class);
                    intent.putParcelableArrayListExtra("Offices", SettingsActivity.this.offices);
                    startActivityForResult(intent, 888);
                    SettingsActivity.this.finish();
                } else {
                    PrefManager.setDemo(SettingsActivity.this, true);
                    PrefManager.setURL(SettingsActivity.this, null);
                    PrefManager.setCode(SettingsActivity.this, null);
                    finish();
                }
            }
        });


        // Shows the pressed colour on touch down and white on release. Returning false lets the
        // click listener still receive the tap.
        this.demo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    demo.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.white));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    demo.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorPressed));
                }
                return false;
            }
        });
        // Each change to the URL text starts a new validation request through validateServer.
        if (serverEdit != null)
            this.serverEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    validateServer();
                }
            });

        this.save.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    save.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.white));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    save.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorPressed));

                }
                return false;
            }
        });

        // Code entry stays disabled until setup is complete; a successful URL check enables it.
        if (!PrefManager.getIsConfigured(this))
            code.setEnabled(false);
        String cod = PrefManager.getCode(this);
        // A stored non-blank code fills the hidden field, while a blank or whitespace-only code
        // leaves the field visible for entry.
        if (cod != null && !cod.trim().isEmpty()) {
            code.setText(cod);
            code.setVisibility(View.GONE);
        } else
            code.setVisibility(View.VISIBLE);

        serverLayoutName = (TextInputLayout) findViewById(pl.VALDATRO.lib.R.id.input_layout_name);
        // This local string hides the server view field. The stored URL prefills the text field
        // only when it exists and is not blank.
        String server = PrefManager.getURL(this);
        if (server != null && !server.trim().isEmpty() && serverEdit != null) {
            serverEdit.setText(server);
        }


        // In demo mode save just closes. An empty code is stored as an empty string, replacing any
        // previous code, before closing. Any other text is sent for validation with the settings
        // flag true.
        this.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SettingsActivity.this.isChecked()) {
                    finish();
                } else if (SettingsActivity.this.code.getText() != null && SettingsActivity.this.code.getText().toString().length() == 0) {
                    PrefManager.setCode(SettingsActivity.this, "");
                    finish();
                } else
                    validate("true");

            }
        });

    }  /*END INIT*/

    /**
     * Sends the server address, code text, push token, device UUID, the given flag and the stored
     * language to ValidateCodeTask. Nothing is sent offline or when the address is null.
     */
    public void validate(String isSettings) {
        if (Network.checkInternetConnection(this, true) && getServerAddress() != null) {
            String server = getServerAddress();
            ValidateCodeTask task = new ValidateCodeTask();
            task.sa = this;
            String pushToken = PrefManager.getGCM(this);
            String uuid = Application.getUUID(this);
            String lang = PrefManager.getLang(this);
            task.execute(server, code.getText().toString(), pushToken, uuid, isSettings, lang);
        }
    }

    /**
     * Text of the URL field, or an empty string when the layout has no text field.
     */
    @NonNull
    public String getServerAddress() {
        return serverEdit != null ? serverEdit.getText().toString() : "";
    }

    /**
     * Lays out the controls for the stored demo flag, read through isChecked.
     */
    private void setChecked(boolean newSetting) {
        if (isChecked())
            demoChecked(true);
        else
            demoChecked(false);
    }

    /**
     * true disables both inputs, hides the form and save button, and shows the demo info with a
     * continue button. false brings back the form and the URL hint, and shows save only while no
     * code is stored. The demo button label switches between its two texts to match.
     */
    private void demoChecked(boolean newSetting) {
        server.setEnabled(!newSetting);
        code.setEnabled(!newSetting);
        if (newSetting) {  //demo
            if (advanced != null)
                advanced.setVisibility(View.INVISIBLE);
            info.setVisibility(View.VISIBLE);
            continue_button.setVisibility(View.VISIBLE);
            info.setText(getResources().getString(R.string.info_demo));
            demo.setText(getResources().getString(R.string.no_demo));
            save.setVisibility(View.GONE);

            form.setVisibility(View.GONE);
        } else {
            info.setText(getResources().getString(R.string.info_url));
            demo.setText(getResources().getString(R.string.demo));
            if (PrefManager.isCodeEmpty(SettingsActivity.this))
                save.setVisibility(View.VISIBLE);
            else
                save.setVisibility(View.GONE);

            info.setVisibility(View.GONE);
            continue_button.setVisibility(View.GONE);
            form.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped for SelectOfficeActivity, which validates on spinner selection instead, and skipped
     * when offline; otherwise it checks the typed address. The return value is always true.
     */
    private boolean validateServer() {
        if (this instanceof SelectOfficeActivity == false) // don't check if it is select office
            if (Network.checkInternetConnection(this, true)) {
                ValidateURLTask task = new ValidateURLTask();
                task.sa = this;
                String pushToken = PrefManager.getGCM(this);
                String uuid = Application.getUUID(this);
                task.execute(getServerAddress(), pushToken, uuid);
            }
        return true;
    }

    /**
     * Parses the code-validation response. A valid code is stored as entered, and an info dialog
     * closes the screen on OK. Otherwise a null message becomes empty, and the dialog offers to
     * correct the code, which only dismisses it, or to exit, which closes the screen.
     */
    public void WSResult(String s) {

        ValidateCodeResponse.Verify verify = new ValidateCodeResponse.Verify();
        verify.setResponse(s);
        verify.parseResponse();
        String message = verify.message;

        if (verify.isValid) {
            PrefManager.setCode(this, code.getText().toString());
            new AlertDialog.Builder(SettingsActivity.this).setTitle(getString(R.string.code_verification)).setMessage(message + "\n ")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();
        } else {
            if (message == null) message = "";
            new AlertDialog.Builder(SettingsActivity.this).setTitle(getString(R.string.code_verification)).setMessage(message + " \n" + getString(R.string.want_to_contionue))
                    .setPositiveButton(R.string.correct, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setNegativeButton(R.string.exit_demo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * On success, clears the field error, enables code entry unless in demo mode and stores the
     * typed address as the URL. Any other result shows the error and disables code entry.
     */
    public void OnValidateURLTaskResult(String s) {
        if ("success".equals(s)) {
            serverLayoutName.setError("");
            if (!isChecked())
                code.setEnabled(true);
            PrefManager.setURL(SettingsActivity.this, getServerAddress());
        } else {
            serverLayoutName.setError(getString(pl.VALDATRO.lib.R.string.not_correct_url));
            code.setEnabled(false);
        }
    }

    /**
     * Reads the stored flag on every call, so the demo state always follows PrefManager.
     */
    public boolean isChecked() {
        return PrefManager.getDemo(SettingsActivity.this);
    }


    /**
     * Outside demo mode, focusing the URL view shows the URL hint, and losing focus hides the info
     * label.
     */
    class UrlFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!isChecked())
                if (hasFocus) {
                    info.setText(getResources().getString(pl.VALDATRO.lib.R.string.info_url));
                } else {
                    info.setVisibility(View.GONE);
                }
        }
    }

    /**
     * Stores the list for the office-selection intent and, when this is a SelectOfficeActivity,
     * also rebuilds its spinner.
     */
    public void setOffices(ArrayList<Office> offices) {
        this.offices = offices;
        if (this instanceof SelectOfficeActivity)
            ((SelectOfficeActivity) this).initCombo(offices);


    }

}
