/*
 * Connects call state and picture-in-picture between the web layer and MainActivity. setCallState
 * stores the call flags in MainActivity and asks the current activity to recompute its PiP
 * parameters, and enter starts PiP on demand. The instance that was last loaded is kept in a
 * static field, so native code can push "pipChanged" events through the static notifyPipChanged
 * methods. Any notification sent before load has run is dropped.
 */
package com.alberex.messenger;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SpherePip")
public class SpherePipPlugin extends Plugin {

    private static SpherePipPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    // Передаём состояние звонка в MainActivity и сразу пересчитываем
    // параметры PiP.
    @PluginMethod
    public void setCallState(PluginCall call) {
        // A missing flag counts as false, so a call with no arguments reports no active call and
        // no video.
        boolean active = Boolean.TRUE.equals(call.getBoolean("active"));
        boolean video = Boolean.TRUE.equals(call.getBoolean("video"));
        MainActivity.setCallState(active, video);
        // The static state is always updated, but the PiP parameters are refreshed only when the
        // hosting activity is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshPipParams();
        }
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    // Ручной PiP. Возвращает результат enterPipNow().
    @PluginMethod
    public void enter(PluginCall call) {
        // The && short-circuits, so enterPipNow runs only for a MainActivity; otherwise ok is
        // false.
        boolean ok = getActivity() instanceof MainActivity
            && ((MainActivity) getActivity()).enterPipNow();
        JSObject r = new JSObject();
        r.put("ok", ok);
        call.resolve(r);
    }

    // Смена режима PiP — push в WebView (событие 'pipChanged') с размером
    // окна и отступами.
    public static void notifyPipChanged(boolean inPip, int width, int height,
                                        int marginTop, int marginBottom) {
        if (instance == null) return;
        JSObject e = new JSObject();
        e.put("inPip", inPip);
        e.put("width", width);
        e.put("height", height);
        e.put("marginTop", marginTop);
        e.put("marginBottom", marginBottom);
        instance.notifyListeners("pipChanged", e);
    }

    // Вызов без размеров — все размеры и отступы нулевые.
    public static void notifyPipChanged(boolean inPip) {
        notifyPipChanged(inPip, 0, 0, 0, 0);
    }
}
