/*
 * Drives MainActivity through Robolectric. Before each test it launches the activity afresh and
 * keeps its WebView and the two clients that MainActivity installed on it. Each test then calls
 * those client callbacks directly, as the WebView would, and checks what the app shows or starts:
 * alert dialogs, the error panel, started intents, toasts and back handling. Page loads are never
 * really performed. ENTRY follows the build's payroll flag, so the same assertions hold for either
 * start page.
 */
package com.fenratix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the same start page the activity loads, so the browser and retry checks hold under
     * either value of BuildConfig.PAYROLL_ONLY.
     */
    private static final String ENTRY = NavigationPolicy.entry(BuildConfig.PAYROLL_ONLY);

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    /**
     * Because the clients come from the WebView's shadow, the tests exercise exactly the objects
     * MainActivity set, and no real page is loaded.
     */
    @Before public void start() throws Exception {
        controller = App.launch();
        activity = controller.get();
        web = App.web(activity);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * The panel is found as the parent of its "Try again" button, so this relies on that button
     * sitting directly inside the panel. If no such button exists, find returns null and the call
     * throws.
     */
    private View errorPanel() {
        return (View) App.find(activity.getWindow().getDecorView(), Button.class, "Try again").getParent();
    }

    /** The dialog's buttons act through the main looper. */
    private static void open(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click work posted to the main looper, so a started intent or a toast is
        // in place when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The browser hand-off must be a VIEW intent on the entry page in the browsable category,
     * whichever button or dialog triggered it.
     */
    private void assertBrowserIntent(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ENTRY, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test public void navigationStaysInScope() {
        // A false return lets the WebView load the in-scope link itself, and no dialog appears.
        assertFalse(client.shouldOverrideUrlLoading(web, App.request("https://erp-staging.example/hr", true)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Refused links of another scheme are cancelled without a dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, App.request("mailto:hr@erp-staging.example", true)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Sub-frame requests are not checked.
        assertFalse(client.shouldOverrideUrlLoading(web, App.request("https://ads.example/", false)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only an off-host link in the main frame both cancels the load and raises a dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, App.request("https://other.example/", true)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void loadGuardShowsTheErrorPanel() {
        View error = errorPanel();
        assertEquals(View.GONE, error.getVisibility());
        // An error on a sub-frame resource such as a stylesheet leaves the panel hidden.
        client.onReceivedError(web, App.request("https://erp-staging.example/app.css", false), null);
        assertEquals(View.GONE, error.getVisibility());
        client.onPageStarted(web, "https://other.example/", null);
        // The WebView becomes INVISIBLE rather than GONE, so it keeps its place in the layout
        // under the panel.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // Loading some other URL first shows that the retry reloads ENTRY instead of repeating the
        // last URL.
        web.loadUrl("https://erp-staging.example/failed");
        App.find(error, Button.class, "Try again").performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ENTRY, shadowOf(web).getLastLoadedUrl());

        // A main-frame error brings the panel back, this time without an off-host navigation.
        client.onReceivedError(web, App.request("https://erp-staging.example/", true), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        App.find(error, Button.class, "Open web version").performClick();
        assertBrowserIntent(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void browserOfferOpensTheEntryUrl() {
        // Without a user gesture the window request is refused and no dialog appears.
        assertFalse(chrome.onCreateWindow(web, false, false, null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        chrome.onCreateWindow(web, false, true, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(web).getDownloadListener().onDownloadStart(ENTRY + "report.pdf", "", "", "application/pdf", 1);
        // A download that arrives while the dialog is already up does not replace it.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        open(dialog);
        assertBrowserIntent(shadowOf(activity).getNextStartedActivity());

        // With this set, starting an activity that nothing resolves throws. The app is then
        // expected to fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getDownloadListener().onDownloadStart(ENTRY + "report.pdf", "", "", "application/pdf", 1);
        open(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No browser available | مفيش متصفح متاح", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backWalksHistoryThenMovesTheTaskBack() {
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        shadowOf(web).setCanGoBack(true);
        // With history available, back calls goBack once and the task stays in front.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // With the error panel up, back leaves the history alone.
        client.onPageStarted(web, "https://other.example/", null);
        activity.onBackPressed();
        // The count stays at one, so back did not touch the history while the panel was visible.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test public void destroyDismissesTheDialogAndDestroysTheWebView() {
        chrome.onCreateWindow(web, false, true, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tearing down through the full lifecycle must dismiss the dialog and detach and destroy
        // the WebView.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
