package com.alberex.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SphereNetwork — обход блокировок через прокси WebView (ProxyController).
 *
 * Политика режима (хранится в sphere_net prefs):
 *   auto   — напрямую; если упал → через прокси; фоновая перепроверка раз
 *            в 30 мин → вернуть напрямую, если связь снова пошла без прокси.
 *   always — всегда через прокси (выбор по приоритету), без фоновых проверок.
 *   never  — всегда напрямую, без фоновых проверок.
 *
 * Источник списка прокси — подписанный (Ed25519) JSON; публичный ключ вшит
 * ниже.
 *
 * Применение прокси — ProxyController (PROXY_OVERRIDE). Если фича не
 * поддерживается, прокси не применяется и состояние получает причину
 * "unsupported".
 */
public final class SphereNetwork {
    private SphereNetwork() {}

    // ── публичный ключ Ed25519 (32 байта, base64). ──
    public static final String PUBLIC_KEY_B64 = "2ebdcJHEBSeoctQ1NEHArLlFGPufpdYen2DS+g7bdqI=";

    // seed-прокси для загрузки списка, пока своего списка нет.
    static final String SEED_HOST = "relay.chatapp.example";
    static final int SEED_PORT = 443;
    private static final String LIST_URL = "https://api.chatapp.example/api/v1/messenger/net/proxies";
    private static final String DIRECT_PROBE = "https://api.chatapp.example/api/v1/messenger/version";
    private static final String PREFS = "sphere_net";
    private static final long RECHECK_MS = 30L * 60L * 1000L; // 30 мин

    // ── состояние (в памяти; сохраняется в prefs) ──
    static String mode = "auto";
    static JSONArray proxies = new JSONArray();   // последний сохранённый список
    static long listExpires = 0;                  // epoch ms (0 = без срока)
    static JSONObject manual = null;              // {id,host,port,username,password}
    static volatile boolean active = false;       // прокси сейчас применён
    static volatile String activeHost = null;
    static volatile String activeUser = null;
    static volatile String activePass = null;
    static volatile String activeId = null;
    static volatile String reason = null;
    static volatile boolean loaded = false;

    static volatile boolean lastActive = false;
    static Context appCtx = null;
    static Listener listener = null;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Executor mainExec = main::post;
    // Короткая причина, если подпись не удалось проверить (диагностика).
    static volatile String verifyNote = null;

    /** Подписка на смену состояния (для пуша в WebView из плагина). */
    public interface Listener { void onState(JSONObject state); }

    public static boolean supported() {
        return WebViewFeature.isFeatureSupported("PROXY_OVERRIDE");
    }

    static synchronized void load(Context ctx) {
        if (loaded) return;
        appCtx = ctx.getApplicationContext();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mode = p.getString("mode", "auto");
        lastActive = p.getBoolean("last_active", false);
        listExpires = p.getLong("list_expires", 0);
        try { proxies = new JSONArray(p.getString("proxies", "[]")); }
        catch (Exception e) { proxies = new JSONArray(); }
        try { String m = p.getString("manual", null); manual = m != null ? new JSONObject(m) : null; }
        catch (Exception e) { manual = null; }
        loaded = true;
    }

    static synchronized void save(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mode", mode)
            .putString("proxies", proxies.toString())
            .putLong("list_expires", listExpires)
            .putString("manual", manual != null ? manual.toString() : null)
            .putBoolean("last_active", active)
            .apply();
    }

    // ── список: проверка подписи → разбор → срок ─────────────────────────
    @SuppressWarnings("deprecation")
    static int storeSignedList(JSONObject payload) throws Exception {
        byte[] data = Base64.decode(payload.getString("data"), Base64.DEFAULT);
        String sigB64 = payload.optString("sig", "");
        // Принимается только список с сошедшейся подписью: без подписи, с
        // несошедшейся или непроверенной (verify вернул -1) — отказ.
        int v = sigB64.isEmpty() ? 0 : verify(data, Base64.decode(sigB64, Base64.DEFAULT));
        if (v != 1) throw new SecurityException("bad_signature");
        JSONObject body = new JSONObject(new String(data, "UTF-8"));
        JSONArray list = body.optJSONArray("proxies");
        synchronized (SphereNetwork.class) {
            proxies = list != null ? list : new JSONArray();
            // expires_at приходит в секундах Unix → в мс.
            listExpires = body.optLong("expires_at", 0) * 1000L;
        }
        return proxies.length();
    }

