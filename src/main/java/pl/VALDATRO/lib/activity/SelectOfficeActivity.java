/*
 * Lets the user pick an office from a spinner, check its URL with the server and register the
 * device with that office, building on the settings screen it extends. The office list arrives
 * first as an intent extra and later through initCombo. Choosing an office other than the stored
 * one shows a progress dialog and starts ValidateURLTask, whose answer comes back in
 * OnValidateURLTaskResult. After an optional confirmation, that callback hands off to
 * officeValidSelect, which deselects the previous office, stores the new URL and caption, and
 * starts code validation. PrefManager holds the shared state: URL, office caption, code and demo
 * flag.
 */
package pl.VALDATRO.lib.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;
import pl.VALDATRO.lib.validetecode.DeselectOfficeTask;
import pl.VALDATRO.lib.validetecode.SetOfficeTask;

public class SelectOfficeActivity extends SettingsActivity {
    ArrayAdapter<Office> adapter;
    Spinner offices;
    Button advanced;
    TextView errorUrl;
    TextView input_server_code_label;
    TextView registred;
    Spinner langs;
    ArrayAdapter<Lang> lang;
    private GoogleApiClient client;
    ProgressDialog progressDialog;
    private ArrayList<Office> officeList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate inflates the settings layout and runs init once before this layout
        // replaces it.
        super.onCreate(savedInstanceState);
        PrefManager.changeLang(this);
        setContentView(R.layout.activity_select_office);
        Intent intent = getIntent();
        errorUrl = (TextView) findViewById(R.id.errorUrl);
        // Office list passed by the launching screen under the key Offices. It may be null, and
        // then the spinner starts empty until initCombo fills it. The local name hides the spinner
        // field, hence this.offices below.
        ArrayList<Office> offices = intent.getParcelableArrayListExtra("Offices");

        advanced = (Button) findViewById(R.id.Advanced);
        input_server_code_label = (TextView) findViewById(R.id.input_server_code_label);

