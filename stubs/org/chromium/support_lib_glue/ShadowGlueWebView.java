/*
 * Stand-in, with SupportLibReflectionUtil beside it, for the device's WebView provider, which is
 * not rebuilt here. Robolectric's WebView has no provider class loader, so androidx.webkit would
 * find no glue and report no features; this shadow hands it the class loader that holds the
 * stand-in glue. Registered for every run in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.os.Build;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation(minSdk = Build.VERSION_CODES.P)
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowGlueWebView.class.getClassLoader();
    }
}
