/*
 * Holds one saved location as plain fields with getters and setters. The latitude and longitude
 * give the centre, and radius gives the circle's size. The setters apply no checks or conversion.
 */
package com.rentetro.notificationprofiles.model;

/**
 * A saved location: a named circle of the given radius (metres) around a point.
 */
public class Location {

    private long id;
    private String name;
    private double latitude;
    private double longitude;
    /**
     * An int, so the radius is a whole number of metres. A zero or negative value is stored
     * unchanged.
     */
    private int radius;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
