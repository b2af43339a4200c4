package com.alberex.messenger;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Cliente de la webview: el del bridge, más el inicio de sesión en el proxy activo de
 * SphereNetwork con el usuario y la contraseña del enlace sphere://proxy.
 */
public class SphereWebViewClient extends BridgeWebViewClient {

    public SphereWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (SphereNetwork.active && host != null && host.equals(SphereNetwork.activeHost)) {
            handler.proceed(SphereNetwork.activeUser, SphereNetwork.activePass);
            return;
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
}
