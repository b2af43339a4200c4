package com.alberex.messenger;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's proxy-override support, which Robolectric's WebView lacks: its
 * class loader serves {@link org.chromium.support_lib_glue.SupportLibReflectionUtil}.
 */
@Implements(WebView.class)
public class ProxyWebViewShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ProxyWebViewShadow.class.getClassLoader();
    }
}
