/*
 * Robolectric tests for PDFViewerActivity. Each test stores a file in the media store through
 * TripData and opens the viewer with that file's URI and a fixed name. It then checks the error
 * view, the title and the share chooser. Host.register runs before every test.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.register();
    }

    /**
     * setup() takes the activity through create, start and resume, so the document has been opened
     * before any assertion. The name extra is always "1.pdf", whatever URI is passed.
     */
    private PDFViewerActivity open(Uri uri) {
        return Robolectric.buildActivity(PDFViewerActivity.class, new Intent(ctx, PDFViewerActivity.class)
                .putExtra("FileUri", uri).putExtra("FileName", "1.pdf")).setup().get();
    }

    @Test
    public void opensPdfAndSharesIt() throws Exception {
        // The last argument is the size recorded for the file, the figure the report list later
        // adds up. Zero is enough here because only opening and sharing are checked.
        Uri uri = TripData.media(ctx, "Documents/LanbeVel/PDF/trip-7/", "1.pdf", TripData.pdf(), 0);
        PDFViewerActivity activity = open(uri);
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals("1.pdf", activity.titleView.getText().toString());

        activity.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps an ACTION_SEND_MULTIPLE intent in a chooser, so even one document travels
        // as a one-element EXTRA_STREAM list.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(uri), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void missingOrBrokenDocumentShowsError() throws Exception {
        // Six bytes with no PDF structure must show the error view. Deleting the row then leaves
        // the URI pointing at nothing, which must also show the error rather than crash.
        Uri notPdf = TripData.media(ctx, "Documents/LanbeVel/PDF/trip-7/", "2.pdf", new byte[]{1, 2, 3, 4, 5, 6}, 0);
        assertEquals(View.VISIBLE, open(notPdf).errorView.getVisibility());
        ctx.getContentResolver().delete(notPdf, null, null);
        assertEquals(View.VISIBLE, open(notPdf).errorView.getVisibility());
    }
}
