/*
 * The calls a detection screen needs: run a bitmap, compare boxes, and choose CPU, GPU or NNAPI
 * execution and a thread count.
 */
package detection;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * A pothole detector working on square bitmaps of getInputSize() pixels a side.
 */
public interface Detector {
    List<Recognition> recognizeImage(Bitmap bitmap);

    int getInputSize();

    // Intersection over union of two boxes, 0 when they do not meet
    float computeOverlap(RectF a, RectF b);

    void useCpu();

    void useGpu();

    void useNnapi();

    void setNumThreads(int numThreads);

    void close();
}
