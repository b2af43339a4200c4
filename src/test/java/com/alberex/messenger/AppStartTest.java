/*
 * Starts the app from its manifest launcher intent under Robolectric. It then checks the
 * MainActivity it gets: the address the web view loaded, the user-agent suffix, every bridge
 * plugin the app needs and both call notification channels.
 */
package com.alberex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The app's start: Android's launcher intent brings up MainActivity and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheBridgeOnTheServer() throws Exception {
        TestSupport.reset();
        Context app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the package's launcher entry instead of naming MainActivity,
        // so the manifest's launcher declaration is tested too.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = TestSupport.launch(launch);

        WebView web = activity.getBridge().getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        String agent = web.getSettings().getUserAgentString();
        System.out.println("Started " + launch.getComponent().getClassName() + " → " + url + "\nUser-Agent: " + agent);
        assertEquals("https://web.chatapp.example", url);
        // Only the suffix is fixed; the rest of the agent string comes from the WebView.
        assertTrue(agent.endsWith(" SphereMessengerAndroid/direct"));
        for (String plugin : new String[] { "SphereAudio", "SphereUpdater", "SpherePip", "SphereContacts",
                "SpherePlayBilling", "SpherePermissions", "SphereNetwork" }) {
            // The plugin name is the assertion message, so a failure names the missing plugin.
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
            System.out.println("Plugin: " + plugin);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Both channels must exist right after start, before any push arrives.
        assertNotNull(nm.getNotificationChannel(IncomingCallNotifier.CH_CALLS));
        assertNotNull(nm.getNotificationChannel(IncomingCallNotifier.CH_MISSED));
    }
}
