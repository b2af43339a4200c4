package com.alberex.messenger;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * JS-мост обхода блокировок: configure (настройки + подписанный список),
 * getState (текущее состояние) и setBlocked (переключение на прокси).
 */
@CapacitorPlugin(name = "SphereNetwork")
public class SphereNetworkPlugin extends Plugin {

    @Override
    public void load() {
        SphereNetwork.load(getContext());
        // Пушим смену состояния в WebView (событие 'proxyState').
        SphereNetwork.listener = state -> {
            try { notifyListeners("proxyState", JSObject.fromJSONObject(state)); }
            catch (Exception ignored) {}
        };
    }

    /**
     * Применить настройки + список. Если подпись списка не сошлась — отказ
     * с "bad_signature".
     */
    @PluginMethod
    public void configure(PluginCall call) {
        SphereNetwork.load(getContext());
        String prevMode = SphereNetwork.mode;
        String mode = call.getString("mode", SphereNetwork.mode);
        if (!"auto".equals(mode) && !"always".equals(mode) && !"never".equals(mode)) mode = "auto";
        SphereNetwork.mode = mode;

        // список (если пришёл) — проверяем подпись и кэшируем
        int cached = 0;
        try {
            JSObject list = call.getObject("list");
            if (list != null && list.has("data")) cached = SphereNetwork.storeSignedList(list);
        } catch (SecurityException bad) {
            call.reject("bad_signature");
            return;
        } catch (Exception ignored) { /* список отсутствует/битый → не критично */ }

        // ручная ссылка (если передали — иначе не трогаем, чтобы toggle-off не стёр)
        String link = call.getString("link");
        if (link != null && !link.isEmpty() && !SphereNetwork.setManualFromLink(link)) {
            call.reject("bad_link");
            return;
        }
        // режим "убрать свой прокси" — стереть ручную ссылку.
        if (Boolean.TRUE.equals(call.getBoolean("clearManual", false))) SphereNetwork.manual = null;

        SphereNetwork.save(getContext());

        // Реакция ТОЛЬКО на явный переход режима (чтобы не сбрасывать состояние
        // при каждом configure). Смена на always → сразу через прокси + reload.
        Runnable reload = () -> MainActivity.reloadApp();
        if ("always".equals(mode) && !SphereNetwork.active) {
            SphereNetwork.apply("always", reload);
        } else if ("never".equals(mode) && SphereNetwork.active) {
            SphereNetwork.clear("never", reload);
        } else if ("auto".equals(mode) && "always".equals(prevMode) && SphereNetwork.active) {
            SphereNetwork.clear("auto", reload);
        } else if (link != null && !link.isEmpty() && SphereNetwork.active) {
            // ручная ссылка сменилась во время активного прокси → переприменить,
            // иначе override продолжит смотреть на старый хост.
            SphereNetwork.apply("manual", reload);
        }

        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("proxies", cached);
        out.put("verify", SphereNetwork.verifyNote != null
            ? "unsupported:" + SphereNetwork.verifyNote : "ok");
        call.resolve(out);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        SphereNetwork.load(getContext());
        try { call.resolve(JSObject.fromJSONObject(SphereNetwork.state())); }
        catch (Exception e) { call.reject("error"); }
    }

    /**
     * Сервер недоступен → переключиться на обход (прокси) и перезагрузить.
     * Возвращает switched=true, если реально запустили переключение.
     */
    @PluginMethod
    public void setBlocked(PluginCall call) {
        boolean kicked = false;
        if (Boolean.TRUE.equals(call.getBoolean("blocked", true))) {
            kicked = SphereNetwork.onBlocked("web_blocked", () -> MainActivity.reloadApp());
        }
        JSObject r = new JSObject();
        r.put("switched", kicked);
        call.resolve(r);
    }
}
