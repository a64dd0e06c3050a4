/*
 * The start: the app is hosted by Robolectric here, so this runs its launcher activity,
 * SplashActivity, against the stand-in servers, and prints what the splash shows and which
 * activity it starts next. Run it with the README's start command.
 */
package com.rendavia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.rendavia.mytv.R;
import com.rendavia.mytv.SQLUtils;
import com.rendavia.mytv.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SplashActivity splash = runSplash(true);
        System.out.println("channel categories stored: " + new SQLUtils(splash).getCategorys());
        System.out.println("splash starts " + shadowOf(splash).getNextStartedActivity().getComponent().getClassName()
                + " and finishes: " + splash.isFinishing());
    }

    /** Runs SplashActivity as the launcher does, until it has started the next activity and finished. */
    public static SplashActivity runSplash(boolean print) throws Exception {
        StandInServers.start();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TextView info = splash.findViewById(R.id.tv_loadinginfo);
        String shown = "";
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (print && !shown.equals(info.getText().toString())) {
                shown = info.getText().toString();
                System.out.println("splash shows \"" + shown + "\"");
            }
            if (splash.isFinishing()) {
                break;
            }
        }
        return splash;
    }
}
