package com.alberex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's own jobs, its PiP and permission plugins and the bridge's chrome client, on the app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static Intent view(String url) {
        // An ACTION_VIEW intent, the form in which a tapped link reaches the app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static boolean opened(String url) {
        // The URL is JSON-quoted, as the injected call passes it, so quotes and escapes must match
        // exactly.
        return TestWebViewShadow.scripts.stream().anyMatch(s -> s.contains("window.__sphereOpenUrl(" + JSONObject.quote(url) + ")"));
    }

    @Test
    public void deepLinksOfTheDomainReachTheWebApp() {
        // Links on the app's domain are forwarded both at launch and through onNewIntent; other
        // hosts are not.
        MainActivity app = TestSupport.launch(view("https://web.chatapp.example/chat/42"));
        assertTrue(opened("https://web.chatapp.example/chat/42"));
        app.onNewIntent(view("https://web.chatapp.example/chat/7"));
        assertTrue(opened("https://web.chatapp.example/chat/7"));
        app.onNewIntent(view("https://other.example/chat/7"));
        assertFalse(opened("https://other.example/chat/7"));
    }

    /** Presses OK on the dialog that shows this message. */
    private static void confirm(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The dialog is found by its exact message text. A missing dialog throws, so the test
            // fails when the app saves without asking.
            if (d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return;
            }
        }
        throw new AssertionError("no dialog shows " + message);
    }

    @Test
    public void proxyLinkIsSavedOnceTheUserConfirms() {
        // The link carries host, port, user and password in its query.
        String link = "sphere://proxy?host=p.example&port=8443&user=ana&pass=s3cret";
        MainActivity app = TestSupport.launch(view(link));
        // The confirmation dialog shows the raw link as its message.
        confirm(link);
        // Work posted after confirming runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The proxy is stored under "manual" in the "sphere_net" preferences, and the network
        // state reports its host.
        assertTrue(app.getSharedPreferences("sphere_net", 0).getString("manual", "").contains("p.example"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.proxy_saved)));
        assertEquals("p.example", SphereNetwork.state().optJSONObject("proxy").optString("host"));

        // manual is cleared so the next step can show that a host with a space is rejected even
        // after confirming.
        SphereNetwork.manual = null;
        app.onNewIntent(view("sphere://proxy?host=bad%20host"));
        confirm("sphere://proxy?host=bad%20host");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SphereNetwork.manual);
    }

    @Test
    public void pipFollowsTheCallState() throws Exception {
        MainActivity app = TestSupport.start();
        // enter fails before any call state is set. After an active video call state it succeeds
        // and the activity is in picture-in-picture.
        assertEquals(false, TestSupport.invoke(app, "SpherePip", "enter", new JSObject()).result.getBool("ok"));
        JSObject call = new JSObject().put("active", true).put("video", true);
        assertEquals(true, TestSupport.invoke(app, "SpherePip", "setCallState", call).result.getBool("ok"));
        assertEquals(true, TestSupport.invoke(app, "SpherePip", "enter", new JSObject()).result.getBool("ok"));
        assertTrue(app.isInPictureInPictureMode());

        // The pipChanged event reports the web view's width and height and its top and bottom
        // margins.
        TestSupport.Call changes = TestSupport.invoke(app, "SpherePip", "addListener", new JSObject().put("eventName", "pipChanged"));
        app.onPictureInPictureModeChanged(true, new Configuration());
        WebView web = app.getBridge().getWebView();
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        assertEquals(true, changes.result.getBool("inPip"));
        assertEquals(web.getWidth(), changes.result.getInt("width"));
        assertEquals(web.getHeight(), changes.result.getInt("height"));
        assertEquals(margins.topMargin, changes.result.getInt("marginTop"));
        assertEquals(margins.bottomMargin, changes.result.getInt("marginBottom"));
    }

    @Test
    public void permissionsForACallAskForWhatTheCallNeeds() throws Exception {
        MainActivity app = TestSupport.start();
        // Before any request, microphone reads "prompt" and nothing has been asked of the system.
        JSObject states = TestSupport.invoke(app, "SpherePermissions", "checkAll", new JSObject()).result;
        assertEquals("prompt", states.getString("microphone"));
        assertNull(shadowOf(app).getLastRequestedPermission());

        // A voice call asks only for RECORD_AUDIO. After the grant the call resolves with
        // microphone "granted" and camera still "prompt".
        TestSupport.Call voice = TestSupport.invoke(app, "SpherePermissions", "requestForCall", new JSObject().put("video", false));
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("granted", voice.result.getString("microphone"));
        assertEquals("prompt", voice.result.getString("camera"));

        // A video call asks for both; HashSets make the order irrelevant.
        TestSupport.invoke(app, "SpherePermissions", "requestForCall", new JSObject().put("video", true));
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)),
            new HashSet<>(Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions)));
    }

    @Test
    public void fullScreenPermissionIsOfferedOnceIn72Hours() {
        MainActivity app = TestSupport.start();
        // The first start shows the full-screen-intent dialog; a second start right after shows
        // none.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fsi_title), shadowOf(dialog).getTitle().toString());
        ShadowAlertDialog.reset();
        TestSupport.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadsGoToTheDownloadPageOrTheDownloadManager() {
        MainActivity app = TestSupport.start();
        DownloadListener downloads = shadowOf(app.getBridge().getWebView()).getDownloadListener();
        // An APK MIME type opens the app's download page instead of downloading. Any other file
        // goes to DownloadManager, named from Content-Disposition.
        downloads.onDownloadStart("https://cdn.example/app.apk", "ua", null, "application/vnd.android.package-archive", 1);
        assertEquals("https://www.chatapp.example/android-apk", shadowOf(app).getNextStartedActivity().getDataString());

        downloads.onDownloadStart("https://cdn.example/f?id=1", "ua", "attachment; filename=\"acta.pdf\"", "application/pdf", 1);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("acta.pdf", shadowOf(shadowOf(dm).getRequest(0)).getDestination().getLastPathSegment());
    }

    @Test
    public void backAsksTheWebAppFirst() {
        MainActivity app = TestSupport.start();
        // Back first asks the page through __sphereBack: "handled" keeps the app in front, and
        // "background" moves the task back.
        app.getOnBackPressedDispatcher().onBackPressed();
        TestWebViewShadow.answer("__sphereBack", "\"handled\"");
        assertFalse(shadowOf(app).isTaskMovedToBack());
        app.getOnBackPressedDispatcher().onBackPressed();
        TestWebViewShadow.answer("__sphereBack", "\"background\"");
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }

    @Test
    public void pageColourPaintsTheBackgroundAndTheBars() {
        MainActivity app = TestSupport.start();
        // The page's rgb() colour becomes the content background. A light page gets
        // light-appearance status bars; a dark one does not get light navigation bars.
        TestWebViewShadow.answer("backgroundColor", "\"rgb(250, 248, 240)\"");
        assertEquals(Color.rgb(250, 248, 240), ((ColorDrawable) app.findViewById(android.R.id.content).getBackground()).getColor());
        assertTrue(WindowCompat.getInsetsController(app.getWindow(), app.getWindow().getDecorView()).isAppearanceLightStatusBars());
        TestWebViewShadow.answer("backgroundColor", "\"rgb(10, 14, 26)\"");
        assertEquals(Color.rgb(10, 14, 26), ((ColorDrawable) app.findViewById(android.R.id.content).getBackground()).getColor());
        assertFalse(WindowCompat.getInsetsController(app.getWindow(), app.getWindow().getDecorView()).isAppearanceLightNavigationBars());
    }

    @Test
    public void pageGetsMicrophoneAndCameraOnceTheSystemGrantsThem() throws Exception {
        MainActivity app = TestSupport.start();
        boolean[] granted = { false };
        // A page request for audio and video capture; grant only records that it was called.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://web.chatapp.example"); }
            public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE }; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() {}
        };
        shadowOf(app.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every Android permission asked for must be declared in the manifest.
        assertTrue(Arrays.asList(declared).containsAll(Arrays.asList(asked.requestedPermissions)));
        shadowOf(app.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // Once the system grants, the page's request is granted as well.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertTrue(granted[0]);
    }

    @Test
    public void photoInputOpensTheCameraWithAFileOfTheAppsProvider() {
        MainActivity app = TestSupport.start();
        // The camera permission and a resolvable capture activity are both set up so that the
        // capture path can be taken.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        WebChromeClient.FileChooserParams photo = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebView web = app.getBridge().getWebView();
        // An image chooser with capture enabled starts ACTION_IMAGE_CAPTURE directly, and its
        // output URI comes from the app's own FileProvider authority.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {}, photo);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://com.alberex.messenger.direct.fileprovider/"));
    }
}
