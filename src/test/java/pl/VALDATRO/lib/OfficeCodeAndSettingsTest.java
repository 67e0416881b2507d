/*
 * Exercises SelectOfficeActivity and SettingsActivity against the office server. It covers picking
 * an office from the spinner, moving between offices, checking, changing or removing a code,
 * typing an address, and demo mode. Most tests start with nothing stored, so SelectOfficeActivity
 * opens first; others prefill the preferences with store. Every UI action is followed by
 * Host.settle, and dialogs are answered through User. The assertions then read PrefManager and the
 * server's per-office device lists.
 */
package pl.VALDATRO.lib;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SelectOfficeActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

/** The office, the code and the settings, against the office server replacement. */
@RunWith(RobolectricTestRunner.class)
public class OfficeCodeAndSettingsTest {
    /**
     * Spinner position 1 selects this office and position 2 selects OFFICE_2, as the tests below
     * assert.
     */
    static final String OFFICE_1 = "http://localhost:8089/office/1";
    static final String OFFICE_2 = "http://localhost:8089/office/2";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setSelection fires the activity's selection handling, and settle lets its server calls
     * finish; the activity is returned so tests can reach its code field.
     */
    private SelectOfficeActivity choose(Host host, int position) {
        SelectOfficeActivity select = host.get(SelectOfficeActivity.class);
        ((Spinner) select.findViewById(R.id.input_server_url)).setSelection(position);
        host.settle();
        return select;
    }

    /**
     * Types the code, presses save and settles, so the server's answer dialog is showing when this
     * returns.
     */
    private static void saveCode(Host host, SelectOfficeActivity select, String code) {
        select.code.setText(code);
        select.findViewById(R.id.SaveSettings).performClick();
        host.settle();
    }

    /**
     * Stores office and code, then calls callSetOffice for this device's UUID at url, so the
     * server side matches the preferences before the app starts.
     */
    private void store(String url, String office, String code) throws Exception {
        PrefManager.setURL(context, url);
        PrefManager.setOffice(context, office);
        PrefManager.setCode(context, code);
        Network.callSetOffice(Application.getUUID(context), "", "1", url);
    }

    @Test
    public void choosingAnOfficeStoresItAndRegistersTheDevice() throws Exception {
        Host host = Host.start();
        Spinner offices = host.get(SelectOfficeActivity.class).findViewById(R.id.input_server_url);
        // Four entries: an empty first item meaning no office chosen, then the server's offices.
        assertEquals(4, offices.getCount());
        assertEquals("", offices.getItemAtPosition(0).toString());
        assertEquals("Urząd Miasta Testowo", offices.getItemAtPosition(1).toString());

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Offline, choosing office 2 shows no dialog and stores no URL.
        shadowOf(manager).setActiveNetworkInfo(null);
        choose(host, 2);
        assertFalse(User.dialog().isShowing());
        assertNull(PrefManager.getURL(context));
        shadowOf(manager).setActiveNetworkInfo(network);

        // Online again, position 1 stores URL and name, registers the device with office 1 and
        // enables the code field.
        SelectOfficeActivity select = choose(host, 1);
        assertEquals(OFFICE_1, PrefManager.getURL(context));
        assertEquals("Urząd Miasta Testowo", PrefManager.getOffice(context));
        assertTrue(Host.server().devices(1).contains(Application.getUUID(context)));
        assertTrue(select.code.isEnabled());
        assertFalse(User.dialog().isShowing());
    }

    @Test
    public void choosingAnotherOfficeAsksAndMovesTheDevice() throws Exception {
        Host host = Host.start();
        choose(host, 1);
        // A second choice asks before moving; the negative button is the one that confirms the
        // move here, after which the device is listed only under office 2.
        choose(host, 2);
        assertEquals("Zmiana urzędu", shadowOf(User.dialog()).getTitle());
        User.answer(host, BUTTON_NEGATIVE);

        String uuid = Application.getUUID(context);
        assertEquals(OFFICE_2, PrefManager.getURL(context));
        assertFalse(Host.server().devices(1).contains(uuid));
        assertTrue(Host.server().devices(2).contains(uuid));
    }

    @Test
    public void anOfficeWhoseServerDoesNotAnswerSuccessShowsTheError() throws Exception {
        Host host = Host.start();
        SelectOfficeActivity select = host.get(SelectOfficeActivity.class);
        // The list is replaced by one office at /office/9, which the server does not answer with
        // success; choose(host, 1) then picks it.
        select.setOffices(new ArrayList<>(List.of(new Office("Urząd bez serwera", "http://localhost:8089/office/9", 9))));
        host.settle();
        choose(host, 1);
        // The error label appears and no URL is stored.
        assertEquals(View.VISIBLE, select.findViewById(R.id.errorUrl).getVisibility());
        assertNull(PrefManager.getURL(context));
    }

