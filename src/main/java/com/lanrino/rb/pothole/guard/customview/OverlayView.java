/*
 * Lets other code draw on a view layered over the camera preview: each registered callback runs on
 * every onDraw, in the order the callbacks were added.
 */
package com.lanrino.rb.pothole.guard.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * A transparent view over the camera preview; each callback draws on it when it is drawn.
 */
public class OverlayView extends View {
    /**
     * Callbacks are never removed, so each one lives as long as the view.
     */
    private final List callbacks = new LinkedList();

    public OverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(final DrawCallback callback) {
        callbacks.add(callback);
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        for (Object callback : callbacks) {
            ((DrawCallback) callback).drawCallback(canvas);
        }
    }

    /**
     * Draws on the overlay.
     */
    public interface DrawCallback {
        void drawCallback(final Canvas canvas);
    }
}
