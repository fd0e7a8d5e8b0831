/*
 * Turns a notification button's broadcast into an ACTION_REMOTE broadcast, copying the "action"
 * extra unchanged, so notification taps reach MainActivity's receiver the same way as MediaSession
 * controls.
 */
package com.jalbevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards taps on the playback notification's buttons into the WebView. */
public class RemoteReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.jalbevo.app.NOTIF";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getStringExtra("action");
        Intent r = new Intent(PlaybackService.ACTION_REMOTE).setPackage(ctx.getPackageName());
        r.putExtra("action", action);
        ctx.sendBroadcast(r);
    }
}
