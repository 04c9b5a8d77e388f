/*
 * Stand-in for the device's WebView provider glue, which is not rebuilt here: androidx.webkit
 * loads this class by name through WebView.getWebViewClassLoader() (see ShadowGlueWebView) and
 * talks to it through the boundary interfaces in its own jar. It reports the web-message-listener
 * and document-start-script features, keeps each WebView's listeners and scripts with their
 * origin rules, and lets a run post a string message as a page of a given origin and frame would.
 * Only the members that androidx.webkit calls on those paths answer.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public final class SupportLibReflectionUtil {
    /** A listener or script with the origin rules it was added under. */
    private static final class Registered {
        final List<String> rules;
        final Object value;

        Registered(String[] rules, Object value) {
            this.rules = Arrays.asList(rules);
            this.value = value;
        }

        boolean allows(String origin) {
            return rules.contains("*") || rules.contains(origin);
        }
    }

    private static final Map<WebView, Map<String, Registered>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<Registered>> SCRIPTS = new WeakHashMap<>();

    private SupportLibReflectionUtil() { }

    /** Called by androidx.webkit through reflection: the provider factory. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT};
                case "createWebView":
                    return provider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    LISTENERS.computeIfAbsent(view, key -> new HashMap<>())
                            .put((String) args[0], new Registered((String[]) args[1], args[2]));
                    return null;
                case "addDocumentStartJavaScript":
                    SCRIPTS.computeIfAbsent(view, key -> new ArrayList<>())
                            .add(new Registered((String[]) args[1], args[0]));
                    return (InvocationHandler) (handler, remove, none) -> {
                        throw new UnsupportedOperationException(remove.getName());
                    };
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /**
     * Posts a string message to the listener of jsObjectName as a page of origin would, from the
     * main frame or a sub-frame. Returns false when no listener of that name allows the origin.
     */
    public static boolean postMessage(
            WebView view, String jsObjectName, String origin, boolean isMainFrame, String data) {
        Registered listener = LISTENERS.getOrDefault(view, Map.of()).get(jsObjectName);
        if (listener == null || !listener.allows(origin)) return false;
        InvocationHandler message = (proxy, method, args) ->
                "getData".equals(method.getName()) ? data : new InvocationHandler[0];
        InvocationHandler reply = (proxy, method, args) -> ((Callable<?>) args[0]).call();
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                        WebMessageListenerBoundaryInterface.class, (InvocationHandler) listener.value)
                .onPostMessage(view, message, Uri.parse(origin), isMainFrame, reply);
        return true;
    }

    /** The document-start scripts that a page of origin gets in view, in the order added. */
    public static List<String> documentStartScripts(WebView view, String origin) {
        List<String> scripts = new ArrayList<>();
        for (Registered script : SCRIPTS.getOrDefault(view, List.of())) {
            if (script.allows(origin)) scripts.add((String) script.value);
        }
        return scripts;
    }
}
