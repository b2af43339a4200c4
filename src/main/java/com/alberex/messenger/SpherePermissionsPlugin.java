/*
 * Lets the web layer check and request the microphone, camera and contacts runtime permissions
 * through the aliases declared in the annotation. Both request methods pass the call to
 * requestPermissionForAliases together with the name of a callback method as a string. After the
 * system dialog, that callback resolves the same call with the snapshot from stateObject. The web
 * side therefore always gets all three states, even when only one or two were requested.
 */
package com.alberex.messenger;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Запрос пермишенов (микрофон, камера, контакты) через системные диалоги.
 */
@CapacitorPlugin(
    name = "SpherePermissions",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS })
    }
)
public class SpherePermissionsPlugin extends Plugin {

    // The alias strings here must match the aliases declared in the annotation above.
    private JSObject stateObject() {
        JSObject r = new JSObject();
        r.put("microphone", getPermissionState("microphone").toString()); // granted|denied|prompt
        r.put("camera", getPermissionState("camera").toString());
        r.put("contacts", getPermissionState("contacts").toString());
        return r;
    }

    // Текущее состояние БЕЗ системного диалога.
    @PluginMethod
    public void checkAll(PluginCall call) {
        call.resolve(stateObject());
    }

    // Все три сразу.
    @PluginMethod
    public void requestAll(PluginCall call) {
        requestPermissionForAliases(new String[] { "microphone", "camera", "contacts" },
            call, "onAllResult");
    }

    // requestAll refers to this method by its name as a string, so the two must be kept in sync.
    @PermissionCallback
    private void onAllResult(PluginCall call) {
        call.resolve(stateObject());
    }

    // Для звонка: микрофон всегда, камера — если звонок с видео.
    @PluginMethod
    public void requestForCall(PluginCall call) {
        // A missing or null "video" flag gives false, so only the microphone is requested.
        boolean video = Boolean.TRUE.equals(call.getBoolean("video"));
        requestPermissionForAliases(
            video ? new String[] { "microphone", "camera" } : new String[] { "microphone" },
            call, "onCallResult"
        );
    }

    @PermissionCallback
    private void onCallResult(PluginCall call) {
        call.resolve(stateObject());
    }
}
