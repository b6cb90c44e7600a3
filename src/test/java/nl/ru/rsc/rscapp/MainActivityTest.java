/*
 * Drives MainActivity under Robolectric and checks how it wraps the portal in a WebView: start URL
 * and settings, which links stay inside, the progress bar, the error dialog with retry, the
 * JavaScript exit hook, key routing, lifecycle forwarding and logging. A fresh activity is built
 * before every test. The tests then call the captured WebViewClient directly instead of loading
 * real pages. The two factories at the bottom supply the fake requests and the network error those
 * calls need.
 */
package nl.ru.rsc.rscapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefix that separates in-app pages from outside links; tests compare against it exactly,
     * trailing slash included, and append paths such as "agenda" to make in-app URLs.
     */
    private static final String CLIENT_URL = "https://portal.campus-sports.example/app/client/v2/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private ProgressBar progressBar;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so the start URL is already loaded and the
        // WebView already resumed when each test body begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // Taken from the shadow so tests can invoke the activity's own callbacks without any
        // network.
        client = shadowWebView.getWebViewClient();
        progressBar = activity.findViewById(R.id.progressBar);
    }

    @Test
    public void startLoadsPortalWithJavaScriptStorageAndAppUserAgent() {
        assertEquals(CLIENT_URL, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" android.nl.ru.rsc.rscapp/2.2.0"));
    }

    @Test
    public void linksStayInsideOnlyUnderClientUrl() {
        // A URL under the prefix returns false, so the WebView loads it itself and no intent
        // starts; any other https URL returns true and leaves as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(CLIENT_URL + "agenda")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/page")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/page"), view.getData());

        // A data: URL goes out as ACTION_MAIN with a browser-category selector and the URI as
        // data, not as a plain VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("data:text/plain,hi")));
        Intent data = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, data.getAction());
        assertTrue(data.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals(Uri.parse("data:text/plain,hi"), data.getData());
    }

    @Test
    public void linkThatNoAppOpensShowsToast() {
        // With activity checking on, an intent that no activity resolves fails to start, which is
        // what triggers the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/page")));
        assertEquals("Error: cannot open URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingBarFollowsStartPageOnly() {
        // The bar hides when the start page finishes and stays hidden when another URL starts. It
        // shows again only when the exact start URL starts. Finishing a different URL, such as
        // CLIENT_URL + "agenda", leaves it visible.
        client.onPageFinished(webView, CLIENT_URL);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        client.onPageStarted(webView, "https://example.org/", null);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        client.onPageStarted(webView, CLIENT_URL, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, CLIENT_URL + "agenda");
        assertEquals(View.VISIBLE, progressBar.getVisibility());
    }

    @Test
    public void failedStartPageShowsErrorDialogAndPageAndRetries() {
        // An error for a resource under the prefix, here a logo, raises no dialog; only the exact
        // start URL counts as a failed start.
        client.onReceivedError(webView, request(CLIENT_URL + "logo.png"), error());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client.onReceivedError(webView, request(CLIENT_URL), error());
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.connection_error_title), shadowOf(dialog).getTitle());
        // The message is the string resource plus the error description in parentheses.
        assertEquals(activity.getString(R.string.connection_error_message) + " (net::ERR_NAME_NOT_RESOLVED)",
                shadowOf(dialog).getMessage());
        // Besides the dialog, an HTML error page holding the app name, the HTML message and the
        // description is loaded through loadDataWithBaseURL.
        String html = shadowWebView.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(activity.getString(R.string.app_name)));
        assertTrue(html.contains(activity.getString(R.string.connection_error_html_message)));
        assertTrue(html.contains("net::ERR_NAME_NOT_RESOLVED"));

        // Loading a different URL first means the last assertion passes only if the retry button
        // reloads CLIENT_URL.
        webView.loadUrl("about:blank");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs any work the click posted before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CLIENT_URL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void pageExitMovesTaskToBack() {
        ((MainActivity) shadowWebView.getJavascriptInterface("android")).exitApp();
        // The object registered under the JavaScript name "android" is the activity; exitApp moves
        // the task back without finishing it.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyGoesToPageAndOtherKeysToActivity() {
        // A non-back key returns false and loads nothing. Back returns true and hands control to
        // the page through a javascript: URL that calls handleAndroidBackClick().
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(CLIENT_URL, shadowWebView.getLastLoadedUrl());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowWebView.getLastLoadedUrl().contains("handleAndroidBackClick();"));
    }

    @Test
    public void pauseAndResumeReachWebView() {
        // Resume has already reached the WebView after setup; pausing the controller must forward
        // onPause as well.
        assertTrue(shadowWebView.wasOnResumeCalled());
        assertFalse(shadowWebView.wasOnPauseCalled());
        controller.pause();
        assertTrue(shadowWebView.wasOnPauseCalled());
    }

    @Test
    public void releaseBuildLogsNothing() {
        // Startup must log nothing under the debug tag.
        assertTrue(ShadowLog.getLogsForTag("SPORTAPP/DEBUG").isEmpty());
    }

    /**
     * A main-frame GET request with a gesture and no headers, enough for the client's URL checks.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A fixed error whose description is the text the tests look for in the dialog and the error
     * page.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
