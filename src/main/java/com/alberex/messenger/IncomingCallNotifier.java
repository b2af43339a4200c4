/*
 * Turns incoming-call and call-cancel push payloads, given as string maps, into notifications.
 * showIncoming rejects late pushes and refuses a second call while one is ringing. It then builds
 * a call-style notification with full-screen, accept and decline intents and records the ringing
 * call in static fields. dismiss and onCancel clear that state and the notification, and onCancel
 * may follow up with a missed-call notification. Decline and telemetry form posts go out on
 * background threads through post, while helpers fetch and round the avatar and parse payload
 * values.
 */
package com.alberex.messenger;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Разбор rtc_call/rtc_cancel из FCM: показ входящего и пропущенного звонка.
 */
public final class IncomingCallNotifier {

    /**
     * ensureChannels only creates a channel when its id is absent, so changing sound, vibration or
     * importance here takes effect only under a new id.
     */
    public static final String CH_CALLS = "sphere_incoming_calls_v1";
    public static final String CH_MISSED = "sphere_missed_calls_v1";

    /** Идентификатор уведомления звонка, выведенный из его uuid. */
    static int notifId(String callUuid) {
        // The top byte is fixed and only the low 24 bits of the uuid hash are kept, e.g. hashCode
        // 0x12345678 gives 0x51345678, so two uuids whose hashes share those 24 bits map to the
        // same id.
        return 0x51000000 | (callUuid.hashCode() & 0x00FFFFFF);
    }
    /**
     * Uses the same 24 hash bits with a different top byte, so a call's missed notification never
     * replaces its incoming one, and dismiss, which cancels only notifId, leaves it visible.
     */
    static int missedId(String callUuid) {
        return 0x52000000 | (callUuid.hashCode() & 0x00FFFFFF);
    }

    // ключи в Intent-extras — одни на всех: их вытаскивают и Accept/Decline-получатели,
    // и full-screen Activity в момент, когда `showIncoming` уже не виден
    public static final String EXTRA_UUID = "sphere_call_uuid";
    public static final String EXTRA_CALLER = "sphere_call_caller";
    public static final String EXTRA_AVATAR = "sphere_call_avatar";
    public static final String EXTRA_TITLE = "sphere_call_title";
    public static final String EXTRA_VIDEO = "sphere_call_video";
    public static final String EXTRA_GROUP = "sphere_call_group";
    public static final String EXTRA_ACTION_URL = "sphere_call_action_url";
    public static final String EXTRA_EXPIRES = "sphere_call_expires";
    public static final String EXTRA_CALL_ACTION = "sphere_call_action";
    /**
     * Carries the acceptToken value; it is set only by acceptIntent.
     */
    public static final String EXTRA_ACCEPT_TOKEN = "sphere_call_token";

    /** Секрет установки в intent принятия: по нему MainActivity отличает свой intent от чужого. */
    static synchronized String acceptToken(Context ctx) {
        // Stored in private preferences, so the token persists across restarts until app data is
        // cleared.
        android.content.SharedPreferences p = ctx.getSharedPreferences("sphere_calls", Context.MODE_PRIVATE);
        String t = p.getString("accept_token", null);
        // Generated lazily on first use; synchronized so two threads cannot each create and hand
        // out a different token, and apply's in-memory update makes the new value readable at
        // once.
        if (t == null) {
            t = java.util.UUID.randomUUID().toString();
            p.edit().putString("accept_token", t).apply();
        }
        return t;
    }

    /** uuid звонка, который сейчас звонит; пока он задан и не истёк, другие звонки пропускаются. */
    static volatile String ringingUuid = null;
    /**
     * Epoch milliseconds from the payload's expires_at_ms; the second-call check compares it with
     * the current clock, so the claim lapses by itself once this time passes.
     */
    static volatile long ringingExpiresMs = 0;

    /** Круглая аватарка текущего звонка. */
    static volatile Bitmap ringingAvatar = null;

    private IncomingCallNotifier() {}