        this.offices = (Spinner) findViewById(R.id.input_server_url);
        // Once setup is complete, the office selection controls and the demo button are hidden and
        // the code field is enabled for direct entry.
        if (PrefManager.getIsConfigured(this)) {
            findViewById(R.id.selectOfficeLbl).setVisibility(View.GONE);
            findViewById(R.id.input_layout_name).setVisibility(View.GONE);

            advanced.setVisibility(View.GONE);
            findViewById(R.id.demo_button).setVisibility(View.GONE);
            code.setEnabled(true);
        }
        // Reaches the spinner's private popup by reflection to cap its dropdown height at 500
        // pixels; on any of the caught failures the default height stays.
        try {
            final Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(this.offices);
            popupWindow.setHeight(500);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
        }
        langs = (Spinner) findViewById(R.id.input_lang);
        langs.setVisibility(View.GONE);
        lang = new ArrayAdapter<>(this, R.layout.ofice_item);
        lang.add(new Lang(getString(R.string.polish), "pl"));
        lang.add(new Lang(getString(R.string.english), "en"));
        langs.setAdapter(lang);
        // Index of the stored language code, or -1 when nothing matches, which leaves the first
        // entry selected. For example, a stored en gives 1.
        int selItem = langFromPref();
        if (selItem > -1)
            langs.setSelection(selItem);
        registred = (TextView) findViewById(R.id.Registred);
        removeCode = (Button) findViewById(R.id.RemoveCode);
        removeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before removing the code. The yes answer is registered as the negative
                // button: it sends DeselectOfficeTask for the stored URL, stores an empty code and
                // closes the screen.
                new AlertDialog.Builder(SelectOfficeActivity.this).setTitle("Usuniecie kodu").setMessage("Czy na pewno chesz usunąc kod?")
                        .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String regId = PrefManager.getGCM(SelectOfficeActivity.this);
                                String uuid = Application.getUUID(SelectOfficeActivity.this);
                                new DeselectOfficeTask().execute(uuid, regId, "1", PrefManager.getURL(SelectOfficeActivity.this));
                                PrefManager.setCode(SelectOfficeActivity.this, "");
                                finish();
                            }
                        }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {  /* nothing to do */  }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        changeCode = (Button) findViewById(R.id.ChangeCode);
        changeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the field and swaps the registered label for the code entry and save
                // button so a new code can be typed.
                code.setText("");
                code.setVisibility(View.VISIBLE);
                changeCode.setVisibility(View.GONE);
                save.setVisibility(View.VISIBLE);
                registred.setVisibility(View.GONE);
                input_server_code_label.setVisibility(View.VISIBLE);
            }
        });


        // With no stored code only the entry controls show; with a code, the registered label
        // replaces the entry field and save button.
        if (PrefManager.isCodeEmpty(SelectOfficeActivity.this)) {
            removeCode.setVisibility(View.GONE);
            changeCode.setVisibility(View.GONE);
            registred.setVisibility(View.GONE);
        } else {
            registred.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
            input_server_code_label.setVisibility(View.GONE);
            code.setVisibility(View.GONE);
        }

        this.offices.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        adapter = new ArrayAdapter<>(this, R.layout.ofice_item);
        if (offices != null)
            adapter.addAll(offices);
        this.offices.setAdapter(adapter);
        // Restores the stored office. This and the adapter assignment can fire onItemSelected, and
        // the isSelected check makes that a no-op for the office already stored.
        officeFromPref();

        this.offices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only an office whose URL is non-empty and differs from the stored one is
                // validated. The progress dialog shown here is closed by validateServer when
                // offline, or by OnValidateURLTaskResult otherwise.
                Office office = (Office) SelectOfficeActivity.this.offices.getSelectedItem();

                if (!isSelected(office)) {
                    PrefManager.getGCM(SelectOfficeActivity.this);
                    if (office != null && office.Url != null && !office.Url.isEmpty()) {
                        progressDialog = ProgressDialog.show(SelectOfficeActivity.this, "", "Weryfikacja urzędu");
                        validateServer(office.Url);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                code.setEnabled(false);
            }
        });
        advanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the plain settings screen with request code 888 and finishes this one at
                // once.
                startActivityForResult(new Intent(SelectOfficeActivity.this, SettingsActivity.class), 888);
                SelectOfficeActivity.this.finish();
            }
        });
        // Runs the inherited init again against this layout, rebinding the shared view fields and
        // requesting the office list, which reaches initCombo through setOffices.
        init();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Selects the first adapter entry whose caption equals the stored office name and enables the
     * code field. With no stored name or no match, the selection is left as it was.
     */
    private void officeFromPref() {
        String s = PrefManager.getOffice(this);
        if (s != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Office p = adapter.getItem(i);
                if (s.equals(p.Caption)) {
                    this.offices.setSelection(i);
                    code.setEnabled(true);
                    break;
                }
            }
        }
    }

    private int langFromPref() {
        String s = PrefManager.getLang(this);
        if (s != null) {
            for (int i = 0; i < langs.getCount(); i++) {
                Lang p = lang.getItem(i);
                if (s.equals(p.Code)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts URL validation with the push token and device UUID when online; offline, it only
     * dismisses the progress dialog opened by the selection listener.
     */
    private void validateServer(String url) {
        if (Network.checkInternetConnection(this, true)) {
            ValidateURLTask validateTask = new ValidateURLTask();
            validateTask.so = this;
            validateTask.execute(url, PrefManager.getGCM(this), Application.getUUID(this));
        } else
            progressDialog.dismiss();
    }

    @Override
    public void OnValidateURLTaskResult(String result) {
        progressDialog.hide();
        progressDialog = null;
        final Office office = (Office) offices.getSelectedItem();
        if (!isSelected(office)) {
            if (PrefManager.getURL(this) == null)
                officeValidSelect(result, office);
            else {
                new AlertDialog.Builder(SelectOfficeActivity.this).setTitle("Zmiana urzędu").setMessage("Czy chcesz zmienić urząd?")
                        .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                officeValidSelect(result, office);
                            }
                        }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        officeFromPref();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

    }

    /**
     * On success, each office in the last fetched list whose URL equals the stored URL is
     * deselected on the server, and the stored code is cleared. The new URL and caption are then
     * stored, and SetOfficeTask registers the device with the new office id. validate runs against
     * the new URL, because getServerAddress reads the stored URL, with the just-cleared code text
     * and the flag false.
     */
    private void officeValidSelect(String result, Office office) {
        if ("success".equals(result)) {
            String regId = PrefManager.getGCM(this);
            String uuid = Application.getUUID(this);
            String url = PrefManager.getURL(this);
            if (url != null) {
                if (officeList != null)
                    for (Office of : officeList) {
                        if (url.equals(of.Url)) {
                            new DeselectOfficeTask().execute(uuid, regId, Integer.toString(of.Id), url);
                        }
                    }
            }
            errorUrl.setVisibility(View.GONE);
            PrefManager.setCode(SelectOfficeActivity.this, null);

            code.setText("");
            PrefManager.setURL(this, office.Url);
            PrefManager.setOffice(this, office.Caption);
            new SetOfficeTask().execute(uuid, regId, Integer.toString(office.Id), office.Url);
            validate("false");
            if (!isChecked())
                code.setEnabled(true);
            PrefManager.setURL(SelectOfficeActivity.this, office.Url);
        } else {
            // On failure the error label shows, the spinner returns to its first entry and code
            // entry is disabled.
            errorUrl.setVisibility(View.VISIBLE);
            offices.setSelection(0);
            code.setEnabled(false);
        }
    }


    /**
     * True only when the office and its URL are non-null and the URL equals the stored one, so a
     * null stored URL never matches.
     */
    private boolean isSelected(Office office) {
        String url = PrefManager.getURL(this);
        return (office != null && office.Url != null) && (office != null && office.Url.equals(url));
    }

    /**
     * Overrides the parent, whose text field is absent from this layout, so code validation goes
     * to the stored office URL.
     */
    @Override
    @NonNull
    public String getServerAddress() {
        return PrefManager.getURL(this);
    }

    /**
     * Keeps the list for officeValidSelect and rebuilds the spinner on the UI thread, where
     * Android requires view changes, so this can be called from a background task. A non-null list
     * gets a blank placeholder entry at position 0 ahead of the offices. The new adapter replaces
     * the entries from the intent, and the stored office is then reselected.
     */
    public void initCombo(final ArrayList<Office> offices) {
        this.officeList = offices;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new ArrayAdapter<>(SelectOfficeActivity.this, R.layout.ofice_item);
                Office o = new Office("", null, -1);
                if (offices != null) {
                    adapter.add(o);
                    adapter.addAll(offices);
                }
                SelectOfficeActivity.this.offices.setAdapter(adapter);
                officeFromPref();
            }
        });
    }


    /**
     * Describes this screen as a viewed page for the app indexing calls in onStart and onStop.
     */
    public Action getIndexApiAction() {
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(new Thing.Builder()
                        .setName("SelectOffice Page")
                        .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                        .build())
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects before starting the indexing action, and onStop ends it before disconnecting,
        // so the two calls must stay paired in this order.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
