package tracking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import detection.Recognition;
import util.BorderedText;
import util.ImageUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the boxes of the latest frame (in frame coordinates) and draws them over the preview,
 * coloured by severity and labelled with title and confidence.
 */
public class MultiBoxTracker {
    private static final float TEXT_SIZE_DIP = 18;

    private final List trackedObjects = new LinkedList();
    private final Paint boxPaint = new Paint();
    private final float textSizePx;
    private final BorderedText borderedText;

    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;
    private long lastTimestamp;

    public MultiBoxTracker(final Context context) {
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(10.0f);
        boxPaint.setStrokeCap(Paint.Cap.ROUND);
        boxPaint.setStrokeJoin(Paint.Join.ROUND);
        boxPaint.setStrokeMiter(100);

        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, context.getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);
    }

    public synchronized void setFrameConfiguration(final int width, final int height, final int sensorOrientation) {
        frameWidth = width;
        frameHeight = height;
        this.sensorOrientation = sensorOrientation;
    }

    public synchronized void trackResults(final List<Recognition> results, final long timestamp) {
        trackedObjects.clear();
        trackedObjects.addAll(results);
        lastTimestamp = timestamp;
    }

    // Severity colours, the hues of the severity dialog's icons and the map markers: low green, medium yellow, high red
    private static int colorOf(String title) {
        if (title.equalsIgnoreCase("pothole_3")) {
            return Color.rgb(211, 47, 47);
        } else if (title.equalsIgnoreCase("pothole_2")) {
            return Color.rgb(251, 192, 45);
        }
        return Color.rgb(56, 142, 60);
    }

    public synchronized void draw(final Canvas canvas) {
        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        final boolean rotated = sensorOrientation % 180 != 0;
        // The frame as turned for the screen, scaled to fit the canvas
        final float multiplier = Math.min(
                canvas.getHeight() / (float) (rotated ? frameWidth : frameHeight),
                canvas.getWidth() / (float) (rotated ? frameHeight : frameWidth));
        Matrix frameToCanvasMatrix = ImageUtils.getTransformationMatrix(frameWidth, frameHeight,
                (int) (multiplier * (rotated ? frameHeight : frameWidth)),
                (int) (multiplier * (rotated ? frameWidth : frameHeight)),
                sensorOrientation, false);

        for (Object tracked : trackedObjects) {
            Recognition recognition = (Recognition) tracked;
            final RectF trackedPos = recognition.getLocation();
            frameToCanvasMatrix.mapRect(trackedPos);
            boxPaint.setColor(colorOf(recognition.getTitle()));

            float cornerSize = Math.min(trackedPos.width(), trackedPos.height()) / 8.0f;
            canvas.drawRoundRect(trackedPos, cornerSize, cornerSize, boxPaint);

            final String labelString = String.format("%s %.0f%%", recognition.getTitle(), 100 * recognition.getConfidence());
            borderedText.drawText(canvas, trackedPos.left + cornerSize, trackedPos.top, labelString, boxPaint);
        }
    }

    // Frame coordinates of each box and the frame they came from, at the top left
    public synchronized void drawDebug(final Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSizePx);
        canvas.drawText("frame " + lastTimestamp + ": " + trackedObjects.size() + " boxes", 10, textSizePx, textPaint);
        int line = 2;
        for (Object tracked : trackedObjects) {
            Recognition recognition = (Recognition) tracked;
            canvas.drawText(recognition.getTitle() + " " + recognition.getLocation().toShortString(), 10, textSizePx * line++, textPaint);
        }
    }
}
