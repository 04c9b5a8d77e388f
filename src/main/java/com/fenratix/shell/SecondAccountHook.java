/*
 * Bridges the page and the native second-account screen. A script read from the assets is injected
 * at document start for one origin, and a message listener on the same origin answers an "open"
 * message by starting SecondAccountActivity. install acts only on the primary screen and only when
 * the WebView supports both features. If the asset can't be read, nothing is registered.
 */
package com.fenratix.shell;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

/**
 * Lets the page on the allowed origin ask, from the main frame, to open the
 * second-account screen. The injected script is read from the APK assets.
 */
final class SecondAccountHook {
    /**
     * The listener and the injected script are both limited to this single origin.
     */
    private static final Set<String> ORIGINS = Collections.singleton(
            "https://erp-staging.example");

    static void install(MainActivity activity, WebView webView) {
        if (activity.secondAccount()
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }

        String script;
        // Reads the whole asset in 1 KB chunks and decodes it as UTF-8, and any read failure
        // leaves the WebView without the hook.
        try (InputStream stream = activity.getAssets().open("second-account.js");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            for (int count; (count = stream.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, count);
            }
            script = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return;
        }

        WebViewCompat.addWebMessageListener(webView, "GoldenSecondAccount", ORIGINS,
                (view, message, source, isMainFrame, reply) -> {
                    // Ignores messages from sub-frames, from other WebViews, from other origins,
                    // from a current page the policy refuses with payroll-only off, or arriving
                    // while the activity is closing.
                    if (!isMainFrame || view != webView || !ORIGINS.contains(source.toString())
                            || !NavigationPolicy.permits(view.getUrl(), false)
                            || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (message.getType() != WebMessageCompat.TYPE_STRING
                            || !"open".equals(message.getData())) {
                        return;
                    }
                    // Before Android 9, SecondAccountActivity would finish at once, so the user
                    // gets a notice and the browser dialog instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        Toast.makeText(activity,
                                "An in-app second account requires Android 9 or later. | "
                                        + "الحساب التاني جوه التطبيق متاح من Android 9.",
                                Toast.LENGTH_LONG).show();
                        activity.suggestBrowser();
                        return;
                    }
                    Intent intent = new Intent(activity, SecondAccountActivity.class);
                    // Reuses an existing second-account instance in the task rather than starting
                    // another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                });
        WebViewCompat.addDocumentStartJavaScript(webView, script, ORIGINS);
    }
}
