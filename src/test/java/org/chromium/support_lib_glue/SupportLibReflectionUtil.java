package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Executor;

/**
 * Test stand-in for the WebView side of androidx.webkit: it supports the proxy override alone,
 * keeps the rules it was given and reports each change as done.
 */
public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    /** The proxy rules in force, {scheme filter, url} each; null when none is set. */
    public static volatile String[][] proxyRules;

    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] { "PROXY_OVERRIDE:3" };
                case "getProxyController": return (InvocationHandler) (controller, m, a) -> {
                    boolean set = m.getName().equals("setProxyOverride");
                    proxyRules = set ? (String[][]) a[0] : null;
                    ((Executor) a[set ? 3 : 1]).execute((Runnable) a[set ? 2 : 0]);
                    return null;
                };
                default: return null;
            }
        };
    }
}