    /** Создаёт каналы звонков и пропущенных, если их ещё нет; существующие не трогаются. */
    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26; below that, the builder's own sound, vibration and
        // priority settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        if (nm.getNotificationChannel(CH_CALLS) == null) {
            NotificationChannel ch = new NotificationChannel(CH_CALLS,
                    ctx.getString(R.string.call_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(ctx.getString(R.string.call_channel_desc));
            // звук канала — системный рингтон, при его отсутствии — рингтон по умолчанию
            android.net.Uri snd = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
            if (snd == null) snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ch.setSound(snd, aa);
            ch.enableVibration(true);
            // No initial delay, then alternating one-second vibrations and one-second pauses.
            ch.setVibrationPattern(new long[]{ 0, 1000, 1000, 1000, 1000 });
            ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            ch.setBypassDnd(false);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CH_MISSED) == null) {
            NotificationChannel ch = new NotificationChannel(CH_MISSED,
                    ctx.getString(R.string.missed_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(ctx.getString(R.string.missed_channel_name));
            nm.createNotificationChannel(ch);
        }
    }

    /** Может ли full-screen intent вообще парить (Android 14+ спрашивает отдельное разрешение). */
    public static boolean canFullScreen(Context ctx) {
        // The full-screen permission check exists from API 34; earlier versions are treated as
        // always allowed, and a missing manager also yields true.
        if (Build.VERSION.SDK_INT < 34) return true;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm == null || nm.canUseFullScreenIntent();
    }

    /**
     * Показать входящий звонок: уведомление в стиле CallStyle с full-screen intent.
     * Просроченные звонки и второй звонок поверх текущего не показываются.
     */
    @SuppressWarnings("deprecation")
    public static void showIncoming(Context ctx, Map<String, String> d) {
        String callUuid = d.get("rtc_call");
        // A payload without a call uuid is dropped without any telemetry, since the uuid keys
        // every notification and intent below.
        if (callUuid == null || callUuid.isEmpty()) return;
        String actionUrl = d.get("action_url");

        // A missing or unparsable deadline gives 45 s from now. If the deadline is 2,500 ms away,
        // leftMs is 2500 and the call is dropped with late_ms=-2500; one 5 s in the past gives
        // late_ms=5000.
        long expiresMs = parseLong(d.get("expires_at_ms"), System.currentTimeMillis() + 45_000L);
        long leftMs = expiresMs - System.currentTimeMillis();
        if (leftMs < 3_000L) {
            postEvent(actionUrl, "expired_drop", "late_ms=" + (-leftMs));
            return;
        }

        // A repeated push for the same uuid passes this check and re-posts under the same
        // notification id, updating it rather than stacking a second one.
        if (ringingUuid != null && !ringingUuid.equals(callUuid)
                && System.currentTimeMillis() < ringingExpiresMs) {
            // другой звонок, пока звонит текущий, пропускается
            postEvent(actionUrl, "second_call_skip", null);
            return;
        }

        // The channel must exist before notifying on API 26+, otherwise the notification is not
        // shown.
        ensureChannels(ctx);

        boolean isVideo = "1".equals(d.get("video"));
        boolean isGroup = "1".equals(d.get("group"));
        // A missing or empty caller_name falls back to a fixed app name.
        String caller = nz(d.get("caller_name"), "Sphere Messenger");
        // В групповом вызове заголовком является название беседы, а имя инициатора уходит в текст.
        String groupTitle = d.get("group_title");
        // Example: group=1, group_title "Team", caller "Ann" gives title "Team" and text "Ann · "
        // followed by the group voice or video line; without a group title the caller name is used
        // as the title.
        String title = (isGroup && groupTitle != null && !groupTitle.isEmpty()) ? groupTitle : caller;
        String line3 = ctx.getString(isGroup
                ? (isVideo ? R.string.incoming_group_video : R.string.incoming_group_voice)
                : (isVideo ? R.string.incoming_video : R.string.incoming_voice));

        // The avatar download runs synchronously on the calling thread, bounded by 1.5 s connect
        // and 2 s read timeouts. On any failure circle draws initials of the title instead.
        Bitmap avatar = circle(loadAvatar(d.get("caller_avatar")), title);

        // The uuid is claimed before notify, so a second push racing this one is skipped. The
        // expiry and avatar are kept with it; once the expiry passes (the notification times out)
        // the claim no longer skips other calls, and dismiss clears uuid and avatar.
        ringingUuid = callUuid;
        ringingExpiresMs = expiresMs;
        ringingAvatar = avatar;

        // One bundle feeds both the full-screen activity and the decline receiver, so both read
        // the same EXTRA_* keys. The accept intent is built separately and carries only the uuid,
        // action URL and token.
        Bundle ex = new Bundle();
        ex.putString(EXTRA_UUID, callUuid);
        ex.putString(EXTRA_ACTION_URL, actionUrl);
        ex.putString(EXTRA_CALLER, caller);
        ex.putString(EXTRA_TITLE, title);
        ex.putBoolean(EXTRA_VIDEO, isVideo);
        ex.putBoolean(EXTRA_GROUP, isGroup);
        ex.putLong(EXTRA_EXPIRES, expiresMs);

        // The request codes nId, nId+1 and nId+2 give each call its own PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes their extras when the same call is shown again.
        int nId = notifId(callUuid);

        PendingIntent full = PendingIntent.getActivity(ctx, nId,
                new Intent(ctx, IncomingCallActivity.class)
                        .putExtras(ex)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Accept goes straight to MainActivity rather than through the receiver, so the app opens
        // to take the call.
        PendingIntent accept = PendingIntent.getActivity(ctx, nId + 1,
                acceptIntent(ctx, callUuid, actionUrl),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // отклонение обрабатывает CallActionReceiver
        PendingIntent decline = PendingIntent.getBroadcast(ctx, nId + 2,
                new Intent(ctx, CallActionReceiver.class)
                        .setAction(CallActionReceiver.ACTION_DECLINE)
                        .putExtras(ex),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // CallStyle requires a Person; its icon reuses the rounded avatar so the caller image
        // matches the large icon.
        Person person = new Person.Builder()
                .setName(title)
                .setIcon(androidx.core.graphics.drawable.IconCompat.createWithBitmap(avatar))
                .setImportant(true)
                .build();

        // setTimeoutAfter(leftMs) removes the notification at the same deadline stored in
        // ringingExpiresMs. The builder's sound, vibration and priority matter only below API 26,
        // where no channel governs them.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALLS)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(title)
                .setContentText(isGroup ? caller + " · " + line3 : line3)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setColor(Color.parseColor("#c4a147"))
                .setColorized(true)
                .setLargeIcon(avatar)
                .setTimeoutAfter(leftMs)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, decline, accept).setIsVideo(isVideo))
                .addPerson(person)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioManager.STREAM_RING)
                .setVibrate(new long[]{ 0, 1000, 1000, 1000, 1000 });

        Notification notification = b.build();
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened,
        // giving ringtone-like behaviour.
        notification.flags |= Notification.FLAG_INSISTENT;

        try {
            NotificationManagerCompat.from(ctx).notify(nId, notification);
        } catch (SecurityException denied) {
            // POST_NOTIFICATIONS не выдано — уведомления не будет; звонок снимается и сообщается событием
            ringingUuid = null;
            postEvent(actionUrl, "notify_denied", null);
            return;
        }

        // телеметрия: условия, в которых уведомление было показано
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        boolean locked = km != null && km.isKeyguardLocked();
        boolean screenOn = pm != null && pm.isInteractive();
        postEvent(actionUrl, "shown",
                "fsi=" + canFullScreen(ctx) + " locked=" + locked + " screen=" + screenOn
                        + " sdk=" + Build.VERSION.SDK_INT + " left_ms=" + leftMs
                        + " maker=" + Build.MANUFACTURER);
    }

    /** Intent открытия приложения с действием принятия звонка. */
    public static Intent acceptIntent(Context ctx, String callUuid, String actionUrl) {
        // MainActivity can compare EXTRA_ACCEPT_TOKEN with acceptToken to recognise its own
        // intent. SINGLE_TOP hands the intent to an existing top instance instead of stacking a
        // new one.
        return new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA_CALL_ACTION, "accept")
                .putExtra(EXTRA_ACCEPT_TOKEN, acceptToken(ctx))
                .putExtra(EXTRA_UUID, callUuid)
                .putExtra(EXTRA_ACTION_URL, actionUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Убрать уведомление и остановить звонок — с любого пути, где звонок кончился. */
    @SuppressWarnings("deprecation")
    public static void dismiss(Context ctx, String callUuid) {
        if (callUuid == null) return;
        NotificationManagerCompat.from(ctx).cancel(notifId(callUuid));
        // Only the call currently claimed releases the ringing state. Dismissing a stale uuid
        // cancels its notification but leaves the current call's claim in place.
        if (callUuid.equals(ringingUuid)) {
            ringingUuid = null;
            ringingAvatar = null;
        }
        IncomingCallActivity.finishFor(callUuid);
    }

    /** Пуш `rtc_cancel`: звонок закончился до ответа на этом устройстве. */
    public static void onCancel(Context ctx, Map<String, String> d) {
        String callUuid = d.get("rtc_call");
        if (callUuid == null) return;
        // Captured before dismiss because dismiss clears ringingUuid, after which the comparison
        // would always be false.
        boolean wasRinging = callUuid.equals(ringingUuid);
        dismiss(ctx, callUuid);

        // A cancel without a reason counts as cancelled, so it still yields a missed-call
        // notification if that call was ringing. Any other reason produces none.
        String reason = nz(d.get("reason"), "cancelled");
        // пропущенным считается только звонивший звонок с причиной cancelled или timeout
        if (wasRinging && ("cancelled".equals(reason) || "timeout".equals(reason))) {
            showMissed(ctx, callUuid, nz(d.get("caller_name"), "Sphere Messenger"), "1".equals(d.get("video")));
        }
    }

    static void showMissed(Context ctx, String callUuid, String caller, boolean isVideo) {
        ensureChannels(ctx);
        // Opens the app without call extras; the notification only brings the user back to the
        // app.
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, missedId(callUuid), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MISSED)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(ctx.getString(isVideo ? R.string.missed_video_call : R.string.missed_call))
                .setContentText(caller)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setColor(Color.parseColor("#c4a147"))
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            NotificationManagerCompat.from(ctx).notify(missedId(callUuid), b.build());
        } catch (SecurityException ignored) {}
    }

