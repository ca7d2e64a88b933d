/*
 * Drives the app's main screen end to end for viewing by hand. launch builds and resumes
 * MainActivity under Robolectric, then pumps the main looper until the start-up check has produced
 * either the WebView or an alert dialog. start runs that launch against a local HTTPS server for
 * stubs/portal/site, then prints the visible view tree and any showing dialog to standard output.
 * MainActivityTest uses launch as its common entry point, so this waiting rule holds for every
 * test there.
 */
package com.example.tlwk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/**
 * The app's start: runs the real MainActivity under Robolectric while the portal stand-in serves
 * stubs/portal/site, lets the start-up version check finish and prints what the screen shows.
 * Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts MainActivity through its lifecycle and waits for the start-up version check. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Ten-second cap so a check that never ends cannot hang the run; past the deadline launch
        // returns whatever the screen shows.
        long deadline = System.currentTimeMillis() + 10_000;
        // The check is finished once either outcome is on screen: the WebView when loading goes
        // ahead, or a dialog such as the update prompt.
        while (activity.findViewById(R.id.webView) == null && ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < deadline) {
            // The short sleep gives work running off the main thread time to finish before idle
            // runs whatever it posted back to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs tasks posted during the last pass, such as the first page load, so callers see a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity;
        // The server closes right after launch, so only start-up work can reach the served files.
        try (PortalServer portal = new PortalServer(Paths.get("stubs/portal/site"))) {
            activity = launch().get();
        }
        System.out.println("== Screen of " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() > 0) line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) line += ": " + ((TextView) view).getText();
        if (view instanceof WebView) line += ": " + shadowOf((WebView) view).getLastLoadedUrl();
        System.out.println(line);
        // A WebView's own children are not walked; its line already shows the last loaded URL.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
