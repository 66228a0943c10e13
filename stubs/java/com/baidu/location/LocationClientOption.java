/* Stand-in for Baidu's location SDK: the options a LocationClient runs with (only scanSpan changes its behaviour). */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType = "gcj02";
    String addrType = "";
    int scanSpan;
    boolean locationNotify;
    int priority;

    public void setOpenGps(boolean openGps) { this.openGps = openGps; }
    public void setCoorType(String coorType) { this.coorType = coorType; }
    public void setAddrType(String addrType) { this.addrType = addrType; }
    /** Below 1000 ms: one fix per start or request; 1000 ms or more: a fix every span while started. */
    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
    public void setLocationNotify(boolean locationNotify) { this.locationNotify = locationNotify; }
    public void setPriority(int priority) { this.priority = priority; }
}
