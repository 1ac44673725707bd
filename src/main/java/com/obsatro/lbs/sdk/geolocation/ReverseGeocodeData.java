package com.obsatro.lbs.sdk.geolocation;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.Vector;

/** Identifies a  result from a reverse geocoder WebService. */
public class ReverseGeocodeData {

    /** The result type. */
    public String type;

    /**
     * Like every field here it is public and unset by default, so strings stay null and numbers
     * stay 0 until filled.
     */
    public String roadType;

    /** The street class. */
    public String streetClass;

    /** The Highway number. */
    public String highwayJunction;

    /** The country. */
    public String country;

    /** ISO 3166-1 country code. */
    public String countryISO3;

    /** The street name. */
    public String street;

    /** Geocode address. */
    public String formattedAddress;

    /** The house number. */
    public String houseNumber;

    /** The locality level 3 (city, town, village). */
    public String city;

    /** The locality level 1 (state, province). */
    public String state;

    /** The postcodes. */
    public Vector<String> postcodes;

    /** Geocode minor y geographical values. */
    public double latitude;

    /** Geocode minor x geographical values. */
    public double longitude;

    /** Geometry Lat  geographical values. */
    public Coordinates centerCoord;

    /** Geometry Precise range details. */
    public String locationName;

    /** Geometry */
    public String locationPartName;

    /** Geometry */
    public String majorLocationName;

    /** Geometry */
    public int majorLocationDistanceMeters;

    /** Geometry */
    public String majorLocationCountry;

    /** Geometry */
    public String mediumLocationCountry;

    /** Geometry */
    public int maxSpeedKph;

    /** building minimal and maximal range.   */
    public String houseNumberMin;
    /**
     * Upper end of the house-number range begun by houseNumberMin. Both are kept as text, so
     * non-numeric house numbers are kept as they are.
     */
    public String houseNumberMax;

    /** The locality level 4 (subdivision of a city for administrative purposes). */
    public String district;

    /** The average speed calculated between both points (location-turningPointLocaton) */
    public int averageSpeedKph;

}
