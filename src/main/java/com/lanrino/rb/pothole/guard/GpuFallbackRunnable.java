package com.lanrino.rb.pothole.guard;

/**
 * Posted to the UI thread when the GPU delegate fails. It holds the activity but never reads it.
 */
class GpuFallbackRunnable implements Runnable {
    private final DetectorActivity activity;

    GpuFallbackRunnable(DetectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing is updated on the UI thread when the GPU delegate fails.
    }
}
