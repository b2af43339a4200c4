/*
 * Shows a full-screen ringing screen for one call, built in code from the intent extras that bind
 * reads. bind admits only the uuid that IncomingCallNotifier.ringingUuid names, and finishes at
 * once for any other. The admitted instance is stored in the static weak reference current, which
 * finishFor reads so the notifier can close the screen for a matching uuid. A main-thread handler
 * timer closes the screen at the call's expiry. Accept and Decline each report an event, dismiss
 * the notification and then close the screen. Every exit goes through finishAndRemoveTaskCompat,
 * which cancels the timer and clears current.
 */
package com.alberex.messenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The full-screen incoming-call screen. It shows over the lock screen, turns the
 * screen on and keeps it on while ringing.
 *
 * Only the call that {@link IncomingCallNotifier} currently reports as ringing may
 * show this screen; the notifier can close it through {@link #finishFor(String)}.
 * Accept starts the notifier's accept intent; Decline reports the decline straight
 * from here.
 */
public class IncomingCallActivity extends Activity {

    /** The activity currently on screen, so the notifier can finish it on dismiss. */
    private static WeakReference<IncomingCallActivity> current =
            new WeakReference<IncomingCallActivity>(null);

    /**
     * Bound to the main looper so the expiry timer runs on the UI thread; every pending callback
     * is cleared together with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on every bind, so after onNewIntent these describe the newest call rather than the one
     * that first opened the screen.
     */
    private String uuid;
    private String actionUrl;

    /**
     * The uuid check stops a dismiss meant for one call from closing a screen that now shows a
     * different call. The finish is posted to the UI thread so it runs there whichever thread
     * calls this.
     */
    static void finishFor(String uuid) {
        IncomingCallActivity activity = current.get();
        // A null uuid never matches anything, so finishFor(null) does nothing.
        if (activity == null || uuid == null || !uuid.equals(activity.uuid)) return;
        activity.runOnUiThread(activity::finishAndRemoveTaskCompat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // While ringing: keep the screen on.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that created
        // the activity.
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        uuid = intent.getStringExtra(IncomingCallNotifier.EXTRA_UUID);
        actionUrl = intent.getStringExtra(IncomingCallNotifier.EXTRA_ACTION_URL);
        // Only the call that is currently ringing may put its screen up.
        if (uuid == null || !uuid.equals(IncomingCallNotifier.ringingUuid)) {
            finishAndRemoveTaskCompat();
            return;
        }
        // Registered only after the ringing check passes, so finishFor never sees a screen that
        // was rejected.
        current = new WeakReference<IncomingCallActivity>(this);

        boolean video = intent.getBooleanExtra(IncomingCallNotifier.EXTRA_VIDEO, false);
        boolean group = intent.getBooleanExtra(IncomingCallNotifier.EXTRA_GROUP, false);
        String title = intent.getStringExtra(IncomingCallNotifier.EXTRA_TITLE);
        String caller = intent.getStringExtra(IncomingCallNotifier.EXTRA_CALLER);
        // When the extra is absent, expiry defaults to 45 seconds from now.
        long expires = intent.getLongExtra(IncomingCallNotifier.EXTRA_EXPIRES,
                System.currentTimeMillis() + 45000L);
        setContentView(buildUi(title, caller, video, group));

        // Close the screen when the call expires.
        handler.removeCallbacksAndMessages(null);
        // The delay is never below one second. If expires is already 5 s in the past, the delay is
        // 1000 ms; if it is 30 s ahead, the delay is about 30000 ms.
        handler.postDelayed(this::finishAndRemoveTaskCompat,
                Math.max(1000L, expires - System.currentTimeMillis()));

        IncomingCallNotifier.postEvent(actionUrl, "activity_shown", null);
    }

    /**
     * Builds a full-screen column: brand line, call kind, ringed avatar, name, and optional
     * caller. A weighted spacer then pushes the Decline and Accept buttons to the bottom.
     */
    private View buildUi(String title, String caller, boolean video, boolean group) {
        FrameLayout root = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Color.parseColor("#0a0e1a"), Color.parseColor("#141a33"), Color.parseColor("#1a2140") });
        // Vertical dark navy gradient background.
        root.setBackground(bg);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(24), dp(72), dp(24), dp(56));
        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView brand = text("Sphere Messenger", 14, "#c4a147", true);
        brand.setLetterSpacing(0.08f);
        column.addView(brand);

        // Picks one of four labels: group with video, group voice, one-to-one video, or one-to-one
        // voice.
        TextView kind = text(getString(
                group ? (video ? R.string.incoming_group_video : R.string.incoming_group_voice)
                      : (video ? R.string.incoming_video : R.string.incoming_voice)), 16, "#b9b3a6", false);
        kind.setPadding(0, dp(8), 0, 0);
        column.addView(kind);

        ImageView avatar = new ImageView(this);
        Bitmap big = IncomingCallNotifier.ringingAvatar;
        // With no ringing avatar, circle(null, title) supplies the image instead, so the avatar
        // view is never left empty.
        if (big == null) big = IncomingCallNotifier.circle(null, title);
        avatar.setImageBitmap(big);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(dp(2), Color.parseColor("#c4a147"));
        avatar.setBackground(ring); // gold ring
        avatar.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(136), dp(136));
        avatarLp.topMargin = dp(48);
        column.addView(avatar, avatarLp);

        TextView name = text(title != null ? title : "", 30, "#f2ede1", true);
        name.setPadding(0, dp(20), 0, 0);
        name.setMaxLines(2);
        column.addView(name);
        // In a group call the caller appears under the group title, unless the caller matches the
        // title.
        if (group && caller != null && !caller.equals(title)) {
            TextView who = text(caller, 16, "#b9b3a6", false);
            who.setPadding(0, dp(6), 0, 0);
            column.addView(who);
        }

        // Zero height with weight 1 makes this view take all leftover vertical space.
        column.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f)); // spacer

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);

        // Both cells get width 0 and weight 1, so they split the row equally, with Decline on the
        // left.
        buttons.addView(actionButton(R.drawable.ic_call_end, "#e5484d",
                getString(R.string.decline), v -> onDecline()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(actionButton(video ? R.drawable.ic_videocam : R.drawable.ic_call,
                "#3fbf6f", getString(R.string.accept), v -> onAccept()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        column.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Only the coloured circle receives the click listener and the content description; the label
     * below it is plain text.
     */
    private View actionButton(int icon, String color, String label, View.OnClickListener onClick) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView circle = new ImageView(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor(color));
        circle.setBackground(bg);
        circle.setImageResource(icon);
        circle.setColorFilter(Color.WHITE);
        circle.setPadding(dp(20), dp(20), dp(20), dp(20));
        circle.setContentDescription(label);
        circle.setOnClickListener(onClick);
        circle.setElevation(dp(6));
        cell.addView(circle, new LinearLayout.LayoutParams(dp(76), dp(76)));
        TextView text = text(label, 15, "#f2ede1", false);
        text.setPadding(0, dp(10), 0, 0);
        cell.addView(text);
        return cell;
    }

    private TextView text(String value, int sp, String color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(Color.parseColor(color));
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SERIF, android.graphics.Typeface.BOLD));
        return t;
    }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel. For example,
     * 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void onAccept() {
        IncomingCallNotifier.postEvent(actionUrl, "accept", "from=fullscreen");
        IncomingCallNotifier.dismiss(getApplicationContext(), uuid);
        // The accept intent starts before this screen finishes, so the call screen takes over from
        // the ringing screen.
        startActivity(IncomingCallNotifier.acceptIntent(this, uuid, actionUrl));
        finishAndRemoveTaskCompat();
    }

    private void onDecline() {
        IncomingCallNotifier.postEvent(actionUrl, "decline", "from=fullscreen");
        IncomingCallNotifier.dismiss(getApplicationContext(), uuid);
        // The callback is null because no pending broadcast needs finishing here, unlike in
        // CallActionReceiver.
        IncomingCallNotifier.declineAsync(actionUrl, null);
        finishAndRemoveTaskCompat();
    }

    @Override
    public void onBackPressed() {
        // Back closes the ringing screen.
        finishAndRemoveTaskCompat();
    }

    /**
     * current is cleared only if it still points at this instance, so a newer screen's
     * registration survives. finishAndRemoveTask also removes the task from recents, not just the
     * activity.
     */
    private void finishAndRemoveTaskCompat() {
        handler.removeCallbacksAndMessages(null);
        if (current.get() == this) current = new WeakReference<IncomingCallActivity>(null);
        finishAndRemoveTask();
    }
}
