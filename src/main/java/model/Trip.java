package model;

/**
 * One TRIP_MASTER row: the start and end names (geocoded later when they are placeholders), the
 * coordinates, the distance and created_date (yyyy_MM_dd_HH_mm_ss). getTripMasters also fills the
 * reading count and whether the readings carry images.
 */
public class Trip {
    private String id;
    private String fromTripName;
    private String toTripName;
    private String createdDate;
    private float tripDistance;
    private float startLatitude;
    private float startLongitude;
    private float endLatitude;
    private float endLongitude;
    private int totalReading;
    private int isPremiumReport;

    public Trip(String id, String fromTripName, String toTripName, String createdDate, float tripDistance) {
        this.id = id;
        this.fromTripName = fromTripName;
        this.toTripName = toTripName;
        this.createdDate = createdDate;
        this.tripDistance = tripDistance;
    }

    public String getId() {
        return id;
    }

    public String getFromTripName() {
        return fromTripName;
    }

    public void setFromTripName(String fromTripName) {
        this.fromTripName = fromTripName;
    }

    public String getToTripName() {
        return toTripName;
    }

    public void setToTripName(String toTripName) {
        this.toTripName = toTripName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public float getTripDistance() {
        return tripDistance;
    }

    public float getStartLatitude() {
        return startLatitude;
    }

    public void setStartLatitude(float startLatitude) {
        this.startLatitude = startLatitude;
    }

    public float getStartLongitude() {
        return startLongitude;
    }

    public void setStartLongitude(float startLongitude) {
        this.startLongitude = startLongitude;
    }

    public float getEndLatitude() {
        return endLatitude;
    }

    public void setEndLatitude(float endLatitude) {
        this.endLatitude = endLatitude;
    }

    public float getEndLongitude() {
        return endLongitude;
    }

    public void setEndLongitude(float endLongitude) {
        this.endLongitude = endLongitude;
    }

    // Number of TRIP_READING rows, shown in the saved trips list
    public int getTotalReading() {
        return totalReading;
    }

    public void setTotalReading(int totalReading) {
        this.totalReading = totalReading;
    }

    // 1 when the readings carry an image path, 0 otherwise
    public void setIsPremiumReport(int isPremiumReport) {
        this.isPremiumReport = isPremiumReport;
    }
}
