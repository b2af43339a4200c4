package com.alberex.messenger;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Barra del sistema adaptada a la vista actual
    private final Handler themeHandler = new Handler(Looper.getMainLooper());
    private int lastBarColor = 1; // 1 = sin aplicar

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Los plugins nativos se registran ANTES de super.onCreate.
        registerPlugin(SphereAudioPlugin.class);
        registerPlugin(SphereUpdaterPlugin.class);
        registerPlugin(SpherePipPlugin.class);
        registerPlugin(SphereContactsPlugin.class);
        registerPlugin(SpherePlayBillingPlugin.class);
        registerPlugin(SpherePermissionsPlugin.class);
        registerPlugin(SphereNetworkPlugin.class);
        super.onCreate(savedInstanceState);

        instance = new WeakReference<>(this);

        // Motor de red: cliente propio de la webview y revisión de la conexión.
        setupSphereNetwork();
        // Si se abrió por un enlace https del dominio, entréguelo a la webview
        // cuando cargue (con reintentos).
        deliverDeepLink(deepLinkFromIntent(getIntent()));
        // Si se abrió desde el botón Contestar de la notificación de llamada,
        // deje la acción pendiente para entregarla al web cuando cargue.
        handleCallIntent(getIntent());

        // El canal de llamadas se crea al arrancar (no solo al recibir la
        // primera llamada).
        IncomingCallNotifier.ensureChannels(this);

        try {
            // Marca la app en el User-Agent para que el web la reconozca.
            WebSettings set = bridge.getWebView().getSettings();
            String ua = set.getUserAgentString();
            if (ua != null && !ua.contains("SphereMessengerAndroid/")) {
                set.setUserAgentString(ua + " SphereMessengerAndroid/direct");
            }
        } catch (Exception ignored) {}

        // Botón atrás del sistema: lo decide handleSphereBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleSphereBack(); }
        });

        try {
            final WebView web = bridge.getWebView();
            // Aplica como márgenes las barras del sistema, el recorte de pantalla
            // y el teclado.
            ViewCompat.setOnApplyWindowInsetsListener(web, (v, windowInsets) -> {
                Insets bars = windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // En picture-in-picture todo debe llegar a las esquinas del PiP.
                boolean inPip = Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode();
                mlp.leftMargin = inPip ? 0 : bars.left;
                mlp.topMargin = inPip ? 0 : bars.top;
                mlp.rightMargin = inPip ? 0 : bars.right;
                // Abajo manda el mayor entre la barra y el teclado.
                mlp.bottomMargin = inPip ? 0 : Math.max(bars.bottom, ime.bottom);
                v.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            });
            ViewCompat.requestApplyInsets(web);

            // Cada 1,5 s lee el color de fondo del body en la webview para pintar
            // el fondo y ajustar el contraste de las barras; de paso suelta
            // showWhenLocked si ya no hace falta.
            Runnable syncTheme = new Runnable() {
                @Override public void run() {
                    try {
                        if (isFinishing()) return;
                        releaseShowWhenLockedIfIdle();
                        web.evaluateJavascript(
                            "(function(){try{var c=getComputedStyle(document.body).backgroundColor;"
                            + "if(!c||c==='rgba(0, 0, 0, 0)'){c=getComputedStyle(document.documentElement).backgroundColor;}"
                            + "return c;}catch(e){return ''}})()",
                            value -> applyBarColor(value));
                    } catch (Exception ignored) {}
                    themeHandler.postDelayed(this, 1500);
                }
            };
            themeHandler.post(syncTheme);
        } catch (Exception ignored) {}
    }

    private void applyBarColor(String cssColor) {
        if (cssColor == null) return;
        Matcher m = Pattern.compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)").matcher(cssColor);
        if (!m.find()) return;
        int r = Integer.parseInt(m.group(1));
        int g = Integer.parseInt(m.group(2));
        int b = Integer.parseInt(m.group(3));
        int color = Color.rgb(r, g, b);
        if (color == lastBarColor) return;
        lastBarColor = color;
        View content = findViewById(android.R.id.content);
        if (content != null) content.setBackgroundColor(color);
        double lum = 0.299 * r + 0.587 * g + 0.114 * b;
        boolean light = lum > 150;
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        wic.setAppearanceLightStatusBars(light);
        wic.setAppearanceLightNavigationBars(light);
    }
    // --- Picture-in-Picture (llamada flotante al salir al home) ---
    private static boolean callActive = false;
    private static boolean callVideo = false;

    public static void setCallState(boolean active, boolean video) {
        callActive = active;
        callVideo = video;
    }

    private PictureInPictureParams buildPipParams(boolean autoEnter) {
        Rational ratio = new Rational(9, 16);
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(ratio);
        if (Build.VERSION.SDK_INT >= 31) {
            // Android 12+: entrada automática al PiP, sin redimensionado fluido.
            builder.setAutoEnterEnabled(autoEnter);
            builder.setSeamlessResizeEnabled(false);
        }
        return builder.build();
    }

    /** Refresca los parámetros PiP para activar u ocultar el auto-enter según haya llamada. */
    public void refreshPipParams() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                setPictureInPictureParams(buildPipParams(callActive));
            } catch (Exception ignored) {}
        }
    }

    /** Mini ventana flotante AHORA (solo en llamada). false si no se pudo. */
    public boolean enterPipNow() {
        if (Build.VERSION.SDK_INT < 26 || !callActive) return false;
        try {
            return enterPictureInPictureMode(buildPipParams(true));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pre-Android 12: entrar explícitamente al PiP al irse a segundo plano.
        // Android 12+ lo hace solo con setAutoEnterEnabled.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 31 && callActive) {
            enterPipNow();
        }
    }

    /** Botón atrás: la webview decide; si no, minimiza en llamada o sale a segundo plano. */
    @Override
    public void onBackPressed() {
        handleSphereBack();
    }

    /**
     * Lógica de atrás compartida: la webview decide si tiene algo que cerrar;
     * si no, PiP en llamada o segundo plano. Nunca cierra el proceso.
     */
    private void handleSphereBack() {
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().evaluateJavascript(
                "(function(){try{return window.__sphereBack?window.__sphereBack():'background'}catch(e){return 'background'}})()",
                value -> {
                    String res = value == null ? "" : value.replace("\"", "").trim();
                    if ("handled".equals(res)) return;
                    if (callActive && enterPipNow()) return;
                    moveTaskToBack(true);
                });
            return;
        }
        moveTaskToBack(true);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // 1) Reaplicar insets: dentro del PiP van a 0.
        reapplyInsetsSoon();
        // 2) Avisar a JS con el tamaño de la webview y sus márgenes superior e
        //    inferior.
        int w = 0, h = 0, top = 0, bottom = 0;
        try {
            View web = bridge != null ? bridge.getWebView() : null;
            if (web != null) {
                w = web.getWidth();
                h = web.getHeight();
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
                top = mlp.topMargin;
                bottom = mlp.bottomMargin;
            }
        } catch (Exception ignored) {}
        SpherePipPlugin.notifyPipChanged(isInPictureInPictureMode, w, h, top, bottom);
        if (!isInPictureInPictureMode) reapplyInsetsSoon();
    }

    /** Pide reaplicar los insets en el siguiente ciclo de la webview. */
    private void reapplyInsetsSoon() {
        try {
            final View web = bridge != null ? bridge.getWebView() : null;
            if (web != null) {
                web.post(() -> ViewCompat.requestApplyInsets(web));
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        reapplyInsetsSoon();
        // Reevaluar la red cada vez que el usuario vuelve
        SphereNetwork.checkOnStart(MainActivity::reloadApp);
        // Ofrecer el permiso de pantalla completa para llamadas (como mucho cada 3 días)
        maybeAskFullScreenPermission();
    }

    @Override
    public void onDestroy() {
        themeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        foreground = false;
    }

    // --- Enlace https del dominio → abre en la app ----------------
    private static final int DEEP_LINK_TRIES = 60; // ~30 s con reintentos cada 500 ms
    private final Handler deepLinkHandler = new Handler(Looper.getMainLooper());
    // Marca los reintentos del enlace; el detector de atasco y Contestar comparten el handler.
    private static final Object DEEP_LINK_TOKEN = new Object();
    private String pendingDeepLink = null;

    /** URL compartible del dominio → la URL; otra cosa → null. */
    private static String deepLinkFromIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri uri = intent.getData();
        if (uri == null) return null;
        if ("https".equals(uri.getScheme()) && "web.chatapp.example".equals(uri.getHost())) {
            return uri.toString();
        }
        return null;
    }

    private void deliverDeepLink(String url) {
        if (url == null) return;
        pendingDeepLink = url;
        deepLinkHandler.removeCallbacksAndMessages(DEEP_LINK_TOKEN);
        deliverDeepLinkAttempt(0);
    }

    /** Reintenta hasta que la webview exponga window.__sphereOpenUrl (~30 s). */
    private void deliverDeepLinkAttempt(int intento) {
        if (pendingDeepLink == null || intento >= DEEP_LINK_TRIES || isFinishing()) return;
        final WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) {
            deepLinkHandler.postAtTime(() -> deliverDeepLinkAttempt(intento + 1), DEEP_LINK_TOKEN,
                    SystemClock.uptimeMillis() + 500);
            return;
        }
        final String url = pendingDeepLink;
        final String js = "(function(){try{if(typeof window.__sphereOpenUrl==='function'){window.__sphereOpenUrl("
                + JSONObject.quote(url) + ");return 'ok';}}catch(e){}return 'wait';})()";
        wv.evaluateJavascript(js, res -> {
            if (res != null && res.contains("ok")) {
                if (url.equals(pendingDeepLink)) pendingDeepLink = null;
            } else {
                deepLinkHandler.postAtTime(() -> deliverDeepLinkAttempt(intento + 1), DEEP_LINK_TOKEN,
                        SystemClock.uptimeMillis() + 500);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        deliverDeepLink(deepLinkFromIntent(intent));
        // Con la app ya abierta, la acción de llamada llega por aquí.
        handleCallIntent(intent);
        handleProxyLink(intent);
    }

    // Si la actividad está en primer plano (entre onResume y onPause).
    private static volatile boolean foreground = false;
    public static boolean isInForeground() { return foreground; }

    // Motor de red Sphere: cliente propio de la webview.
    private SphereWebViewClient sphereClient;
    private static WeakReference<MainActivity> instance = new WeakReference<>(null);

    private void setupSphereNetwork() {
        try {
            SphereNetwork.load(this);

            sphereClient = new SphereWebViewClient(bridge);
            bridge.setWebViewClient(sphereClient);
            // Revisión de la red al arrancar.
            SphereNetwork.checkOnStart(MainActivity::reloadApp);

            // Detector de atasco en primera carga: si a los 15 s la página sigue
            // sin terminar, avisar al motor de red como bloqueo.
            final WebView firstWv = bridge.getWebView();
            deepLinkHandler.postDelayed(() -> {
                if (firstWv.getProgress() < 100 && !isFinishing()) {
                    SphereNetwork.onBlocked("first_load_timeout", MainActivity::reloadApp);
                }
            }, 15000);

            // Enlace de configuración sphere:// — acción directa del usuario:
            // modo manual. "never" (solo directa) gana.
            handleProxyLink(getIntent());
        } catch (Exception ignored) {}
    }

    /** Recarga la URL actual si es del dominio; si no, la URL del servidor. */
    public static void reloadApp() {
        MainActivity self = instance.get();
        if (self == null || self.bridge == null || self.bridge.getWebView() == null) return;
        self.runOnUiThread(() -> {
            WebView wv = self.bridge.getWebView();
            String url = wv.getUrl();
            if (url != null && url.startsWith("https://web.chatapp.example/")) {
                wv.loadUrl(url);
            } else {
                wv.loadUrl(self.bridge.getServerUrl());
            }
        });
    }

    /** Enlace sphere:// desde otra app: tras confirmarlo el usuario, guarda el proxy manual y lo aplica avisando con un Toast. */
    private void handleProxyLink(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        if (!"sphere".equals(intent.getData().getScheme())) return;
        final String link = intent.getData().toString();
        // Consumido: que rotar/recrear la activity no lo vuelva a procesar.
        intent.setData(null);
        // El enlace puede llegar desde cualquier app o página: se aplica
        // cuando el usuario lo acepta en el diálogo.
        try {
            new AlertDialog.Builder(this)
                .setTitle("Configurar proxy")
                .setMessage(link)
                .setPositiveButton(android.R.string.ok, (d, w) -> applyProxyLink(link))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        } catch (Exception ignored) {}
    }

    /** Guarda el proxy manual del enlace y lo aplica avisando con un Toast. */
    private void applyProxyLink(String link) {
        if (SphereNetwork.setManualFromLink(link)) {
            SphereNetwork.save(this);
            Toast.makeText(this, R.string.proxy_saved, Toast.LENGTH_LONG).show();
            if (!"never".equals(SphereNetwork.mode)) {
                SphereNetwork.apply("manual", MainActivity::reloadApp);
            }
        }
    }

    // --- Llamadas: botón Contestar de la notificación ---
    // Contestar abre la app y la acción pendiente se entrega al web cuando
    // cargue.
    private long callShowWhenLockedAt = 0;

    private String pendingCallAccept = null;

    private void handleCallIntent(Intent intent) {
        if (intent == null) return;
        if (!"accept".equals(intent.getStringExtra(IncomingCallNotifier.EXTRA_CALL_ACTION))) return;
        String uuid = intent.getStringExtra(IncomingCallNotifier.EXTRA_UUID);
        String actionUrl = intent.getStringExtra(IncomingCallNotifier.EXTRA_ACTION_URL);
        // Consumida: que recrear la activity no la vuelva a procesar.
        intent.removeExtra(IncomingCallNotifier.EXTRA_CALL_ACTION);
        // Solo el intent de Contestar de la propia app lleva su secreto.
        if (uuid == null || !IncomingCallNotifier.acceptToken(this).equals(
                intent.getStringExtra(IncomingCallNotifier.EXTRA_ACCEPT_TOKEN))) return;
        IncomingCallNotifier.dismiss(getApplicationContext(), uuid);
        IncomingCallNotifier.postEvent(actionUrl, "accept_open", null);
        // Mostrar sobre la pantalla de bloqueo y encender la pantalla.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        callShowWhenLockedAt = System.currentTimeMillis();
        pendingCallAccept = uuid;
        deliverCallAcceptAttempt(0);
    }

    /** Entrega la acción de contestar al web cuando está listo (reintentos ~32 s). */
    private void deliverCallAcceptAttempt(int intento) {
        if (pendingCallAccept == null || intento >= 80 || isFinishing()) return;
        final WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) {
            deepLinkHandler.postDelayed(() -> deliverCallAcceptAttempt(intento + 1), 400);
            return;
        }
        final String uuid = pendingCallAccept;
        final String js = "(function(){try{if(typeof window.__sphereNativeCallAction==='function'){return "
                + "window.__sphereNativeCallAction('accept'," + JSONObject.quote(uuid) + ");}"
                + "}catch(e){}return 'wait';})()";
        wv.evaluateJavascript(js, res -> {
            if (res != null && (res.contains("ok") || res.contains("queued"))) {
                if (uuid.equals(pendingCallAccept)) pendingCallAccept = null;
            } else {
                deepLinkHandler.postDelayed(() -> deliverCallAcceptAttempt(intento + 1), 400);
            }
        });
    }

    /** Suelta showWhenLocked pasados 30 s, si no hay llamada en curso. */
    private void releaseShowWhenLockedIfIdle() {
        if (callShowWhenLockedAt != 0 && !callActive
                && System.currentTimeMillis() - callShowWhenLockedAt >= 30000) {
            callShowWhenLockedAt = 0;
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            } else {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    // Permiso "pantalla completa en llamadas" (USE_FULL_SCREEN_INTENT, Android 14+):
    // se vuelve a ofrecer como mucho cada 72 h.
    private static final long FSI_PROMPT_MS = 72L * 3600L * 1000L;

    private void maybeAskFullScreenPermission() {
        if (Build.VERSION.SDK_INT < 34) return;
        if (IncomingCallNotifier.canFullScreen(this)) return;
        SharedPreferences prefs = getSharedPreferences("sphere_calls", MODE_PRIVATE);
        long last = prefs.getLong("fsi_prompt_at", 0);
        long now = System.currentTimeMillis();
        if (now - last < FSI_PROMPT_MS) return;
        prefs.edit().putLong("fsi_prompt_at", now).apply();
        try {
            new AlertDialog.Builder(this)
                .setTitle(R.string.fsi_title)
                .setMessage(R.string.fsi_body)
                .setPositiveButton(R.string.fsi_open, (d, w) -> {
                    try {
                        startActivity(new Intent(
                            "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                            Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        try {
                            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                        } catch (Exception ignored) {}
                    }
                })
                .setNegativeButton(R.string.fsi_later, null)
                .show();
        } catch (Exception ignored) {}
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bridge == null || bridge.getWebView() == null) return;
        bridge.getWebView().setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Los .apk y los enlaces /descargar/ se abren en el navegador
                // con la página de descarga de la app.
                if (url.contains("/descargar/") || "application/vnd.android.package-archive".equals(mimeType)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.chatapp.example/android-apk")));
                    } catch (Exception ignored) {}
                    return;
                }
                // El resto va al DownloadManager del sistema; si falla, se abre
                // la URL fuera de la app.
                try {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    req.setMimeType(mimeType);
                    req.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    String name = "descarga";
                    if (url.contains("/descargar/android")) {
                        name = "SphereMessenger.apk";
                    } else if (contentDisposition != null
                            && contentDisposition.contains("filename=")) {
                        name = contentDisposition.substring(
                                contentDisposition.indexOf("filename=") + 9)
                                .split(";")[0].replace("\"", "").trim();
                        name = name.substring(name.lastIndexOf('/') + 1);
                    }
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
                    Toast.makeText(MainActivity.this, "Descargando…", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {}
                }
            }
        });
    }
}