    @Test
    public void aValidCodeIsStoredAndTheMainPageLoadsWithIt() throws Exception {
        Host host = Host.start();
        SelectOfficeActivity select = choose(host, 1);
        saveCode(host, select, "TESTOWO-1");
        // The success message names the office; OK closes selection and the home page loads with
        // the code.
        assertTrue(User.message().startsWith("Kod został zweryfikowany. Witamy w Urząd Miasta Testowo."));
        User.answer(host, BUTTON_POSITIVE);

        MainActivity main = (MainActivity) host.front();
        assertEquals("TESTOWO-1", PrefManager.getCode(context));
        assertEquals(OFFICE_1 + "/en/mobilehome/" + Application.getUUID(context) + "/TESTOWO-1",
                shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndAnEmptyOneWaitsForACode() throws Exception {
        Host host = Host.start();
        SelectOfficeActivity select = choose(host, 1);
        saveCode(host, select, "ZLY-KOD");
        // The server's refusal text is shown; the positive button keeps selection in front to
        // correct the code, and nothing is stored.
        assertTrue(User.message().startsWith("Kod \"ZLY-KOD\" nie jest kodem Urząd Miasta Testowo."));
        assertEquals("Popraw", User.dialog().getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Wyjdź", User.dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        User.answer(host, BUTTON_POSITIVE);
        assertSame(select, host.front());
        assertTrue(PrefManager.isCodeEmpty(context));

        // An empty code is accepted: the app waits for a code and the WebView gets
        // MainActivity.htmlNoCode through loadData, not a URL.
        saveCode(host, select, "");
        MainActivity main = (MainActivity) host.front();
        assertEquals(Application.ApplicationState.WaitingForCode, Application.getInstance().getApplicationState());
        assertEquals(MainActivity.htmlNoCode, shadowOf(main.getWebview()).getLastLoadData().data);
    }

    @Test
    public void settingsFromTheMenuClearsACodeTheServerNoLongerAccepts() throws Exception {
        // Office 2 no longer accepts this code: opening settings triggers a check that sets the
        // report setting to 0, shows the outdated-code message and, after OK, clears the code.
        store(OFFICE_2, "Urząd Gminy Przykładowo", "STARY-KOD");
        Host host = Host.start();
        User.menu(host, "Ustawienia");

        assertTrue(host.front() instanceof SelectOfficeActivity);
        assertEquals(0, PrefManager.getReportEnable(context));
        assertEquals("Twój kod walidacyjny jest nieaktualny.", User.message());
        User.answer(host, BUTTON_POSITIVE);
        assertTrue(PrefManager.isCodeEmpty(context));
    }

    @Test
    public void aRegisteredUserCanChangeOrRemoveTheCode() throws Exception {
        store(OFFICE_1, "Urząd Miasta Testowo", "TESTOWO-1");
        Host host = Host.start();
        User.menu(host, "Ustawienia");
        SelectOfficeActivity select = (SelectOfficeActivity) host.front();
        // A registered user sees the Registred panel instead of the code field; ChangeCode swaps
        // the two.
        assertEquals(View.VISIBLE, select.findViewById(R.id.Registred).getVisibility());
        assertEquals(View.GONE, select.code.getVisibility());

        select.findViewById(R.id.ChangeCode).performClick();
        assertEquals(View.VISIBLE, select.code.getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.Registred).getVisibility());

        // Removal asks first; the negative button confirms it here, unregistering the device from
        // office 1 and returning to MainActivity.
        select.findViewById(R.id.RemoveCode).performClick();
        assertEquals("Czy na pewno chesz usunąc kod?", User.message());
        User.answer(host, BUTTON_NEGATIVE);
        assertFalse(Host.server().devices(1).contains(Application.getUUID(context)));
        assertTrue(PrefManager.isCodeEmpty(context));
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void advancedSettingsCheckTheTypedAddressAndTurnDemoOn() throws Exception {
        Host host = Host.start();
        host.front().findViewById(R.id.Advanced).performClick();
        host.settle();
        SettingsActivity settings = (SettingsActivity) host.front();
        EditText address = settings.findViewById(R.id.input_server_url);
        // The typed address is checked once settle runs; with no office there, the error text
        // appears and nothing is stored.
        address.setText("http://localhost:8089/nie-urzad");
        host.settle();
        TextInputLayout layout = settings.findViewById(R.id.input_layout_name);
        // TextInputLayout.setError adds its TextView as the last child on first use, so the last
        // child is the error view.
        TextView error = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(context.getString(R.string.not_correct_url), error.getText().toString());
        assertFalse(settings.code.isEnabled());
        assertNull(PrefManager.getURL(context));

        address.setText(OFFICE_1);
        host.settle();
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(settings.code.isEnabled());
        assertEquals(OFFICE_1, PrefManager.getURL(context));

        // Demo sets the flag, clears the stored URL and loads the demo home page.
        settings.findViewById(R.id.demo_button).performClick();
        host.settle();
        MainActivity main = (MainActivity) host.front();
        assertTrue(PrefManager.getDemo(context));
        assertNull(PrefManager.getURL(context));
        assertEquals("http://www.demo-site.example/en/mobilehome/" + Application.getUUID(context),
                shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void inDemoModeTheDemoButtonTurnsItOffAndContinueCloses() throws Exception {
        // With demo stored before start, the selection form is hidden and Continue just closes the
        // screen.
        PrefManager.setDemo(context, true);
        Host host = Host.start();
        SelectOfficeActivity demo = host.get(SelectOfficeActivity.class);
        assertEquals(View.GONE, demo.findViewById(R.id.form).getVisibility());
        demo.findViewById(R.id.continue_button).performClick();
        host.settle();
        assertTrue(host.front() instanceof MainActivity);

        User.menu(host, "Ustawienia");
        // In settings the same button turns demo off and shows the form again.
        host.front().findViewById(R.id.demo_button).performClick();
        host.settle();
        assertFalse(PrefManager.getDemo(context));
        SelectOfficeActivity select = (SelectOfficeActivity) host.front();
        assertEquals(View.VISIBLE, select.findViewById(R.id.form).getVisibility());
    }
}
