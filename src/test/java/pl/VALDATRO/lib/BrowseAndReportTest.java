/*
 * Drives MainActivity through Host and User against the office server on port 8089. The areas
 * covered are the bottom menu's pages, refresh without a connection, the report form, Intent
 * extras, the back key, the certificate dialog and downloads. Each test stores an office URL and
 * code in PrefManager before the app reads them, either before Host.start or before the menu
 * action. Every action is followed by Host.settle, so tasks and started activities have finished
 * when the assertions run.
 */
package pl.VALDATRO.lib;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.view.Menu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.ReportActivity;

/** The bottom menu's pages, the report, and the Intent's extras. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndReportTest {
    /**
     * The application under Robolectric; PrefManager and Application.getUUID read and write
     * through it, as the app does.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String page(String address) {
        return "http://localhost:8089/office/1/en" + address + "/" + Application.getUUID(context) + "/TESTOWO-1";
    }

    /**
     * Office numbers index the server's offices; an empty code stands for an unregistered device
     * in these tests.
     */
    private void store(int office, String code) {
        PrefManager.setURL(context, "http://localhost:8089/office/" + office);
        PrefManager.setCode(context, code);
    }

    /**
     * Sets only one field; the other keeps its earlier text, so the second call in the report test
     * sends both subject and text.
     */
    private static void send(Host host, ReportActivity report, int field, String text) {
        ((EditText) report.findViewById(field)).setText(text);
        report.findViewById(R.id.report_send).performClick();
        host.settle();
    }

    /**
     * The last URL given to loadUrl on MainActivity's WebView, as recorded by its shadow.
     */
    private static String loaded(Host host) {
        return shadowOf(host.get(MainActivity.class).getWebview()).getLastLoadedUrl();
    }

    @Test
    public void menuItemsLoadTheirPagesAndRefreshReloadsWithoutConnection() throws Exception {
        store(1, "TESTOWO-1");
        Host host = Host.start();
        assertEquals(page("/mobilehome"), loaded(host));
        // Items are picked by their visible title, so these strings must match the menu's labels.
        User.menu(host, "Kategorie");
        assertEquals(page("/mobilecategory"), loaded(host));
        User.menu(host, "Ulubione");
        assertEquals(page("/mobilebookmarks"), loaded(host));
        User.menu(host, "Pomoc");
        assertEquals(page("/help"), loaded(host));

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored below.
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the app treats itself as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        User.menu(host, "START");
        MainActivity main = host.get(MainActivity.class);
        // Offline, START shows the refresh panel and leaves the WebView on the last page, /help.
        assertEquals(View.VISIBLE, main.findViewById(R.id.refresh_panel).getVisibility());
        assertEquals(page("/help"), loaded(host));

        shadowOf(manager).setActiveNetworkInfo(network);
        // With the network back, the refresh button hides the panel and loads the home page.
        main.findViewById(R.id.refresh_button).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.refresh_panel).getVisibility());
        assertEquals(page("/mobilehome"), loaded(host));
    }

    @Test
    public void reportIsSentToTheOfficeOrRefusedWithoutText() throws Exception {
        store(1, "TESTOWO-1");
        Host host = Host.start();
        User.menu(host, "Zgłoś");
        ReportActivity report = (ReportActivity) host.front();

        // Only the subject is filled in, so the app refuses with a message and the report screen
        // stays open.
        send(host, report, R.id.report_subject, "Dziura w drodze");
        assertTrue(User.message().contains("Zgłoszenie nie ma treści."));
        assertFalse(report.isFinishing());

        send(host, report, R.id.report_text, "ul. Polna 3");
        // The server stores each report as "subject: text (uuid)" per office; index 0 is the first
        // report for office 1.
        assertEquals("Dziura w drodze: ul. Polna 3 (" + Application.getUUID(context) + ")", Host.server().reports(1).get(0));
        assertEquals(context.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        // After sending, the report activity finishes and Host removes it, leaving MainActivity in
        // front.
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void reportNeedsACodeThenTheOfficesSettingDisablesOrHidesIt() throws Exception {
        store(2, "");
        Host host = Host.start();
        User.menu(host, "Zgłoś");
        // Without a code, Zgłoś shows the only_register_users message instead of opening the
        // report.
        assertEquals(context.getString(R.string.only_register_users), User.message());

        store(2, "GMINA-7");
        User.menu(host, "Zgłoś");
        // With a code, office 2's setting disables the item: its message is shown and no report
        // screen opens.
        assertEquals("Funkcjonalność jest nieaktywna", User.message());
        assertTrue(host.front() instanceof MainActivity);

        store(3, "POWIAT-3");
        User.menu(host, "Zgłoś");
        // For office 3 the stored setting becomes 2, and the menu then shows five items with no
        // R.id.report, so the item is hidden.
        assertEquals(2, PrefManager.getReportEnable(context));
        Menu menu = User.openMenu(host).getMenu();
        assertEquals(5, menu.size());
        assertEquals(null, menu.findItem(R.id.report));
    }

    @Test
    public void intentExtrasLoadThePageAndRunTheInfoCall() throws Exception {
        store(2, "GMINA-7");
        // The "url" extra is a page path placed after the office base and "en", followed by the
        // UUID and the code; with fromSplash the info call also runs, leaving office 2's report
        // setting at 0.
        Host host = Host.start(new Intent(context, MainActivity.class)
                .putExtra("url", "/mobilecategory/12").putExtra("fromSplash", true));
        assertEquals("http://localhost:8089/office/2/en/mobilecategory/12/" + Application.getUUID(context) + "/GMINA-7",
                loaded(host));
        assertEquals(0, PrefManager.getReportEnable(context));

        // A new Intent to the running activity loads its "url" page without restarting the
        // activity.
        new Instrumentation().callActivityOnNewIntent(host.get(MainActivity.class),
                new Intent(context, MainActivity.class).putExtra("url", "/mobilebookmarks"));
        assertEquals("http://localhost:8089/office/2/en/mobilebookmarks/" + Application.getUUID(context) + "/GMINA-7",
                loaded(host));
    }

    @Test
    public void backCertificateErrorAndDownload() throws Exception {
        store(1, "TESTOWO-1");
        Host host = Host.start();
        MainActivity main = host.get(MainActivity.class);
        WebView web = main.getWebview();

        // With no WebView history, back asks whether to close instead of finishing.
        main.onBackPressed();
        assertEquals(context.getString(R.string.want_close), User.message());
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // A one-element array lets the anonymous handler record which of its methods the app
        // called.
        final String[] answered = {null};
        // The WebViewClient is called directly with an untrusted-certificate error, which makes
        // the app show the cert_verification dialog.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answered[0] = "proceed";
            }

            @Override
            public void cancel() {
                answered[0] = "cancel";
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://localhost/"));
        assertEquals(context.getString(R.string.cert_verification), shadowOf(User.dialog()).getTitle().toString());
        User.answer(host, BUTTON_POSITIVE);
        // The positive button cancels the load, and the activity stays open.
        assertEquals("cancel", answered[0]);
        assertFalse(main.isFinishing());

        // A PDF download makes the app start an Intent with no component, which Host keeps in
        // viewed instead of opening it.
        shadowOf(web).getDownloadListener().onDownloadStart("http://localhost:8089/plik.pdf", "", "", "application/pdf", 10);
        host.settle();
        assertEquals(Intent.ACTION_VIEW, host.viewed.get(0).getAction());
        assertEquals("http://localhost:8089/plik.pdf", host.viewed.get(0).getDataString());
    }
}