    /**
     * Проверка Ed25519. 1 = валидно, 0 = подпись не сошлась,
     * -1 = проверку выполнить не удалось. Ошибку запоминаем в verifyNote
     * для диагностики.
     */
    static int verify(byte[] data, byte[] sig) {
        try {
            byte[] raw = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
            // DER-префикс SubjectPublicKeyInfo для Ed25519
            byte[] pre = new byte[]{0x30,0x2a,0x30,0x05,0x06,0x03,0x2b,0x65,0x70,0x03,0x21,0x00};
            byte[] der = new byte[pre.length + raw.length];
            System.arraycopy(pre, 0, der, 0, pre.length);
            System.arraycopy(raw, 0, der, pre.length, raw.length);
            PublicKey pub = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(der));
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(pub);
            s.update(data);
            return s.verify(sig) ? 1 : 0;
        } catch (Exception e) {
            verifyNote = e.getClass().getSimpleName();
            return -1;
        }
    }

    /** Ручная ссылка: sphere://proxy?host=&port=&user=&pass= */
    @SuppressWarnings("deprecation")
    static boolean setManualFromLink(String link) {
        try {
            Uri u = Uri.parse(link);
            if (!"sphere".equals(u.getScheme()) || !"proxy".equals(u.getHost())) return false;
            String host = u.getQueryParameter("host");
            // Санити host: никаких пробелов/слэшей.
            if (host == null || !host.matches("[A-Za-z0-9.-]+")) return false;
            JSONObject m = new JSONObject();
            m.put("id", "manual");
            m.put("host", host.toLowerCase());
            m.put("port", Integer.parseInt(u.getQueryParameter("port") != null ? u.getQueryParameter("port") : "443"));
            m.put("username", u.getQueryParameter("user"));
            m.put("password", u.getQueryParameter("pass"));
            synchronized (SphereNetwork.class) { manual = m; }
            return true;
        } catch (Exception e) { return false; }
    }

    /** Если задана ручная ссылка — она главнее списка. Иначе лучший по приоритету. */
    static synchronized JSONObject pick() {
        if (manual != null) return manual;
        if (proxies.length() == 0) return null;
        if (listExpires > 0 && listExpires < System.currentTimeMillis()) return null;
        JSONObject best = null;
        for (int i = 0; i < proxies.length(); i++) {
            JSONObject p = proxies.optJSONObject(i);
            if (p == null) continue;
            if (best == null || p.optInt("priority", 10) < best.optInt("priority", 10)) best = p;
        }
        return best;
    }

    static JSONObject state() {
        JSONObject s = new JSONObject();
        try {
            s.put("supported", supported());
            s.put("mode", mode);
            s.put("active", active);
            s.put("reason", reason);
            s.put("proxies", proxies.length() + (manual != null ? 1 : 0));
            if (active) {
                JSONObject p = new JSONObject();
                p.put("id", activeId);
                p.put("host", activeHost);
                s.put("proxy", p);
            } else {
                s.put("proxy", JSONObject.NULL);
            }
        } catch (Exception ignored) {}
        return s;
    }

    private static void emit() {
        Listener l = listener;
        if (l != null) main.post(() -> l.onState(state()));
    }

    // ── применить прокси (override) и вызвать onReady ────────────────────
    static void apply(String why, Runnable onReady) {
        JSONObject p = pick();
        if (p == null || !supported()) {
            reason = p == null ? "no_proxy" : "unsupported";
            emit();
            return;
        }
        String host = p.optString("host");
        int port = p.optInt("port", 443);
        ProxyConfig cfg = new ProxyConfig.Builder()
            .addProxyRule("https://" + host + ":" + port)
            .build();
        activeHost = host;
        activeUser = p.optString("username");
        activePass = p.optString("password");
        activeId = p.optString("id", host);
        ProxyController.getInstance().setProxyOverride(cfg, mainExec, () -> {
            boolean wasActive = active;
            active = true;
            reason = why;
            if (appCtx != null) save(appCtx);
            // Тост «подключаемся» — только при ПЕРЕХОДЕ в активный прокси, не при
            // каждом повторном применении.
            if (appCtx != null && !wasActive) {
                Toast.makeText(appCtx, R.string.proxy_connecting, Toast.LENGTH_LONG).show();
            }
            emit();
            scheduleRecheck();       // в режиме auto — вернуть напрямую, когда прямая связь восстановится
            if (onReady != null) onReady.run();
        });
    }

    // ── выключить прокси (вернуть direct) ────────────────────────────────
    static void clear(String why, Runnable onReady) {
        if (!supported()) return;
        ProxyController.getInstance().clearProxyOverride(mainExec, () -> {
            active = false;
            activeHost = null;
            reason = why;
            if (appCtx != null) save(appCtx);
            emit();
            if (onReady != null) onReady.run();
        });
    }

    // ── реакция на недоступность сервера напрямую ────────────────────────
    static boolean onBlocked(String why, Runnable reload) {
        if ("never".equals(mode) || active || switching) return false;
        switching = true;
        new Thread(() -> {
            // Если подходящего прокси нет — один запрос списка через seed-прокси.
            if (pick() == null) fetchListViaProxy(SEED_HOST, SEED_PORT, null, null);
            main.post(() -> {
                switching = false;
                if (pick() == null) {
                    reason = "blocked_no_proxy";
                    emit();
                    return;
                }
                apply(why, reload);
            });
        }).start();
        return true;
    }

    /**
     * Перезабрать список через указанный хост:порт (один запрос).
     * Возвращает true, если получен непустой список (подпись не отвергнута).
     */
    @SuppressWarnings("deprecation")
    static boolean fetchListViaProxy(String host, int port, String user, String pass) {
        try {
            ProxyHttp.Result r = ProxyHttp.request("GET", LIST_URL, null, null,
                host, port, user, pass, 12000);
            if (r.status == 200) {
                JSONObject payload = new JSONObject(r.body);
                int n = storeSignedList(payload);     // подпись + обновление proxies/expires
                if (appCtx != null) save(appCtx);
                return n > 0;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // защита от двойного свитча (две параллельные блокировки)
    private static volatile boolean switching = false;

    // debounce проверки при старте: не чаще раза в минуту
    private static long lastCheck = 0;

    // ── проверка при старте приложения ──
    // auto: HTTP-запрос без прокси (короткий таймаут). fail → onBlocked
    // через прокси (тот же путь, что web_blocked).
    static void checkOnStart(Runnable reload) {
        if ("never".equals(mode) || active) return;
        if (System.currentTimeMillis() - lastCheck < 60_000) return;
        lastCheck = System.currentTimeMillis();
        // always — сразу через прокси; если в прошлый раз прокси был активен —
        // тоже сразу через прокси.
        if ("always".equals(mode) || lastActive) {
            onBlockedForce(lastActive ? "remembered" : "always", reload);
            return;
        }
        new Thread(() -> {
            if (!probeDirect()) {
                main.post(() -> onBlocked("startup_probe", reload));
            }
        }).start();
    }

    private static void onBlockedForce(String why, Runnable reload) {
        String m = mode; mode = "auto";           // обойти проверку режима never
        onBlocked(why, reload);
        mode = m;
    }

    // ── HTTP POST через активный прокси. Возвращает HTTP-код или -1 при ошибке.
    static int postViaProxy(String url, String body) {
        try {
            if (!active || activeHost == null) return -1;
            JSONObject p = pick();
            int port = p != null ? p.optInt("port", 443) : 443;
            ProxyHttp.Result r = ProxyHttp.request("POST", url,
                "application/x-www-form-urlencoded; charset=utf-8",
                body.getBytes("UTF-8"), activeHost, port, activeUser, activePass, 10000);
            return r.status;
        } catch (Exception e) { return -1; }
    }

    // ── фоновая перепроверка (только auto, только пока держим прокси) ─────
    private static boolean recheckScheduled = false;
    static void scheduleRecheck() {
        if (recheckScheduled) return;
        recheckScheduled = true;
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (!active || !"auto".equals(mode)) { recheckScheduled = false; return; }
                new Thread(() -> {
                    boolean direct = probeDirect();
                    main.post(() -> {
                        if (direct && active && "auto".equals(mode)) {
                            // прямая связь работает → вернём напрямую.
                            clear("direct_ok", null);
                            recheckScheduled = false;
                        } else {
                            main.postDelayed(this, RECHECK_MS);
                        }
                    });
                }).start();
            }
        }, RECHECK_MS);
    }

    /** Прямая проверка доступности сервера без прокси. */
    static boolean probeDirect() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(DIRECT_PROBE).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
