/*
 * Robolectric tests for SavedTripsActivity. Trips and readings are written through TripData before
 * the activity opens, and AsyncTask loads run inline unless a test captures them. The first test
 * checks row order and formatting, the tap through to SummaryScreenActivity, and the empty state
 * after the trips are deleted and the screen comes back. The second test destroys the activity
 * while its load is still pending.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.lanbevel.RbDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SavedTripsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Loads run synchronously so the list is filled by the time setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void listsTripsNewestFirstAndOpensSummary() {
        // Timestamps use the yyyy_MM_dd_HH_mm_ss form. The March trip is inserted second but must
        // appear first, so rows are ordered newest first rather than by insertion.
        TripData.trip(ctx, "Old Road", "Hill", "2024_01_05_08_00_00", 1f);
        String newest = TripData.trip(ctx, "Main St", "Harbour", "2024_03_10_17_45_12", 12.345f);
        // Two readings on the newest trip give "Potholes: 2". The empty string stands for a
        // reading with no image.
        TripData.reading(ctx, newest, "pothole_1", 12.55, "", "10-03-2024 17:46:00");
        TripData.reading(ctx, newest, "pothole_3", 12.56, "", "10-03-2024 17:47:00");
        ActivityController<SavedTripsActivity> controller = Robolectric.buildActivity(SavedTripsActivity.class).setup();
        SavedTripsActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.rv_trips);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("From: Main St", text(first, R.id.tv_trip_from));
        assertEquals("To: Harbour", text(first, R.id.tv_trip_to));
        // "2024_03_10_17_45_12" is shown as day/month/year and hour:minute, with the seconds
        // dropped.
        assertEquals("10/03/2024 17:45", text(first, R.id.tv_trip_date));
        // 12.345f is shown with two decimals, giving 12.35.
        assertEquals("Distance: 12.35", text(first, R.id.tv_trip_distance));
        assertEquals("Potholes: 2", text(first, R.id.tv_trip_potholes));
        assertEquals("From: Old Road", text(list.getChildAt(1), R.id.tv_trip_from));

        first.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummaryScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(newest, next.getStringExtra("tripID"));

        // Back from the summary after the trips were deleted: the reload shows the empty state
        RbDatabaseHelper db = new RbDatabaseHelper(ctx);
        // Both trips are deleted straight through the database helper while the summary screen is
        // notionally on top.
        for (Object trip : db.getTripMasters()) {
            // No image path on either trip (the old one has no readings): not a premium report
            assertEquals(0, (int) ReflectionHelpers.getField(trip, "isPremiumReport"));
            db.deleteTripMaster(((model.Trip) trip).getId());
        }
        // This replays the lifecycle of returning from another activity. The reload it triggers
        // finds no trips, so the empty view replaces the list.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void destroyedWhileLoadingLeavesNoDialog() {
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        // The load is only collected, so the activity stays in its loading state with its dialog
        // showing.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<SavedTripsActivity> controller = Robolectric.buildActivity(SavedTripsActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Destroying the activity mid-load must dismiss the loading dialog.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        // Finishing the load after destroy, then running its posted result, must not throw on the
        // dead activity.
        loads.get(0).run();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads a row child's text by view id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
