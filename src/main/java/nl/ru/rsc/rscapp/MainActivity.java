/*
 * Hosts a single WebView that shows the web client and keeps navigation under the allowed prefix
 * inside the app, while other links go to external activities. onCreate inflates the layout, looks
 * up the views, configures the WebView through initWebView and only then loads the start URL,
 * because initWebView needs the WebView reference. The progress bar and the connection-error
 * handling react only to the exact start URL. Page JavaScript can call exitApp through the
 * interface named "android", and the back key is forwarded to an optional page function.
 */
package nl.ru.rsc.rscapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MainActivity extends Activity
{

    /**
     * Start page, loaded on create and on retry; the page callbacks compare against it with exact
     * equality.
     */
    private final String CLIENT_URL = "https://portal.campus-sports.example/app/client/v2/";
    /**
     * Prefix for in-app navigation, e.g. ".../app/client/v2/schedule" stays in the WebView while a
     * link to any other host leaves the app.
     */
    private final String ALLOWED_WEBVIEW_URL_START = "https://portal.campus-sports.example/app/client/v2/";

    private ProgressBar progressBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.debug("*** App starting with debug logging ***");

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // Runs before loadUrl so that the client callbacks, JavaScript and DOM storage apply to
        // the very first load.
        initWebView();
        webView.loadUrl(CLIENT_URL);
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug("Resuming");
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("Pausing");
        // Pause the WebView while the activity is in the background
        webView.pauseTimers();
        webView.onPause();
    }

    private void initWebView() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
                Uri url = request.getUrl();
                String urlString = url.toString();
                Logger.debug("Link: " + urlString);
                // Any client page inside this app
                if (urlString.startsWith(ALLOWED_WEBVIEW_URL_START)) {
                    return false;
                }
                // Others open in mobile or desktop browser
                try {
                    Intent intent;
                    // URLs starting with "data" go to a browser app via the main selector intent
                    // with the URL attached; all others use a plain ACTION_VIEW.
                    if (urlString.startsWith("data")) {
                        intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                        intent.setData(url);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, url);
                    }
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), "Error: cannot open URL", Toast.LENGTH_LONG).show();
                    Logger.debug("Error opening URL: " + e.toString());
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                Logger.debug("WebView onPageStarted: " + pageUrl);
                // Exact match only, so a URL with an extra fragment such as "#x" leaves the
                // progress bar unchanged.
                if ( CLIENT_URL.equals(pageUrl) ) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                Logger.debug("WebView onPageFinished: " + pageUrl);
                if ( CLIENT_URL.equals(pageUrl) ) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.debug("WebView onReceivedError: " + request.getUrl() + ": " + error.getErrorCode() + " " + error.getDescription());
                // Only handle failed load of the URL that is expected as app startup page
                if ( CLIENT_URL.equals(request.getUrl().toString()) ) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // Display error alert
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    // The dialog cannot be dismissed, so Retry, which reloads the start URL, is
                    // the only way out.
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.connection_error_title));
                    builder.setMessage(getString(R.string.connection_error_message) + " (" + error.getDescription() + ")");
                    builder.setPositiveButton(getString(R.string.connection_error_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webView.loadUrl(CLIENT_URL);
                        }
                    });
                    builder.show();
                    // Replace contents of this page
                    String html = "<body style=\"text-align:center; padding: 20px; color: gray;\">";
                    html += "<h1 style=\"color: #b71f20;\">"+getString(R.string.app_name)+"</h1>";
                    html += "<p>"+getString(R.string.connection_error_html_message)+"</p>";
                    html += "<p>"+error.getDescription()+"</p>";
                    html += "</body>";
                    // The null base URL means this replacement page's URL is not CLIENT_URL, so
                    // loading it does not show the progress bar again.
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            }
        });
        // JavaScript is needed both by the web client and by the javascript: URL that onKeyDown
        // loads.
        webView.getSettings().setJavaScriptEnabled(true);

        // Exit the Android app if requested
        webView.addJavascriptInterface(this, "android");

        // Enable local storage
        webView.getSettings().setDomStorageEnabled(true);

        // Tell the webapp that it runs in our app
        String userAgentString = webView.getSettings().getUserAgentString();
        // Appends e.g. " android.nl.ru.rsc.rscapp/2.2.0", taken from BuildConfig, to the default
        // user agent.
        webView.getSettings().setUserAgentString(userAgentString + " android."+ BuildConfig.APPLICATION_ID +"/"+BuildConfig.VERSION_NAME);
    }

    @SuppressWarnings("unused")
    // Needs to be public and annotated for Javascript to allow calling this from the page
    @JavascriptInterface
    public void exitApp() {
        Logger.debug("Javascript wants to exit");
        // Sends the task to the background instead of finishing the activity, so the loaded page
        // survives.
        moveTaskToBack(true); // Move current task to background
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug("Key down: "+keyCode);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    Logger.debug("Back button pressed, calling JS handleAndroidBackClick if existent");
                    // Returning true consumes the back key, so the activity is not closed by
                    // default; if the page defines no such function, the key does nothing.
                    webView.loadUrl("javascript: if (typeof handleAndroidBackClick === 'function') { handleAndroidBackClick(); }");
                    return true;
            }

        }
        // Keys other than back fall through to the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }

}
