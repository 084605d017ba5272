/*
 * Holds one detection result, an id, a label, a confidence and a box; only the box can be replaced
 * afterwards.
 */
package detection;

import android.graphics.RectF;

/**
 * One detection: the label of the box, how sure the detector is of it, and where it is.
 */
public class Recognition {
    private final String id;
    private final String title;
    private final Float confidence;
    private RectF location;

    public Recognition(final String id, final String title, final Float confidence, final RectF location) {
        this.id = id;
        this.title = title;
        this.confidence = confidence;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Float getConfidence() {
        return confidence;
    }

    public RectF getLocation() {
        // Returns a copy, so a caller that moves the returned box leaves the stored one unchanged;
        // setLocation, by contrast, stores the object it is given.
        return new RectF(location);
    }

    public void setLocation(RectF location) {
        this.location = location;
    }

    @Override
    public String toString() {
        // Confidence is a fraction, so 0.873 prints as (87.3%).
        return "[" + id + "] " + title + " " + String.format("(%.1f%%) ", confidence * 100.0f) + location;
    }
}
