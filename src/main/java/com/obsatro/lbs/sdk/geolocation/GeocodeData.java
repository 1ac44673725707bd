package com.obsatro.lbs.sdk.geolocation;

/** Identifies a  result from the geocoder WebService. */
public final class GeocodeData {

    /** TomTom category id. */
    public String category;

    /** The country. */
    public String country;

    /** ISO 3166-1 country code. */
    public String countryISO3;

    /** Default language for the current feature onmap. */
    public String defaultLanguage;

    /** The distance to the origin position in meters. */
    public int distance;

    /** The street name. */
    public String street;

    /** Identifier of geohash. */
    public String geohash;

    /** Geocode address. */
    public String formattedAddress;

    /** The house number. */
    public String houseNumber;

    /** The locality level 4 (subdivision of a city for administrative purposes). */
    public String district;

    /** The locality level 3 (city, town, village). */
    public String city;

    /** The locality level 1 (state, province). */
    public String state;

    /** The postcode. */
    public String postcode;

    /** Geocode minor y geographical values. */
    public double latitude;

    /** Geocode minor x geographical values. */
    public double longitude;

    /** The mapName. */
    public String mapName;

    /** Indicates how well the search text matches the returned records. */
    public double score;

    /** Languages available for the current feature on map. */
    public String languages;

    /** Version of entity data. */
    public String mapVersion;

    /** Heigth of bounding box in meters. */
    public double heightMeters;

    /** Width of bounding box in meters. */
    public double widthMeters;

    /**  Intersecting street name. */
    public String intersectingStreet;

    /** The name of a POI. */
    public String name;

    /** Alternative street name. */
    public String alternativeStreetName;

    /** Standard postal code (if available) or empty. */
    public String standardPostalCode;

    /** Flag used to determine whether CensusBlock and Census Mertopolitan are defined. */
    public boolean isCensusMicropolitanFlag;

    /** Census - Core Based Statistical Area code. */
    public int cbsaCode;

    /** Census - This value for a census Block. */
    public int censusBlock;

    /** Census - This value for a census Tract. */
    public int censusTract;

    /** Census - State Code. */
    public int censusStateCode;

    /** Census - FIPS county code. */
    public int censusFipsCountyCode;

    /** Census - FIPS Minor Civil Division. */
    public int censusFipsMinorCivilDivision;

    /** Census - FIPS Place code. */
    public int censusFipsPlaceCode;

    /** Census - Metropolitan Division Code. */
    public int censusMetroDivisionCode;

    /** Type - search type of poi information (string). */
    public String type;

    /** POI - Name. */
    public String poiName;

    /** Category, company or brand. */
    public String poiCategory;

    /** Brand. */
    public String poiBrandName;

    /** POI - CompanyName. */
    public String poiCompanyName;

    /** POI - Importance. */
    public String poiImportance;

    /** POI - Phone. */
    public String poiPhone;

    /** POI - Fax. */
    public String poiFax;

    /** POI - Email. */
    public String poiEmail;

    /** POI - Website. */
    public String poiWebsite;

    /** POI - PositionAccuracy. */
    public int poiPositionAccuracy;

    /** POI - GeocodingAccuracy. */
    public int poiGeocodingAccuracy;

    /** The phone. */
    public String phone;

    /** URL. */
    public String url;

}
