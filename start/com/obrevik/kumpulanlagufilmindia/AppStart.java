package com.obrevik.kumpulanlagufilmindia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import shoutcast.ShoutcastServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=AppStart [-Dscreen=X]`.
 * It starts the launcher, prints its list, and with -Dscreen taps that screen's entry and prints
 * the screen once its playlist has loaded. The stand-in SHOUTcast server runs on port 8000, where
 * the screens' stream entries point.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShoutcastServer server = startServer();
        try {
            ServiceHost.install();
            Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("== " + launcher.getTitle());
            printRows(list);
            String screen = System.getProperty("screen", "");
            if (screen.length() > 0) {
                Activity activity = open(launcher, list, screen).get();
                System.out.println("== " + activity.getTitle());
                printRows((RecyclerView) activity.findViewById(R.id.recycler));
                System.out.println("-- " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                        + " / " + text(activity, R.id.time_total));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the stand-in server on port 8000, waiting a while for another run to free the port.
     */
    static ShoutcastServer startServer() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                ShoutcastServer server = new ShoutcastServer(8000);
                server.start();
                return server;
            } catch (java.net.BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * Taps the screen's entry in the launcher's list and starts the activity it asks for.
     */
    static ActivityController<? extends Activity> open(Activity000 launcher, ListView list, String screen) {
        String[] screens = launcher.getResources().getStringArray(R.array.audio_screens);
        int index = Arrays.asList(screens).indexOf(launcher.getPackageName() + "." + screen);
        if (index < 0) {
            throw new IllegalArgumentException("no screen " + screen);
        }
        list.performItemClick(list.getChildAt(index), index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app's services and tasks finish, then draws a frame.
     */
    static void settle() {
        ServiceHost.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ServiceHost.pump();
    }

    private static void printRows(ViewGroup rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("   " + allText(rows.getChildAt(i)));
        }
    }

    private static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = allText(((ViewGroup) view).getChildAt(i));
                if (part.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
