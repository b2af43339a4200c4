package com.alberex.messenger;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Shared by the tests: the device's WebView, the app's start. */
final class TestSupport {
    private TestSupport() {}

    /** Starts MainActivity as Android does: created, started and resumed. */
    static MainActivity launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
