package com.alberex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Incoming calls: pushes, the call notification, the ringing screen, accept and decline. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * Given as action_url in pushes; awaitRequest expects its path.
     */
    private static final String ACTION_URL = "https://calls.example/rtc/action";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Set only by serverBehindProxy, so it is null in tests without network, which tearDown allows
     * for.
     */
    private TestSupport.Net net;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (net != null) net.close();
    }

    /** A push as FCM hands it to the app, from "key", "value" pairs. */
    private static void push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // kv must have even length: each key at an even index, its value right after it.
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        // The service's handler is called directly and synchronously, so notifications are posted
        // before push returns.
        Robolectric.setupService(SpherePushService.class).onMessageReceived(b.build());
    }

    private static void call(String uuid, String... more) {
        String[] kv = new String[more.length + 4];
        // call("c1", "video", "0") pushes rtc_call=c1, the fixed caller_name and video=0; keys
        // come before the extras.
        kv[0] = "rtc_call"; kv[1] = uuid; kv[2] = "caller_name"; kv[3] = "Ana Ruiz";
        System.arraycopy(more, 0, kv, 4, more.length);
        push(kv);
    }

    private Notification shown(String uuid) {
        // A null result means no notification is posted for that uuid.
        return shadowOf(nm).getNotification(IncomingCallNotifier.notifId(uuid));
    }

    /** Calls report to the calls server through a login-free local proxy, as when blocked. */
    private void serverBehindProxy() throws Exception {
        net = new TestSupport.Net(0);
        // host=localhost and the Net's port send the app's outgoing traffic to the test server.
        TestSupport.activateProxy("sphere://proxy?host=localhost&port=" + net.proxyPort());
    }

    private void awaitRequest(String body) throws InterruptedException {
        // Matches a request recorded as "POST /rtc/action", a newline and then exactly this form
        // body.
        TestSupport.await(() -> net.requests.contains("POST /rtc/action\n" + body));
    }

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches visible text, for labels and caller lines.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches content descriptions and clicks the first hit, so each button must carry its
        // label as a description.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    @Test
    public void callPushPostsTheCallNotification() throws Exception {
        // An expiry only 1000 ms ahead counts as too late to ring, so nothing is posted.
        call("late", "expires_at_ms", String.valueOf(System.currentTimeMillis() + 1000));
        assertNull(shown("late"));

        // video=0 makes the text the voice-call string; the answer and decline actions ride in
        // call-style extras.
        call("c1", "video", "0", "expires_at_ms", String.valueOf(System.currentTimeMillis() + 30000));
        Notification n = shown("c1");
        assertEquals(IncomingCallNotifier.CH_CALLS, n.getChannelId());
        assertEquals("Ana Ruiz", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.incoming_voice), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(IncomingCallActivity.class.getName(),
            shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));

        // While c1 rings, a second call is not shown.
        call("c2");
        assertNull(shown("c2"));

        // Dismissing c1 frees the line. A group call shows group_title as its title and joins the
        // caller to the group-video text.
        IncomingCallNotifier.dismiss(app, "c1");
        call("g1", "group", "1", "group_title", "Equipo", "video", "1",
            "expires_at_ms", String.valueOf(System.currentTimeMillis() + 4000));
        assertEquals("Equipo", shown("g1").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana Ruiz · " + app.getString(R.string.incoming_group_video),
            shown("g1").extras.getString(Notification.EXTRA_TEXT));

        // A call that timed out unanswered no longer holds the line.
        Thread.sleep(4000);
        // g1 expired 4000 ms after its push, so after the sleep a new call rings.
        call("c3");
        assertNotNull(shown("c3"));
    }

    @Test
    public void cancelPushTurnsTheRingingCallIntoAMissedOne() {
        call("c1", "video", "1");
        // The push carries both keys; SpherePushService checks rtc_cancel first, so this is a
        // cancel, not a new call.
        push("rtc_cancel", "1", "rtc_call", "c1", "caller_name", "Ana Ruiz", "video", "1");
        assertNull(shown("c1"));
        // The missed notification has its own id, and its title follows the video flag.
        Notification missed = shadowOf(nm).getNotification(IncomingCallNotifier.missedId("c1"));
        assertEquals(app.getString(R.string.missed_video_call), missed.extras.getString(Notification.EXTRA_TITLE));

        // c9 never rang, so its cancel leaves no missed notification.
        push("rtc_cancel", "1", "rtc_call", "c9");
        assertNull(shadowOf(nm).getNotification(IncomingCallNotifier.missedId("c9")));
    }

    @Test
    public void ringingScreenAcceptsDeclinesAndCloses() throws Exception {
        serverBehindProxy();
        call("c1", "action_url", ACTION_URL);
        // The screen is opened with the same saved intent the notification would fire.
        Intent screen = shadowOf(shown("c1").fullScreenIntent).getSavedIntent();
        Activity ringing = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        assertTrue(shows(ringing, "Ana Ruiz"));
        assertTrue(shows(ringing, app.getString(R.string.incoming_voice)));
        assertTrue(shows(ringing, app.getString(R.string.decline)));
        // Accepting starts MainActivity with action "accept" and the uuid, finishes the screen and
        // removes the notification.
        click(ringing, app.getString(R.string.accept));
        Intent accept = shadowOf(ringing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), accept.getComponent().getClassName());
        assertEquals("accept", accept.getStringExtra(IncomingCallNotifier.EXTRA_CALL_ACTION));
        assertEquals("c1", accept.getStringExtra(IncomingCallNotifier.EXTRA_UUID));
        assertTrue(ringing.isFinishing());
        assertNull(shown("c1"));

        // The call is no longer ringing: its screen closes at once.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get().isFinishing());

        // Declining finishes the screen, clears ringingUuid and posts two requests: an event whose
        // d field is "from=fullscreen" URL-encoded, and the decline itself.
        call("c2", "action_url", ACTION_URL);
        ActivityController<IncomingCallActivity> second = Robolectric.buildActivity(IncomingCallActivity.class,
            shadowOf(shown("c2").fullScreenIntent).getSavedIntent()).setup();
        click(second.get(), app.getString(R.string.decline));
        assertTrue(second.get().isFinishing());
        assertNull(IncomingCallNotifier.ringingUuid);
        awaitRequest("action=event&ev=decline&build=direct-1.28&d=from%3Dfullscreen");
        awaitRequest("action=decline&build=1.28");

        call("c3");
        IncomingCallActivity third = Robolectric.buildActivity(IncomingCallActivity.class,
            shadowOf(shown("c3").fullScreenIntent).getSavedIntent()).setup().get();
        // Back also finishes the ringing screen.
        third.onBackPressed();
        assertTrue(third.isFinishing());
    }

    @Test
    public void notificationDeclineButtonSendsTheDecline() throws Exception {
        serverBehindProxy();
        call("c1", "action_url", ACTION_URL);
        // A broadcast with another action is ignored, so the notification stays.
        new CallActionReceiver().onReceive(app, new Intent("other.ACTION").putExtra(IncomingCallNotifier.EXTRA_UUID, "c1"));
        assertNotNull(shown("c1"));

        shown("c1").extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown("c1"));
        awaitRequest("action=event&ev=decline&build=direct-1.28&d=from%3Dnotification");
        awaitRequest("action=decline&build=1.28");
        TestSupport.await(() -> net.requests.size() == 3); // with the "shown" event

        // Only the calls server is ever posted to.
        CountDownLatch done = new CountDownLatch(1);
        // Another host's URL still runs the callback, and the count staying at 3 shows that
        // nothing reached the Net.
        IncomingCallNotifier.declineAsync("https://elsewhere.example/rtc/action", done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(3, net.requests.size());
    }

    @Test
    public void acceptFromTheNotificationReachesTheWebApp() {
        call("c1");
        // The same extras from another app do nothing.
        TestSupport.launch(new Intent(app, MainActivity.class).putExtra(IncomingCallNotifier.EXTRA_CALL_ACTION, "accept")
            .putExtra(IncomingCallNotifier.EXTRA_UUID, "c1"));
        assertNotNull(shown("c1"));
        // Only the intent built by acceptIntent is honoured: it removes the notification and
        // injects the page's call-action function with "accept" and the uuid.
        TestSupport.launch(IncomingCallNotifier.acceptIntent(app, "c1", null));
        assertNull(shown("c1"));
        assertTrue(TestWebViewShadow.scripts.stream().anyMatch(s -> s.contains("window.__sphereNativeCallAction('accept',\"c1\")")));
    }

    @Test
    public void avatarInitialsAndCircle() {
        // A three-word name gives the capitals of its first two words; a blank name gives "?".
        assertEquals("AM", IncomingCallNotifier.initials("anna maria petrova"));
        assertEquals("?", IncomingCallNotifier.initials("   "));
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // With no photo, and with a non-square 300×200 photo, the avatar is 256×256.
        for (Bitmap b : new Bitmap[] { IncomingCallNotifier.circle(null, "Ana"), IncomingCallNotifier.circle(photo, "Ana") }) {
            assertEquals(256, b.getWidth());
            assertEquals(256, b.getHeight());
        }
    }
}
