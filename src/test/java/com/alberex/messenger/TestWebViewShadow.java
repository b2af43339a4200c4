package com.alberex.messenger;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView with what the tests need beyond it: the proxy-override support of a
 * device's WebView (its class loader serves {@link org.chromium.support_lib_glue.SupportLibReflectionUtil}),
 * and every script the app evaluates, so that a test can answer for the page.
 */
@Implements(WebView.class)
public class TestWebViewShadow extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    private static final List<ValueCallback<String>> callbacks = new CopyOnWriteArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return TestWebViewShadow.class.getClassLoader();
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** The page's answer to the latest script that holds the given text. */
    static void answer(String scriptPart, String value) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(scriptPart)) {
                callbacks.get(i).onReceiveValue(value);
                return;
            }
        }
        throw new AssertionError("no script with " + scriptPart);
    }

    static void clear() {
        scripts.clear();
        callbacks.clear();
    }
}
