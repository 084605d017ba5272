/*
 * Robolectric tests for ReportListActivity. Setup fills the media store with PDFs and a text file
 * for trip-7, plus a PDF in another trip's folder, then opens the list for trip-7 and waits out
 * its delay. The tests tick report checkboxes and check the running size total, the colour of the
 * email card and the chooser it starts. They also check the warning dialogs and the hand-off to
 * PDFViewerActivity. Another test runs the report load on a real worker thread to check that its
 * result reaches the shown list.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReportListActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private ReportListActivity activity;
    private Uri small, large;

    @Before
    public void setUp() throws Exception {
        Host.register();
        // AsyncTask work runs inline on the calling thread, so the report load finishes during
        // setup() without any extra idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String folder = "Documents/LanbeVel/PDF/trip-7/";
        // The last argument is the recorded size: 3L << 20 is 3,145,728 bytes, shown as "3.00 MB".
        // Together with the 26L << 20 file below, the total is 29.00 MB, over the 25 MB limit.
        small = TripData.media(ctx, folder, "1.pdf", TripData.pdf(), 3L << 20);
        // A non-PDF in the trip's folder must not be listed.
        TripData.media(ctx, folder, "notes.txt", new byte[10], 0);
        large = TripData.media(ctx, folder, "2.pdf", TripData.pdf(), 26L << 20);
        // The same file name under another trip's folder must not be listed either, so the list is
        // filtered by the trip's own folder.
        TripData.media(ctx, "Documents/LanbeVel/PDF/other/", "1.pdf", TripData.pdf(), 0);
        activity = Robolectric.buildActivity(ReportListActivity.class,
                new Intent(ctx, ReportListActivity.class).putExtra("tripID", "trip-7")).setup().get();
        // The list shows after the screen's fixed two-second wait
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    // A tap on a row's view, then the frame that lays the list out again
    private void tap(int row, int id) {
        // getChildAt(row) only finds rows that the RecyclerView has laid out, which holds here
        // because both rows fit on screen.
        activity.recyclerView.getChildAt(row).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * This consumes the next started activity. It asserts the chooser wrapping before returning
     * the inner send intent so callers can check the streams.
     */
    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send;
    }

    @Test
    public void selectShareAndViewReport() {
        // Exactly two rows: 1.pdf and 2.pdf of trip-7, with notes.txt and the other folder's file
        // left out.
        assertEquals(2, activity.recyclerView.getChildCount());
        assertEquals("1.pdf", ((TextView) activity.recyclerView.getChildAt(0).findViewById(R.id.cb_report)).getText().toString());
        // Nothing is selected at first, so the total starts at zero.
        assertEquals("Total size: 0.00 MB", activity.totalSizeView.getText().toString());

        tap(0, R.id.cb_report);
        assertEquals("Total size: 3.00 MB", activity.totalSizeView.getText().toString());
        // A selection within the limit turns the email card green; the over-limit case below turns
        // it grey.
        assertEquals(Color.parseColor("#49960C"), activity.emailCard.getCardBackgroundColor().getDefaultColor());
        activity.emailCard.performClick();
        assertEquals(Arrays.asList(small), shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // The view button starts PDFViewerActivity with the same "FileUri" and "FileName" extras
        // that the viewer's own test supplies.
        tap(0, R.id.btn_view_pdf);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(small, view.getParcelableExtra("FileUri"));
        assertEquals("1.pdf", view.getStringExtra("FileName"));
    }

    @Test
    public void reportsLoadedOnAWorkerReachTheShownList() throws Exception {
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        // The load is captured instead of run, so the test decides which thread executes it.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ReportListActivity shown = Robolectric.buildActivity(ReportListActivity.class,
                new Intent(ctx, ReportListActivity.class).putExtra("tripID", "trip-7")).setup().get();
        // This runs what the activity posted during setup before the load starts on the worker.
        ShadowLooper.idleMainLooper();
        // join() makes sure the background work has finished before the main looper is advanced to
        // deliver its result.
        Thread worker = new Thread(loads.get(0));
        worker.start();
        worker.join();
        // Two seconds covers the screen's fixed wait, after which the rows loaded on the worker
        // must appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, shown.recyclerView.getChildCount());
    }

    @Test
    public void nothingOrOver25MbSelectedWarnsBeforeSending() {
        // With nothing ticked, the card shows a dialog with no positive button and starts no
        // activity.
        activity.emailCard.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please select at least 1 PDF report to proceed",
                ((TextView) dialog.findViewById(R.id.tv_dialog_body)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_dialog_positive).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        tap(0, R.id.cb_report);
        tap(1, R.id.cb_report);
        assertEquals("Total size: 29.00 MB", activity.totalSizeView.getText().toString());
        assertEquals(Color.parseColor("#808080"), activity.emailCard.getCardBackgroundColor().getDefaultColor());
        // Over 25 MB the card warns first and starts nothing. The dialog's positive button still
        // sends both files, in list order.
        activity.emailCard.performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Selected files are larger than 25MB",
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals(Arrays.asList(small, large), shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
