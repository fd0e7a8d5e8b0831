/*
 * Runs MainActivity through setup under Robolectric and prints, without asserting anything, the
 * URL its WebView last loaded and the object exposed to the page as AndroidRadio.
 */
package com.jalbevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: MainActivity under Robolectric (create, start, resume), and prints what it opened. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is taken as the first child of the content frame, so this cast fails if the
        // activity's root view is anything else.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("AndroidRadio bridge: " + shadowOf(web).getJavascriptInterface("AndroidRadio"));
    }
}
