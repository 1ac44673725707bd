package com.obsatro.lbs.sdk.util;

import com.obsatro.lbs.sdk.TTCache;

/**
 * This class contains the URL of the API
 */
public class SDKContext {
    
    public static final int GEOCODEVERSION = 4;
    
    /**
     * Use the new query parameters for API V2.
     */
    public static boolean SERVER_USE_QUERY_PARAMETERS = true;
    
    /**
     * True if the extension is on SD card, false is internal Storage.
     */
    private static boolean useSDCARD = true;
    
    /**
     * Contain the URLs of the location based service.
     */
    private static String rotatedLbsBaseUrls[] = { "http://a.api.obsatro.com",
            "http://b.api.obsatro.com", "http://c.api.obsatro.com",
            "http://d.api.obsatro.com" };

    /**
     * The default URL of the base lbs service.
     */
    private static String staticLbsBaseUrl = "https://api.obsatro.com";

    /**
     * The url of the lbs base service currently used for rotated calls.
     */
    private static int urlIndex = 0;
    /**
     * Static fields initialise in declaration order, so rotatedLbsBaseUrls and urlIndex must stay
     * above this line.
     */
    private static String rotatedLbsBaseUrl = rotatedLbsBaseUrls[urlIndex];

    /**
     * Parameters for the map tile url.
     */
    private static String baseParam = "/lbs/map/1/basic/%d/%d/%d/%s";

    /**
     * Parameters for the traffic url.
     */
    private static String trafficParam = "/lbs/map/1/traffic/%d/%d/%d/%s;t=%s;s=%s";
    /**
     * Same as trafficParam without the t= slot, so it takes one format argument fewer.
     */
    private static String trafficParamNoExplicitTrafficModelId = "/lbs/map/1/traffic/%d/%d/%d/%s;s=%s";
    
    /**
     * parameters for the route url.
     */
    private static String routeParam = "/lbs/map/1/route/%d/%d/%d/%s;r=%s;s=s2";

    /**
     * The developer key used when accessing the LBS services.
     */
    private static String devKey;

    /**
     * The developer key used when accessing the search service
     */
    private static String searchKey;

    /**
     * The base URL of the place search service.
     */
    private static String searchBaseUrl = "https://places.obsatro.com";

    /**
     * Set the base url for base component tiles, geocoding requests and
     * calculate route requests.
     * 
     * @param url
     *            - a String containing the base url of the LBS services.
     */
    public static void setStaticBaseURL(String url) {
	staticLbsBaseUrl = url;
    }
    
    /**
     * Returns the base url for base component tiles, geocoding and other non-routing requests.
     * @return the base URL
     */
    public static String getStaticBaseURL() {
        return staticLbsBaseUrl;
    }

    /**
     * Switch to the next of the servers used for map tiles.
     */
    private static void rotateBaseURL() {
	// Wraps to 0 after the last entry. The array must hold at least one URL, or the modulo divides
	// by zero.
	urlIndex = (urlIndex + 1) % rotatedLbsBaseUrls.length;
	rotatedLbsBaseUrl = rotatedLbsBaseUrls[urlIndex];
    }

    /**
     * Switches to the version 1 host and turns off the API V2 query parameters. No method here
     * switches them back.
     */
    public static void useAPIVersion1() {
	SERVER_USE_QUERY_PARAMETERS = false;
	staticLbsBaseUrl = "http://lbs.obsatro.com";
	rotatedLbsBaseUrl = "http://lbs.obsatro.com";
	setBaseURL(rotatedLbsBaseUrl);
    }

    /**
     * Set the developer key used to access LBS services.
     * 
     * @param devKey
     *            - a String containing the developer key.
     */
    public static void setDeveloperKey(String devKey) {
	SDKContext.devKey = devKey;
    }

    /**
     * @return the developer key.
     */
    public static String getDeveloperKey() {
	// Null until setDeveloperKey is called.
	return devKey;
    }

    public static int getTileStyle() {
	return 2;
    }

    public static String getRotatedBaseURL() {
	// Rotation happens before the read, so each call advances the index. With several URLs, the
	// first call returns the second entry.
	rotateBaseURL();
	return rotatedLbsBaseUrl;
    }

    /**
     * The new array takes effect on the next getRotatedBaseURL call. urlIndex is kept and is
     * brought back into range by the modulo.
     */
    public static void setBaseURLs(String[] urls) {
	rotatedLbsBaseUrls = urls;
    }

    /**
     * Set the base URL for map tiles.
     * 
     * @param url
     *            the base URL
     */
    public static void setBaseURL(String url) {
	// A single-entry list makes every rotated call return this URL.
	String[] urls = { url };
	setBaseURLs(urls);
    }

    public static void setMaxCacheFiles(int maxFiles) {
	// Clamps to 1024..1048576 before handing the value to TTCache, e.g. 10 becomes 1024 and
	// 2000000 becomes 1048576.
	if (maxFiles < 1024)
	    maxFiles = 1024;
	if (maxFiles > 1024 * 1024)
	    maxFiles = 1024 * 1024;
	TTCache.setMaxCacheFiles(maxFiles);
    }

    /**
     * @return the basic map tile parameters.
     */
    public static String getBaseParam() {
	return baseParam;
    }

    /**
     * Set the basic map tile parameters.
     * 
     * @param baseParam
     *            the parameters
     */
    public static void setBaseParam(String baseParam) {
	SDKContext.baseParam = baseParam;
    }
    
    /**
     * Returns the traffic parameters without the explicit traffic model ID fields
     * @return the basic traffic tile parameters.
     */
    public static String getTrafficParamNoExplicitTrafficModelId() {
    	return trafficParamNoExplicitTrafficModelId;
    }

    /**
     * @return the traffic map tile parameters.
     */
    public static String getTrafficParam() {
	return trafficParam;
    }

    /**
     * Set the traffic map tile parameters.
     * 
     * @param trafficParam
     *            the trafficParam to set
     */
    public static void setTrafficParam(String trafficParam) {
	SDKContext.trafficParam = trafficParam;
    }

    /**
     * @return the route tile parameters.
     */
    public static String getRouteParam() {
	return routeParam;
    }

    /**
     * Set the route tile parameters.
     * 
     * @param routeParam
     *            the tile parameters
     */
    public static void setRouteParam(String routeParam) {
	SDKContext.routeParam = routeParam;
    }

    /**
     * Set the developer key used to access Search services.
     * 
     * @param developerKey the search developer key
     */
    public static void setSearchKey(String developerKey) {
	searchKey = developerKey;
    }

    /**
     * @return the developer key to access the search service
     */
    public static String getSearchKey() {
	// Null until setSearchKey is called.
	return searchKey;
    }

    /**
     * Set the base URL of the place search service.
     * 
     * @param url the base URL
     */
    public static void setSearchBaseURL(String url) {
	searchBaseUrl = url;
    }

    /**
     * @return the base URL of the place search service
     */
    public static String getSearchBaseURL() {
	return searchBaseUrl;
    }

    public static boolean isSDCard() {
	return SDKContext.useSDCARD;
    }

    public static void setUseSDCard(boolean useSDCARD) {
	SDKContext.useSDCARD = useSDCARD;
    }
}
