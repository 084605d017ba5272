package model;

/**
 * One TRIP_READING row. assetType holds the detector label (pothole_1 low, pothole_2 medium,
 * pothole_3 high); imagePath is a content URI string on API 29 and above, a file path below, and
 * empty when images were not saved.
 */
public class PotholeRecord {
    private String id;
    private double latitude;
    private double longitude;
    private String imagePath;
    private String tripMasterId;
    private String createdDate;
    private String assetType;

    public PotholeRecord(String id, double latitude, double longitude, String imagePath, String tripMasterId, String createdDate) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.imagePath = imagePath;
        this.tripMasterId = tripMasterId;
        this.createdDate = createdDate;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getTripMasterId() {
        return tripMasterId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }
}
