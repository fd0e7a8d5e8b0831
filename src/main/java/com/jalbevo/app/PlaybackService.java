/*
 * Keeps a foreground notification and a MediaSession in step with the state the page reports. Each
 * start intent built by makeIntent carries state, name and category; onStartCommand copies the
 * non-null extras into fields, rebuilds the notification through startForeground and then pushes
 * the same fields into the session. User input comes back two ways: notification buttons go
 * through RemoteReceiver, system transport controls hit the session callback, and both end as an
 * ACTION_REMOTE broadcast with "toggle" or "stop". The service never changes its own state from
 * those actions; it waits for the page to report the result.
 */
package com.jalbevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service anchored by a playback notification (title + status line)
 * with play/pause and stop actions, and exposes a MediaSession for the
 * system's transport controls.
 * Title/subtitle/state mirror whatever the WebView is playing via intents.
 */
public class PlaybackService extends Service {

    /**
     * Shared with MainActivity and RemoteReceiver; the "action" extra carries "toggle" or "stop".
     */
    public static final String ACTION_REMOTE = "com.jalbevo.app.REMOTE";
    public static final String STATE_PLAYING = "playing";
    public static final String STATE_PAUSED = "paused";

    private static final String EXTRA_STATE = "state";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_CAT = "cat";
    private static final int NOTIF_ID = 101;
    private static final String CHANNEL_ID = "playback";

    private MediaSession session;
    /**
     * With START_STICKY the system may restart the service with a null intent, so these defaults
     * then give a paused notification titled with the app name and no category.
     */
    private String state = STATE_PAUSED;
    private String name = "";
    private String cat = "";

    /**
     * Null name or category become "", so an intent from here always overwrites earlier values;
     * passing "" clears them instead of keeping them.
     */
    public static Intent makeIntent(Context ctx, String state, String name, String cat) {
        Intent i = new Intent(ctx, PlaybackService.class);
        i.putExtra(EXTRA_STATE, state);
        i.putExtra(EXTRA_NAME, name == null ? "" : name);
        i.putExtra(EXTRA_CAT, cat == null ? "" : cat);
        return i;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        try {
            // If creating the session throws, session stays null; build and updateSession check
            // that and carry on with the notification alone.
            session = new MediaSession(this, "JalbeVo");
            session.setCallback(new MediaSession.Callback() {
                // Play and pause both send "toggle", so the page decides the direction from its
                // own state.
                @Override public void onPlay() { remote("toggle"); }
                @Override public void onPause() { remote("toggle"); }
                @Override public void onStop() { remote("stop"); }
            });
            session.setActive(true);
        } catch (Throwable ignored) {
            session = null;
        }
    }

    private void remote(String action) {
        // setPackage limits delivery to receivers in this app's package.
        Intent r = new Intent(ACTION_REMOTE).setPackage(getPackageName());
        r.putExtra("action", action);
        sendBroadcast(r);
    }

    private void createChannel() {
        // Channels exist only from API 26; creating one again with the same ID on every onCreate
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.channel_desc));
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Extras are not part of PendingIntent identity, so the request code keeps buttons apart:
     * without it, "toggle" and "stop" would match and FLAG_UPDATE_CURRENT would make both buttons
     * send whichever extra was set last.
     */
    private PendingIntent action(String act, int req) {
        Intent i = new Intent(this, RemoteReceiver.class);
        i.setAction(RemoteReceiver.ACTION);
        i.putExtra("action", act);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23 and is required on newer releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(this, req, i, flags);
    }

    private Notification build() {
        boolean playing = STATE_PLAYING.equals(state);
        // Example: name "" and cat "Quran" give the app name as title and "<playing text> · Quran"
        // as the line; an empty cat leaves just the status text.
        String title = name.isEmpty() ? getString(R.string.app_name) : name;
        String status = getString(playing ? R.string.notif_playing : R.string.notif_paused);
        String line = cat.isEmpty() ? status : status + " \u00B7 " + cat;

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }

        b.setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(title)
                .setContentText(line)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // play/pause then stop — order matches compact indices 0,1 below
        if (playing) {
            // The label follows the reported state, but both variants send "toggle"; exactly two
            // actions are always added.
            b.addAction(new Notification.Action.Builder(R.drawable.ic_stat_radio,
                    getString(R.string.action_pause), action("toggle", 1)).build());
        } else {
            b.addAction(new Notification.Action.Builder(R.drawable.ic_stat_radio,
                    getString(R.string.action_play), action("toggle", 2)).build());
        }
        b.addAction(new Notification.Action.Builder(R.drawable.ic_stat_radio,
                getString(R.string.action_stop), action("stop", 3)).build());

        Notification.MediaStyle style = new Notification.MediaStyle();
        if (session != null) {
            style.setMediaSession(session.getSessionToken());
        }
        // Indices follow addAction order: 0 is play/pause, 1 is stop, so adding or reordering
        // actions means changing these.
        style.setShowActionsInCompactView(0, 1);
        b.setStyle(style);
        // Shows the title and controls on the lock screen.
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        return b.build();
    }

    private void updateSession() {
        if (session == null) return;
        try {
            // Title may be "" when no name was sent; artist is always the app name and album holds
            // the category.
            MediaMetadata meta = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, name)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.app_name))
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, cat)
                    .build();
            session.setMetadata(meta);
            // Any state string other than "playing" is reported as paused.
            int st = STATE_PLAYING.equals(state) ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(st, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build());
            session.setActive(true);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String st = intent.getStringExtra(EXTRA_STATE);
            if (st != null) state = st;
            String nm = intent.getStringExtra(EXTRA_NAME);
            if (nm != null) name = nm;
            String ct = intent.getStringExtra(EXTRA_CAT);
            if (ct != null) cat = ct;
        }
        try {
            // Reusing NOTIF_ID makes each call replace the same notification instead of adding
            // another.
            startForeground(NOTIF_ID, build());
        } catch (Throwable ignored) {
            // Foreground start may be refused; degrade silently rather than crash.
        }
        // Runs even when startForeground threw, so the session still mirrors the state.
        updateSession();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (session != null) {
            // Deactivated before release; nulling the field stops any later call from touching the
            // released session.
            try { session.setActive(false); session.release(); } catch (Throwable ignored) {}
            session = null;
        }
        super.onDestroy();
    }
}
