/*
 * Launches the app as the launcher does and checks the first screen: it is MainActivity, its
 * WebView last loaded the entry page for the build's payroll flag, and both its clients are set.
 */
package com.fenratix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: run alone, it opens the launcher activity that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensMainActivityOnTheEntryUrl() throws Exception {
        Activity activity = App.launch().get();
        assertEquals(MainActivity.class, activity.getClass());
        WebView web = App.web(activity);
        assertEquals(NavigationPolicy.entry(BuildConfig.PAYROLL_ONLY), shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getWebViewClient());
        assertNotNull(shadowOf(web).getWebChromeClient());
    }
}
