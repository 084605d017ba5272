/*
 * Checks that Glide under Robolectric decodes a PNG from a file URI at its own size and turns a
 * JPEG by its EXIF orientation. A reflection check first confirms which ImageHeaderParserUtils
 * class is loaded. Images are written with ImageIO into the cache directory, and load() waits for
 * each request on a worker thread while pumping the main looper.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * Glide decodes through the project's com.bumptech.glide.load.ImageHeaderParserUtils: its getType
 * and getOrientation read the image header, and the EXIF orientation turns the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideLoadTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private File image(String name, String format) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // An all-black 80x40 image: only the size matters, so a 90-degree turn shows as 40x80.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    private Bitmap load(Object model) throws Exception {
        FutureTarget<Bitmap> target = Glide.with(context).asBitmap().load(model).submit();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // FutureTarget.get refuses to block on the main thread, so it runs on a worker. Meanwhile
        // this thread, the Robolectric main thread, keeps idling the main looper for Glide's
        // main-thread steps.
        Future<Bitmap> bitmap = executor.submit((java.util.concurrent.Callable<Bitmap>) target::get);
        while (!bitmap.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        executor.shutdown();
        // A failed load is rethrown here as ExecutionException, failing the test.
        return bitmap.get();
    }

    @Test
    public void pngAndExifRotatedJpegDecode() throws Exception {
        // The class loaded is the project's (Glide's own has no runTypeParsers)
        assertTrue(Arrays.toString(ImageHeaderParserUtils.class.getDeclaredMethods()).contains("runTypeParsers"));
        // A file URI, as ImagePagerAdapter loads a pre-API-29 image path
        Bitmap png = load(Uri.fromFile(image("p.png", "png")));
        // The PNG keeps its written size.
        assertEquals(80, png.getWidth());
        assertEquals(40, png.getHeight());

        File jpeg = image("r.jpg", "jpg");
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // Only the EXIF tag changes and the pixels stay 80x40, so a 40x80 result shows Glide
        // applied the turn.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Loaded as a File model, unlike the PNG's Uri.
        Bitmap turned = load(jpeg);
        assertEquals(40, turned.getWidth());
        assertEquals(80, turned.getHeight());
    }
}