    /** Отправить отклонение звонка в фоновом потоке, затем выполнить after. */
    public static void declineAsync(String actionUrl, Runnable after) {
        // A fresh thread per decline, since network I/O is not allowed on the main thread. after
        // runs on that thread once post returns, whether or not the request succeeded.
        new Thread(() -> {
            post(actionUrl, "action=decline&build=" + enc(BuildConfig.VERSION_NAME));
            if (after != null) after.run();
        }).start();
    }

    /** Телеметрия показа звонка: событие уходит на action_url в фоновом потоке. */
    public static void postEvent(final String actionUrl, final String ev, final String detail) {
        // With no action URL there is nowhere to report, so nothing is started.
        if (actionUrl == null) return;
        // The detail parameter is added only when non-null. URL encoding turns "fsi=true
        // locked=false" into "fsi%3Dtrue+locked%3Dfalse".
        new Thread(() -> post(actionUrl, "action=event&ev=" + enc(ev)
                + "&build=" + enc(BuildConfig.FLAVOR + "-" + BuildConfig.VERSION_NAME)
                + (detail != null ? "&d=" + enc(detail) : ""))).start();
    }

    /**
     * POST формы на свой хост: сначала через SphereNetwork, если он активен,
     * а при неудаче — прямым HttpURLConnection. Ошибки глотаются.
     */
    private static void post(String url, String form) {
        // Only URLs under one fixed https prefix are posted; anything else is dropped silently.
        if (url == null || !url.startsWith("https://calls.example/")) return;
        // A positive result from postViaProxy counts as sent; otherwise the same form is retried
        // as a direct connection.
        if (SphereNetwork.active && SphereNetwork.postViaProxy(url, form) > 0) return;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes("UTF-8"));
            }
            // Reading the response code forces the request to be sent and completed; the body is
            // ignored.
            c.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Загрузка аватарки по https; при любой ошибке — null, и рисуются инициалы. */
    private static Bitmap loadAvatar(String url) {
        // Non-https or missing URLs skip the network entirely and lead straight to the initials
        // fallback.
        if (url == null || !url.startsWith("https://")) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(1500);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                // decodeStream yields null for data it cannot decode, which also falls through to
                // initials.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Круглая аватарка 256×256; без картинки — инициалы на градиенте. */
    static Bitmap circle(Bitmap src, String title) {
        final int SIZE = 256;
        Bitmap out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (src != null) {
            float r = SIZE / 2f;
            // The filled circle is drawn first so that SRC_IN keeps the photo only where the
            // circle's pixels are.
            cv.drawCircle(r, r, r, p);
            p.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
            int s = Math.min(src.getWidth(), src.getHeight());
            // Centre-crops to a square, e.g. a 400×300 source gives s=300 and source rect
            // (50,0,350,300), which is then scaled into 256×256.
            Rect from = new Rect((src.getWidth() - s) / 2, (src.getHeight() - s) / 2,
                    (src.getWidth() + s) / 2, (src.getHeight() + s) / 2);
            cv.drawBitmap(src, from, new Rect(0, 0, SIZE, SIZE), p);
            return out;
        }

        // инициалы на золотом градиенте
        android.graphics.LinearGradient lg = new android.graphics.LinearGradient(
                0, 0, SIZE, SIZE,
                new int[]{ Color.parseColor("#e8c778"), Color.parseColor("#c4a147"), Color.parseColor("#b8860b") },
                null, android.graphics.Shader.TileMode.CLAMP);
        // The gradient runs diagonally from corner to corner; null positions spread the three
        // colours evenly.
        p.setShader(lg);
        float r = SIZE / 2f;
        cv.drawCircle(r, r, r, p);

        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.parseColor("#0a0e1a"));
        tp.setTextSize(SIZE * 0.4f);
        tp.setFakeBoldText(true);
        tp.setTextAlign(Paint.Align.CENTER);
        String ini = initials(title);
        android.graphics.Paint.FontMetrics fm = tp.getFontMetrics();
        // ascent is negative, so subtracting half of ascent+descent puts the glyphs' vertical
        // middle on the circle's centre.
        cv.drawText(ini, r, r - (fm.ascent + fm.descent) / 2f, tp);
        return out;
    }

    static String initials(String name) {
        if (name == null) return "?";
        // Takes the first code point of at most two whitespace-separated words, e.g. "anna maria
        // lee" gives "AM". A blank name splits into one empty word and yields "?".
        String[] words = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // appendCodePoint keeps a surrogate pair, such as an emoji, whole instead of cutting
            // it in half.
            if (!w.isEmpty() && sb.length() < 2) sb.appendCodePoint(w.codePointAt(0));
        }
        return sb.length() == 0 ? "?" : sb.toString().toUpperCase();
    }

    /**
     * Treats an empty string the same as a missing value, so empty payload fields get the default.
     */
    static String nz(String s, String def) { return (s == null || s.isEmpty()) ? def : s; }

    static long parseLong(String s, long def) {
        // A null string makes parseLong throw, so null and malformed values both return def.
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    static String enc(String s) {
        // null encodes as an empty string, so optional fields never print the text "null" into the
        // form.
        try { return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }
}
