/*
 * Hosts the app's single WebView and decides what it shows from stored preferences and the
 * application state. onCreate applies the device language, wires the menu and refresh buttons,
 * then init configures the WebView and loads the home, demo or no-code page; a "url" extra on the
 * launching or a later intent then loads that path instead. Every remote page is reached through
 * setAddress, which builds the URL from the base address, language, device UUID and stored code,
 * or shows the refresh panel when offline. The settings and report menu items first run
 * ValidateURLTask with an action string, while RunAction, WSResult and showCode are public methods
 * that act on validation outcomes.
 */
package pl.VALDATRO.lib.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;

/**
 * Implements the popup listener so onMenuItemClick handles the bottom menu that the menu button
 * builds in onCreate.
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener
{

    public static String htmlDemo="<h1>To jest strona demo IterumMobile</h1>\n" +
            "<p>Aplikacja jest nie skofigurowana.</p>\n" +
            "<p>W celu konfiguracji wejdz w ustawienia aplikacji podaj adres serwera i kod autoryzacyjny.</p>";
    /**
     * Shown by setNoCode in the WaitingForCode state; it is loaded as local data, so it needs no
     * network.
     */
    public static String htmlNoCode="<h1>To jest strona  IterumMobile</h1>\n" +
            "<p>Nie podano kodu .</p>\n" +
            "<p>W celu konfiguracji wejdz w ustawienia aplikacji podaj kod autoryzacyjny.</p>";
    /**
     * Base address for the Demo state, and the fallback in onMenuItemClick when no HTTP URL is
     * stored.
     */
    private String demo = "http://www.demo-site.example";

    /**
     * Runs when the existing activity receives a new intent; a non-null "url" extra is a path
     * appended to the stored base, as in onCreate, and without it the current page stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String PNUrl = intent.getStringExtra("url");
        if(PNUrl!=null)
            setAddress(PrefManager.getURLHttp(this),PNUrl) ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Ustaw domyslny jezyk i go zapisz
        PrefManager.setLang(this, Locale.getDefault().getLanguage());
        // Done before super.onCreate and setContentView, so any locale change made by changeLang
        // is in place before the layout inflates; the stored language also goes into every page
        // path and the lang header.
        PrefManager.changeLang(this);


        super.onCreate(savedInstanceState);
        app = Application.getInstance();

        setContentView(R.layout.activity_main);
        Intent intent=getIntent();

        // Only a launch from the splash screen starts an immediate validation, with a null action.
        if(intent.getBooleanExtra("fromSplash",false) )
        {
            ValidateURL(null);
        }

        // Read here but applied only after init(true), so the intent's path replaces the default
        // page that init loads.
        String PNUrl = intent.getStringExtra("url");

        menuButton= (Button) findViewById(R.id.menuButton);
        refreshBtn = (Button) findViewById(R.id.refresh_button);

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init(false);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                popup.setOnMenuItemClickListener(MainActivity.this);
                inflater.inflate(R.menu.bottom_menu, popup.getMenu());
                // Value 2 hides the report item; ShowReport separately opens the report screen
                // only for value 1.
                if(PrefManager.getReportEnable(MainActivity.this)==2)
                    popup.getMenu().removeItem(R.id.report);

                popup.show();
            }
        });
        // Only recolors the button on press and release; returning false leaves the event
        // unconsumed, so the click listener above still runs init.
        refreshBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction()== MotionEvent.ACTION_UP)
                    refreshBtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.colorPrimary));
                else if(event.getAction()== MotionEvent.ACTION_DOWN)
                    refreshBtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.colorPressed));;
                return false;
            }
        });
        refreshPanel=(RelativeLayout) findViewById(R.id.refresh_panel);
        webViewPanel=(RelativeLayout) findViewById(R.id.WebViewPanel);

        setWebview((WebView) findViewById(R.id.webView));

        init(true);
        if(PNUrl!=null)
            setAddress(PrefManager.getURLHttp(this),PNUrl) ;

    }
    /**
     * Starts ValidateURLTask with the stored URL, GCM token and device UUID; the action string
     * travels on a task field, not in the execute arguments. The settings and report items pass
     * their own strings, the settings one matching what RunAction checks, and the splash path
     * passes null.
     */
    private void ValidateURL(String action)
    {

        ValidateURLTask task = new ValidateURLTask();

        String gcm = PrefManager.getGCM(this);
        String uuid= pl.VALDATRO.lib.Application.getUUID(this);

        task.activity=this;
        task.action=action;
        task.execute(PrefManager.getURL(this),gcm,uuid);
    }
    private WebView webview;
    Button menuButton;
    Button refreshBtn;
    RelativeLayout refreshPanel;
    RelativeLayout webViewPanel;



    /**
     * Only navigations routed through shouldOverrideUrlLoading carry this header; the loadUrl call
     * in setAddress sends none.
     */
    private Map<String, String> getCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("lang",PrefManager.getLang(this));
        return headers;
    }
    /**
     * Reconfigures the WebView and reloads from scratch; it runs on create, on refresh, after
     * settings return and after every WSResult, each time replacing the previous download listener
     * and client. showSettingsIfDemo is true only from onCreate, so settings open automatically
     * once rather than on every refresh.
     */
    private void init(boolean showSettingsIfDemo) {

            // Downloads are handed to whichever app handles ACTION_VIEW for the URL instead of
            // being saved by the WebView.
            webview.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            webview.setWebViewClient(new WebViewClient() {


                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                    new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.cert_verification)
                            .setMessage("Certyfikat jest nie prawidłowy.\nCzy chcesz kontynuować?")
                            .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                }
                            })
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    handler.cancel();
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true stops the WebView's own load, so the page is fetched once, by
                    // this call, with the lang header attached.
                    view.loadUrl(request.getUrl().toString(), getCustomHeaders());
                    return true;
                }
                // Same rerouting for platforms that call the string-based overload.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    view.loadUrl(url, getCustomHeaders());
                    return true;
                }
            });

            WebSettings websettings = webview.getSettings();
            websettings.setJavaScriptEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lets HTTPS pages load HTTP subresources, which Lollipop and later block by
                // default.
                websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // The state must be recomputed before the switch reads it, so preference changes from
            // settings or a code check take effect on this pass.
            app.setApplicationStateInternal(this);

            String url=PrefManager.getURLHttp(this);

            // A state not listed here leaves the WebView showing its previous content.
            switch (app.getApplicationState()) {
                case ReadyToUse:
                    setMain(url);
                    break;
                case Demo:
                    // Only the first init from onCreate opens settings; the demo page still loads
                    // behind it.
                    if(showSettingsIfDemo)
                        ShowSettings();
                    setDemo();

                    break;
                case WaitingForCode:
                    setNoCode();
                    break;
            }

    }

    /**
     * Used when setAddress finds no connection: loads a local spinner page that needs no network
     * and swaps in the refresh panel, whose button calls init to try again.
     */
    private void setRefreshVisible()
    {
        String html="<html>\n" +
                " <head>\n" +
                "<style>\n" +
                ".loader {\n" +
                "    left:50%;\n\ttop:50%;\n" +
                "position:absolute;\n" +
                "   \n" +
                "    border: 16px solid #232323; /* Light grey */\n" +
                "    border-top: 16px solid #636363; /* Blue */\n" +
                "    border-radius: 50%;\n" +
                "    width: 40px;\n" +
                "    height: 40px;\n" +
                "    animation: spin 2s linear infinite;\n" +
                "margin:-20px 0 0 -20px;\n" +
                "}\n" +
                "\n" +
                "@keyframes spin {\n" +
                "    0% { transform: rotate(0deg); }\n" +
                "    100% { transform: rotate(360deg); }\n" +
                "}\n" +
                "</style>\n" +
                "<script>\n" +
                "\n" +
                "</script>\n" +
                "</head>\n" +
                "<body>"+
                "\n" +
                " <div class=\"loader\"></div>"+
                "\n" +
                "</body>" +
                "</html>";
        webview.loadData(html,"text/html",null);
        refreshPanel.setVisibility(View.VISIBLE);
        webViewPanel.setVisibility(View.GONE);
    }
    private void setWebViewPanelVisible() {
        refreshPanel.setVisibility(View.GONE);
        webViewPanel.setVisibility(View.VISIBLE);
    }

    private void setDemo() {
        setAddress(demo,"/mobilehome");
    }

    /**
     * Local content, so the no-code notice appears even without a connection.
     */
    private void setNoCode() {
        webview.loadData(htmlNoCode, "text/html", "UTF-8");
    }

    pl.VALDATRO.lib.Application app;

    public WebView getWebview() {
        return webview;
    }

    public void setAddress(String mainUrl,String address)
    {
        String url =  mainUrl+"/"+PrefManager.getLang(this)+address;

        if(Network.checkInternetConnection(this,false))
        {
            setWebViewPanelVisible();
            String UUID= pl.VALDATRO.lib.Application.getUUID(this);
            String code=PrefManager.getCode(this);
            // With no WebView set nothing loads, although the web panel has already been made
            // visible.
            if(getWebview()!=null) {
                url=url + "/"+UUID;

                // A null, empty or whitespace-only code is left out; showCode clears a stale code
                // to an empty string, which lands here.
                if(code!=null && !code.trim().isEmpty())
                {
                    url=url + "/"+code;
                }
                getWebview().loadUrl(url);
            }
        }
        else
        {
            setRefreshVisible();


        }
    }
    public void setWebview(WebView webview) {
        this.webview = webview;
    }

    /**
     * Only 999, from ShowSettings, triggers a reload; the 888 result from the report screen falls
     * through unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode==999) // powrot z ustawien - przeladuj strone
        {
            init(false);
        }
        return;

    }

    /**
     * Parses a code-check response and shows its message, with a warning icon when invalid and an
     * info icon when valid. Dialogs don't block, so init(false) runs at once in both branches and
     * reloads the page for whatever state the current preferences produce.
     */
    public void WSResult(String response)
    {

        ValidateCodeResponse.Verify verify =new ValidateCodeResponse.Verify();
        verify.setResponse(response);
        verify.parseResponse();
        String message=verify.message;

        if(!verify.isValid)
        {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.code_verification)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            init(false);
        }
        else
        {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.code_verification)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            init(false);
        }
    }

    /**
     * Items are matched by title text, so the titles must equal the localized strings in the
     * current locale, while START is compared as a literal. Returns false for an unmatched title
     * so the event is not marked handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        String url = PrefManager.getURLHttp(this);
        // Without this fallback the null base would be concatenated into the page URL as text.
        if(url==null)
            url=demo;
        String title =item.getTitle().toString();

        if(title.equals("START"))
        {
            setMain(url);
            return true;
        }
        if(title.equals(getString(R.string.categories)))
        {
            setAddress(url,"/mobilecategory");

            return true;
        }
        if(title.equals(getString(R.string.favorite)))
        {
            setAddress(url,"/mobilebookmarks");
            return true;
        }
        if(title.equals(getString(R.string.settings)))
        {
            ValidateURL("Ustawienia");

            return true;
        }
        if(title.equals(getString(R.string.help)))
        {
            setAddress(url, "/help");
            return true;
        }
        if(title.equals(getString(R.string.report)))
        {
            // Reporting requires a stored code; null or empty shows a notice and skips validation
            // entirely.
            if(PrefManager.getCode(this)==null || PrefManager.getCode(this).length()==0)
            {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.report)
                        .setMessage(R.string.only_register_users)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return true;
            }

            // RunAction matches only the settings string, so this action leads to ShowReport.
            ValidateURL("Zgłoś");
            return true;
        }


        return false;
    }
    /**
     * Opens ReportActivity only when the stored flag is 1; any other value, including 2, which
     * also hides the menu item, shows an inactive-feature notice.
     */
    private void ShowReport() {
        int action=PrefManager.getReportEnable(this);
        if(action==1) {
            Intent reportIntent = new Intent(this, ReportActivity.class);
            startActivityForResult(reportIntent, 888);
        }
        else
        {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("Zgłoś")
                    .setMessage("Funkcjonalność jest nieaktywna")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }
    }

    /**
     * Request code 999 is the one onActivityResult waits for to rerun init.
     */
    private void ShowSettings() {
        Intent i = new Intent(this, SelectOfficeActivity.class);
        startActivityForResult(i,999);

    }

    /**
     * Back walks the WebView history first and asks to close only when no earlier page remains.
     */
    @Override
    public void onBackPressed()
    {
        if(getWebview().canGoBack())
        {
            getWebview().goBack();
        }
        else {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.close)
                    .setMessage(R.string.want_close)
                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // finishAffinity closes this task's activities, then System.exit ends
                            // the process.
                            finishAffinity();
                            System.exit(0);
                        }
                    })
                    .setPositiveButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void setMain(String s) {
        setAddress(s, "/mobilehome");
    }

    /**
     * Posts the dialog through runOnUiThread so callers on other threads can use it. Confirming
     * stores an empty code, which setAddress then omits from URLs and the report item treats as
     * unregistered; the current page is not reloaded.
     */
    public void showCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle("Weryfikacja kodu")
                        .setMessage("Twój kod walidacyjny jest nieaktualny.")
                        .setPositiveButton(android.R.string.yes, new ClearCodeListener())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            class ClearCodeListener implements DialogInterface.OnClickListener
            {
                public void onClick(DialogInterface dialog, int which)
                {
                        PrefManager.setCode(MainActivity.this,"");
                }
            }
        });
    }

    /**
     * Only the exact settings string opens settings; any other value, null included, goes to
     * ShowReport.
     */
    public void RunAction(String action)
    {
        if("Ustawienia".equals(action))
        {
            ShowSettings();
        }
        else
        {
            ShowReport();
        }
    }
}
