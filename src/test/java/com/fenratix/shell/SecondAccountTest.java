/*
 * Checks the bridge between the ERP page and the second-account screen, reading what MainActivity
 * registered through SupportLibReflectionUtil. The first test expects the second-account.js asset
 * as a document-start script, and a message listener under NAME, for the ERP origin only. Only an
 * "open" message from that origin's main frame starts SecondAccountActivity. The second test
 * starts that activity directly, checks that it runs in its own process, loads the switch page and
 * injects no script, and that both its button and back bring MainActivity forward.
 */
package com.fenratix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecondAccountTest {
    private static final String ORIGIN = "https://erp-staging.example";
    private static final String NAME = "GoldenSecondAccount";

    /**
     * Beyond the class name, the intent must carry REORDER_TO_FRONT, so Android brings a running
     * instance forward instead of stacking a new one.
     */
    private static void assertStarted(Activity activity, Class<? extends Activity> started) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test public void pageAsksForTheSecondAccount() throws Exception {
        Activity activity = App.launch().get();
        WebView web = App.web(activity);

        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("second-account.js")) {
            String script = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
            // The list is compared whole, so exactly one script is registered for the ERP origin,
            // and its text equals the asset's.
            assertEquals(List.of(script), SupportLibReflectionUtil.documentStartScripts(web, ORIGIN));
        }
        // The script's origin rules do not include other origins, so their pages get nothing.
        assertEquals(List.of(), SupportLibReflectionUtil.documentStartScripts(web, "https://other.example"));

        // False means the listener's rules refused that origin, so nothing is delivered.
        assertFalse(SupportLibReflectionUtil.postMessage(web, NAME, "https://other.example", true, "open"));
        SupportLibReflectionUtil.postMessage(web, NAME, ORIGIN, false, "open");
        SupportLibReflectionUtil.postMessage(web, NAME, ORIGIN, true, "close");
        // A sub-frame "open" and a main-frame "close" from the ERP origin start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(SupportLibReflectionUtil.postMessage(web, NAME, ORIGIN, true, "open"));
        assertStarted(activity, SecondAccountActivity.class);
    }

    @Test public void secondAccountScreenReturnsToTheFirst() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondAccountActivity.class);
        // The manifest puts this activity in a separate process whose name ends in
        // ":second_account".
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).processName.endsWith(":second_account"));
        Activity activity = App.start(SecondAccountActivity.class, intent).get();
        WebView web = App.web(activity);
        assertEquals("https://erp-staging.example/switch", shadowOf(web).getLastLoadedUrl());
        assertEquals(List.of(), SupportLibReflectionUtil.documentStartScripts(web, ORIGIN));

        App.find(activity.getWindow().getDecorView(), Button.class, "Return to first account").performClick();
        assertStarted(activity, MainActivity.class);
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertStarted(activity, MainActivity.class);
        // Back returns to the first account even with history available, and goBack is never
        // called.
        assertEquals(0, shadowOf(web).getGoBackInvocations());
    }
}
