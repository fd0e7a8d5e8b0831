/*
 * Checks each job of the app from MainActivity: the WebView and its page, the AndroidRadio bridge,
 * the playback notification and media session, remote commands from notification buttons and
 * system controls, back navigation, and teardown. Bridge calls make the activity start
 * PlaybackService with an intent. Robolectric only records that start, so pageReports takes the
 * recorded intent and replays it into one hand-built service. That service's session binder is
 * wrapped so each call it sends to the system lands in sessionCalls. scriptSent idles the main
 * looper before reading the last script, so queued work has run first.
 */
package com.jalbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the app, driven from MainActivity as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact script the page must receive for a toggle. The && guard means nothing runs when
     * the page has no RadioRemote.
     */
    private static final String TOGGLE = "window.RadioRemote&&window.RadioRemote.toggle()";
    private static final String STOP = "window.RadioRemote&&window.RadioRemote.stop()";

    /**
     * Kept so a test can destroy the activity and check teardown.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /** What the page calls: the object the WebView exposes as AndroidRadio. */
    private MainActivity.Bridge page;
    /**
     * Built on the first serviceRuns call and then reused, so repeated reports in one test reach
     * the same service and session.
     */
    private PlaybackService service;
    private MediaSession session;
    /** The last arguments of each call that the session made to the system. */
    private final Map<String, Object[]> sessionCalls = new HashMap<>();

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A null passes this cast, so startOpensThePageWithItsBridge checks separately that the
        // bridge is present.
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidRadio");
    }

    /** Runs the service with the given intent, as the system does. */
    private Notification serviceRuns(Intent intent) throws Exception {
        if (service == null) {
            service = Robolectric.buildService(PlaybackService.class).create().get();
            session = ReflectionHelpers.getField(service, "session");
            Object binder = ReflectionHelpers.getField(session, "mBinder");
            Class<?> iSession = Class.forName("android.media.session.ISession");
            // The binder is swapped for an ISession proxy that records each method name with its
            // arguments and then forwards the call to the real binder, so the session keeps
            // working. Only the last arguments per method are kept, because put replaces earlier
            // entries.
            ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(
                    iSession.getClassLoader(), new Class<?>[]{iSession}, (proxy, method, args) -> {
                        sessionCalls.put(method.getName(), args);
                        return method.invoke(binder, args);
                    }));
        }
        service.onStartCommand(intent, 0, 1);
        // Returns the notification from the latest startForeground call, or null if the service
        // never went foreground.
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Runs the service with the intent that the activity last started. */
    private Notification pageReports() throws Exception {
        // getNextStartedService removes the intent from Robolectric's queue, so each call consumes
        // one start. Calling it more often than the activity started the service passes null to
        // serviceRuns.
        return serviceRuns(shadowOf(activity).getNextStartedService());
    }

    private static void assertShows(Notification n, String title, String text, String... buttons) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // The counts must match exactly, so an extra button fails the test too.
        assertEquals(buttons.length, n.actions.length);
        for (int i = 0; i < buttons.length; i++) assertEquals(buttons[i], n.actions[i].title.toString());
    }

    private String scriptSent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private void remote(String action) {
        // Setting the package makes the broadcast explicit to this app. The action extra names the
        // command.
        activity.sendBroadcast(new Intent(PlaybackService.ACTION_REMOTE)
                .setPackage(activity.getPackageName()).putExtra("action", action));
    }

    @Test
    public void startOpensThePageWithItsBridge() throws Exception {
        assertEquals(0xFF0A1512, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF0A1512, activity.getWindow().getNavigationBarColor());
        assertEquals(0xFF0A1512, shadowOf(web).getBackgroundColor());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(page);
        // open throws if index.html is not packaged, which fails the test.
        activity.getAssets().open("index.html").close();
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void playingShowsTheStationInOneNotificationAndTheSession() throws Exception {
        page.onPlaying("Radio One", "News");
        page.onPlaying("Quran Radio", "Quran");
        // Two reports mean two starts. This call consumes the Radio One intent and the next one
        // consumes Quran Radio, so the notification must show only the latest station.
        pageReports();
        Notification n = pageReports();
        // The state and the second argument are joined with a middle dot: Playing and Quran give
        // "Playing · Quran".
        assertShows(n, "Quran Radio", "Playing \u00B7 Quran", "Pause", "Stop");
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("playback", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(session.getSessionToken(), n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // Both reports must update a single notification rather than add a second one.
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        // The metadata is read from what the session actually sent through the proxied binder.
        MediaMetadata meta = (MediaMetadata) sessionCalls.get("setMetadata")[0];
        assertEquals("Quran Radio", meta.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("JalbeVo", meta.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Quran", meta.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(PlaybackState.STATE_PLAYING,
                ((PlaybackState) sessionCalls.get("setPlaybackState")[0]).getState());

        // A null name falls back to the app name, and an empty second argument drops the dot and
        // suffix, leaving just "Playing".
        page.onPlaying(null, "");
        assertShows(pageReports(), "JalbeVo", "Playing", "Pause", "Stop");
    }

    @Test
    public void pausedShowsPlayAndCanBeDismissed() throws Exception {
        page.onPaused("Quran Radio", "Quran");
        Notification n = pageReports();
        assertShows(n, "Quran Radio", "Paused \u00B7 Quran", "Play", "Stop");
        // A paused notification is not ongoing, so it can be swiped away.
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(PlaybackState.STATE_PAUSED,
                ((PlaybackState) sessionCalls.get("setPlaybackState")[0]).getState());
    }

    @Test
    public void stoppedRemovesTheNotificationAndReleasesTheSession() throws Exception {
        page.onPlaying("Quran Radio", "Quran");
        pageReports();
        page.onStopped();
        assertEquals(PlaybackService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so onDestroy is called by hand to check
        // cleanup.
        service.onDestroy();
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        assertTrue(sessionCalls.containsKey("destroySession"));
    }

    @Test
    public void notificationButtonsRunThePageRemote() throws Exception {
        page.onPlaying("Quran Radio", "Quran");
        Notification n = pageReports();
        // Button 0 is the toggle and button 1 is stop. Each PendingIntent send must reach the page
        // as a script.
        n.actions[0].actionIntent.send();
        assertEquals(TOGGLE, scriptSent());
        n.actions[1].actionIntent.send();
        assertEquals(STOP, scriptSent());
        page.onPaused("Quran Radio", "Quran");
        pageReports().actions[0].actionIntent.send();
        assertEquals(TOGGLE, scriptSent());
    }

    @Test
    public void systemTransportControlsRunThePageRemote() throws Exception {
        page.onPlaying("Quran Radio", "Quran");
        pageReports();
        // The session's callback stub is invoked directly with a caller package, pid and uid,
        // acting as the system calling in.
        Object stub = ReflectionHelpers.getField(session, "mCbStub");
        // Pause and play both map to the toggle script and stop maps to the stop script. Each
        // script is read right after its own call.
        for (String[] call : new String[][]{{"onPause", TOGGLE}, {"onStop", STOP}, {"onPlay", TOGGLE}}) {
            stub.getClass().getMethod(call[0], String.class, int.class, int.class)
                    .invoke(stub, "com.android.systemui", 0, 1000);
            assertEquals(call[1], scriptSent());
        }
    }

    @Test
    public void backStepsThroughThePageThenCloses() {
        // Two history entries let back move from the #playing entry to the page root before it
        // finishes the activity.
        shadowOf(web).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/index.html#playing");
        activity.onBackPressed();
        assertEquals("file:///android_asset/index.html", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartWithNoIntentShowsPausedAppName() throws Exception {
        // With no intent there is no station data, so the service shows the app name, paused, with
        // a Play button.
        assertShows(serviceRuns(null), "JalbeVo", "Paused", "Play", "Stop");
    }

    @Test
    public void remoteRunsOnlyKnownActionsWhileTheActivityLives() {
        // A broadcast with no action extra, and then one with an unknown action, must both leave
        // the page without any script.
        activity.sendBroadcast(new Intent(PlaybackService.ACTION_REMOTE).setPackage(activity.getPackageName()));
        remote("play");
        assertNull(scriptSent());
        page.onPlaying("Quran Radio", "Quran");
        // Destroying the activity must destroy the WebView and stop the service.
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(PlaybackService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // After destroy, even a known action must evaluate nothing.
        remote("toggle");
        assertNull(scriptSent());
    }
}
