/*
 * Starts a StandInDongle on loopback and brings MainActivity up through MainActivityTest's start
 * and searchAndConnect steps. It then walks the window's view tree and prints each visible text
 * and image in tree order. The activity is destroyed before the dongle is stopped.
 */
package com.teltetix.quattropod;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.standin.StandInDongle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on its host: MainActivity with a stand-in dongle running; prints what the screen
 * then shows. Outside the suite: mvn -B -ntp test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        StandInDongle dongle = new StandInDongle("QuattroPod-StandIn");
        dongle.start();
        // Passing true grants the overlay permission, the case in which MainActivityTest connects
        // without first answering a permission dialog; the helper also binds ScreenCastService.
        ActivityController<MainActivity> controller = MainActivityTest.start(true);
        // Idles the main looper through the search window and waits up to 5 s for CONNECTED, so
        // what gets printed is the connected screen.
        MainActivityTest.searchAndConnect();
        System.out.println("--- MainActivity shows:");
        show(controller.get().getWindow().getDecorView());
        controller.destroy();
        dongle.stop();
    }

    /**
     * Walks depth-first in child order. An invisible view returns before the ViewGroup step, so
     * nothing under a GONE or INVISIBLE parent is printed, even children that are visible
     * themselves.
     */
    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews print nothing, and a TextView is never also checked as an image.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Prints the drawable's resource entry name in brackets, e.g.
            // [main_mirror_button_idle], from the resource id Robolectric recorded when the
            // drawable was loaded.
            System.out.println("[" + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
