/*
 * Launches MainActivity under Robolectric and prints what its main screen shows, run from a plain
 * main method. main hands the nested MainScreen class to JUnit, prints any failure traces and uses
 * the result as the process exit code. MainScreen builds the activity from a launcher intent,
 * idles the main looper, prints the app name as a header and then walks the view tree under
 * drawer_layout.
 */
package com.lanrino.rb.pothole.guard;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: launches MainActivity under Robolectric as the launcher does, with the host's
 * stand-ins registered, and prints what the main screen shows.
 */
public class StartApp {
    /**
     * JUnitCore runs MainScreen through its RobolectricTestRunner, which supplies the Android
     * environment a bare main method lacks.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(MainScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the run succeeded, so a launch failure shows up as status
        // 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class MainScreen {
        @Test
        public void show() {
            Host.register();
            // ACTION_MAIN with CATEGORY_LAUNCHER and an explicit package and class, as the
            // launcher sends it.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.lanrino.rb.pothole.guard", MainActivity.class.getName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Lets work posted during setup run, so the printed texts are the ones the screen
            // settles on.
            ShadowLooper.idleMainLooper();
            System.out.println("== " + activity.getString(R.string.app_name) + ": main screen ==");
            print(activity.findViewById(R.id.drawer_layout), "");
        }

        // Prints each shown text, indented by the depth of its view
        private static void print(View view, String indent) {
            // A hidden view cuts off its whole subtree, so nothing inside it is printed. The
            // navigation drawer is skipped even when visible.
            if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.navigation_view) {
                return;
            }
            // Texts of length zero are skipped, so empty labels add no blank lines.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    // Each level adds two spaces of indent.
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
