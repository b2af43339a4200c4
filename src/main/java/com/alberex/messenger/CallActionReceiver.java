/*
 * Handles the decline button on the incoming-call notification: it reads the call's uuid and
 * action URL from the intent extras, removes the notification, reports a decline event, then
 * starts an asynchronous decline. goAsync keeps the broadcast open, and its finish is handed to
 * declineAsync as the completion callback.
 */
package com.alberex.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for the notification action buttons.
 *
 *  - {@link #ACTION_DECLINE}: dismiss the call notification immediately and report the decline.
 */
public class CallActionReceiver extends BroadcastReceiver {

    /** Action string for declining an incoming call from the notification. */
    public static final String ACTION_DECLINE = "com.alberex.messenger.CALL_DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so a stray intent never dismisses a call.
        if (!ACTION_DECLINE.equals(intent.getAction())) return;

        String uuid = intent.getStringExtra(IncomingCallNotifier.EXTRA_UUID);
        String actionUrl = intent.getStringExtra(IncomingCallNotifier.EXTRA_ACTION_URL);

        IncomingCallNotifier.dismiss(context.getApplicationContext(), uuid);
        // Keep the broadcast alive while the decline is being reported.
        final BroadcastReceiver.PendingResult result = goAsync();
        IncomingCallNotifier.postEvent(actionUrl, "decline", "from=notification");
        // Finish the pending broadcast once the decline has been handled.
        IncomingCallNotifier.declineAsync(actionUrl, result::finish);
    }
}
