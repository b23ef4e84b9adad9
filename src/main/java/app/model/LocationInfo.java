package app.model;

/** A position reported by the location service. */
public class LocationInfo {
    private String latitude;
    private String longitude;
    private String time;
    private String radius;
    private String message;

    public String getLatitude() { return latitude; }
    public void setLatitude(String v) { latitude = v; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String v) { longitude = v; }
    public String getTime() { return time; }
    public void setTime(String v) { time = v; }
    public String getRadius() { return radius; }
    public void setRadius(String v) { radius = v; }
    public String getMessage() { return message; }
    public void setMessage(String v) { message = v; }
}
