package util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * White text with a black border, so that it can be read over any camera frame.
 */
public class BorderedText {
    private final Paint interiorPaint;
    private final Paint exteriorPaint;
    private final float textSize;

    public BorderedText(final float textSize) {
        this.textSize = textSize;
        interiorPaint = new Paint();
        interiorPaint.setTextSize(textSize);
        interiorPaint.setColor(Color.WHITE);
        interiorPaint.setStyle(Paint.Style.FILL);
        interiorPaint.setAntiAlias(true);

        exteriorPaint = new Paint();
        exteriorPaint.setTextSize(textSize);
        exteriorPaint.setColor(Color.BLACK);
        exteriorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        exteriorPaint.setStrokeWidth(textSize / 8);
        exteriorPaint.setAntiAlias(true);
    }

    public void setTypeface(Typeface typeface) {
        interiorPaint.setTypeface(typeface);
        exteriorPaint.setTypeface(typeface);
    }

    // Draws text with its baseline at posY, on a box in the colour of bgPaint
    public void drawText(final Canvas canvas, final float posX, final float posY, final String text, Paint bgPaint) {
        Paint boxPaint = new Paint(bgPaint);
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setAlpha(160);
        float width = exteriorPaint.measureText(text);
        canvas.drawRect(posX, posY - textSize, posX + width, posY, boxPaint);
        canvas.drawText(text, posX, posY - textSize / 5, exteriorPaint);
        canvas.drawText(text, posX, posY - textSize / 5, interiorPaint);
    }
}
