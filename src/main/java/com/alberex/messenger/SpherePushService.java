package com.alberex.messenger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Pushes de FCM: rtc_cancel cierra la llamada, rtc_call la muestra; el resto se ignora. */
public class SpherePushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data.containsKey("rtc_cancel")) {
            IncomingCallNotifier.onCancel(this, data);
        } else if (data.containsKey("rtc_call")) {
            IncomingCallNotifier.showIncoming(this, data);
        }
    }
}
