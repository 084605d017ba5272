package com.lanrino.rb.pothole.guard;

/**
 * Writes deviceName to deviceView, so it has to run on the UI thread.
 */
class UpdateLabelRunnable implements Runnable {
    private final DetectorActivity activity;

    UpdateLabelRunnable(DetectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.deviceView.setText(activity.deviceName + ": ");
    }
}
