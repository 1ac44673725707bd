package com.obsatro.lbs.sdk.util;

import android.graphics.Rect;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class implementing various helper functions, mostly geographical
 * conversions and calculations.
 * 
 */
public class SDKUtils {
    public static final String ProjectionEPSG4326 = "EPSG4326";
    public static final String ProjectionEPSG7059 = "EPSG7059";
    public static final String ProjectionEPSG900913 = "EPSG900913";

    /**
     * Latitude and longitude limits of the Mercator projection.
     */
    public static final double MinLatitude = -85.05112878;
    /**
     * ±85.05112878 is the latitude where Mercator y reaches ±MaxXYMeters, which makes the
     * projected world square.
     */
    public static final double MaxLatitude = 85.05112878;
    public static final double MinLongitude = -180;
    public static final double MaxLongitude = 180;

    public static final class PointDouble {
        public double x;
        public double y;

        public PointDouble(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public void set(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * MaxXYMeters is π times the 6378137 m radius, and WorldWidthMeter is twice that.
     */
    public static double MinXYMeters = -20037508.342789;
    public static double MaxXYMeters = 20037508.342789;
    public static double WorldWidthMeter = 40075016.685578; // (-min) + max
    public static int TileWidthPixels = 256;

    public static double Clip(double n, double minValue, double maxValue) {
        // Max is applied before min, so if minValue exceeds maxValue the result is maxValue.
        return Math.min(Math.max(n, minValue), maxValue);
    }

    public static int MapSize(int levelOfDetail) {
        // Pixel width of the world at a level, e.g. level 0 gives 256 and level 3 gives 2048.
        // Levels above 22 overflow int.
        return TileWidthPixels << levelOfDetail;
    }

    public static MercatorPoint metersToTileXy(MercatorPoint meters,
	    int zoomLevel) {
	// Tile x counts east from MinXYMeters and tile y counts south from the top edge. E.g. at zoom
	// 1 the point (0,0) falls in tile (1,1).
	int numberOfTilesPerAxis = (int) (Math.pow(2.0, zoomLevel));
	double meterPerTile = SDKUtils.WorldWidthMeter / numberOfTilesPerAxis;
	MercatorPoint tile = new MercatorPoint();

	// tile index
	tile.x = Math.floor((meters.x + SDKUtils.MaxXYMeters) / meterPerTile);
	tile.y = Math.floor((SDKUtils.WorldWidthMeter - (meters.y + SDKUtils.MaxXYMeters))
		/ meterPerTile);

	return tile;

    }

    public static int zoomFromAlignedBox(CoordinatesBox aBox) {
	double diff = aBox.longitudeEast - aBox.longitudeWest;
	if (diff < 0.0) {
	    diff = -diff;
	}
	// 156543.03392804062 times 256 equals WorldWidthMeter, so the result is the truncated log2 of
	// WorldWidthMeter over the box width. E.g. a width of a quarter of it gives 2. A zero width
	// yields Integer.MAX_VALUE.
	double METERS_PER_PIXELS = 156543.03392804062;
	int zoom = (int) (Math.log(METERS_PER_PIXELS * TileWidthPixels / diff) / Math
		.log(2.0d));
	return zoom;
    }

    public static MercatorPoint decimalDegreesToMeters(double latitude,
	    double longitude) {
	MercatorPoint result = new MercatorPoint();
	double radius = 6378137.0;
	result.x = (radius * longitude * Math.PI / 180);
	result.y = radius * Math.log(Math.tan(Math.PI * ((latitude + 90) / 360)));

	return result;
    }

    public static MercatorPoint decimalDegreesToMeters(Coordinates dd) {
	MercatorPoint result = new MercatorPoint();
	double radius = 6378137.0;
	result.x = (radius * dd.longitude * Math.PI / 180);
	result.y = radius
		* Math.log(Math.tan(Math.PI * ((dd.latitude + 90) / 360)));

	return result;
    }

    public static MercatorPoint offsetOfPointInTile(
            MercatorPoint MercPoint,
	    int zoom) {

	// Returns the position inside the tile as fractions in [0,1), not meters; multiply by
	// TileWidthPixels to get pixels. E.g. at zoom 0 the point (0,0) gives (0.5,0.5).
	int numberOfTilesPerAxis = (int) (Math.pow(2.0, zoom));
	double meterPerTile = WorldWidthMeter / numberOfTilesPerAxis;
	MercatorPoint tile = new MercatorPoint();


	// tile index
	tile.x = Math.floor((MercPoint.x + SDKUtils.MaxXYMeters) / meterPerTile);
	tile.y = Math.floor((WorldWidthMeter - (MercPoint.y + SDKUtils.MaxXYMeters))
		/ meterPerTile);

	// Offset
	MercatorPoint offsetInTile = new MercatorPoint();
	offsetInTile.x = (MercPoint.x + MaxXYMeters) / meterPerTile;
	offsetInTile.y = (SDKUtils.WorldWidthMeter - (MercPoint.y + SDKUtils.MaxXYMeters)) / meterPerTile;

	offsetInTile.x = (offsetInTile.x - tile.x);
	offsetInTile.y = (offsetInTile.y - tile.y);


	return offsetInTile;

    }
    
    /**
     * Calculate the zoom level needed to show a given rectangular (on the map) box on the screen.
     * Given the bounding box (decimal coordinates) and the screen size (pixels),
     * calculate the zoom level that allows to see the whole area.
     * 
     * @param aBox the bounding box information (decimal coordinates)
     * @param rect rectangle of the screen size (pixels)
     * @return the calculated zoom level to see the whole area
     */
    public static int calculateZoomLevelForBoundingBox(CoordinatesBox aBox, Rect rect) {
        double upperLeftCornerLatitude = aBox.latitudeNorth;
        double upperLeftCornerLongitude = aBox.longitudeWest;
        double lowerRightCornerLatitude = aBox.latitudeSouth;
        double lowerRightCornerLongitude = aBox.longitudeEast;
        
        // The real bound box dimension in Mercator coord
        Coordinates Coord = new Coordinates(upperLeftCornerLatitude, lowerRightCornerLongitude);
        MercatorPoint UpperRightCornerMeters = SDKUtils.decimalDegreesToMeters(Coord);
        // Calculated as distance between the bottom left corner and  the bounding box corner opposite to the origin. 
        double UpperRightCornerMetersX_abs = Math.abs(MinXYMeters  - UpperRightCornerMeters.x) ;
        double UpperRightCornerMetersY_abs = Math.abs(MaxXYMeters  - UpperRightCornerMeters.y);
        Coordinates Coord2 = new Coordinates(lowerRightCornerLatitude, upperLeftCornerLongitude);
        MercatorPoint BottomLeftCornerMeters = SDKUtils.decimalDegreesToMeters(Coord2);
        double BottomLeftCornerMetersX_abs = Math.abs(MinXYMeters  - BottomLeftCornerMeters.x);
        double BottomLeftCornerMetersY_abs = Math.abs(MaxXYMeters  - BottomLeftCornerMeters.y);

        
        double xxSizeScreenPixels = rect.width();
        double yySizeScreenPixels = rect.height();
        
        // meter per pixels on the screen at zoom = 0
        double meterByPixelX = Math.abs((UpperRightCornerMetersX_abs - BottomLeftCornerMetersX_abs)/xxSizeScreenPixels); 
        double meterByPixelY = Math.abs((UpperRightCornerMetersY_abs - BottomLeftCornerMetersY_abs)/yySizeScreenPixels);
        
        // Zoom at which the box fills the screen. E.g. a box WorldWidthMeter/8 wide on 512 pixels
        // makes the world 4096 screen pixels wide, so log2(4096/256) = 4.
        double zoomForX = Math.log( WorldWidthMeter / ( meterByPixelX * TileWidthPixels ) ) / Math.log( 2 );
        double zoomForY = Math.log( WorldWidthMeter / ( meterByPixelY * TileWidthPixels ) ) / Math.log( 2 );
        
        // Takes the smaller axis and truncates it, so the box fits on both axes. A zero-size box
        // gives infinity on that axis, which leaves the other axis to decide.
        int zoom = (int) Math.min(zoomForX, zoomForY);
        
        return zoom;
    }

    public static CoordinatesBox getBoundingBoxForGeoObjects(
            List<GeoReferenced> aGeoRefList) {
        if (aGeoRefList.isEmpty()) {
            return null;
        }
        MercatorPoint first = aGeoRefList.get(0).getMercatorPosition();
        CoordinatesBox box = new CoordinatesBox(first, first);
        for (GeoReferenced geo : aGeoRefList) {
            // The box holds Mercator meters: y in the latitude fields, x in the longitude ones.
            box.addCoordinate(geo.getMercatorPosition().y, geo.getMercatorPosition().x);
        }
        return box;
    }

    
    public static String getDayOfWeek(int day){
        String currentDay = null;
        // day uses the Calendar constants SUNDAY (1) to SATURDAY (7). Any other value returns
        // "today".
        switch(day) {
        case Calendar.SUNDAY:
           currentDay = "sunday";
           break;
        case Calendar.MONDAY:
           currentDay = "monday";
           break;
        case Calendar.TUESDAY:
           currentDay = "tuesday";
           break;
        case Calendar.WEDNESDAY:
           currentDay = "wednesday";
           break;
        case Calendar.THURSDAY:
           currentDay = "thursday";
           break;
        case Calendar.FRIDAY:
           currentDay = "friday";
           break;
        case Calendar.SATURDAY:
           currentDay = "saturday";
           break;
        default:
           currentDay = "today";
        }
        return currentDay;    
    }

    /**
     * Fast reading of the "$" field of a json object
     * @param parser json parser
     * @return string value of the "$" field, or null if absent
     */
    public final static String getValueFromJsonObject(JsonParser parser)
	    throws JsonParseException, IOException {
	String value = null;
	// Expects the parser on START_OBJECT and leaves it on the matching END_OBJECT. Field values
	// must be scalars, because nested structures are not skipped. A repeated "$" keeps its last
	// value.
	while (parser.nextToken() != JsonToken.END_OBJECT) {
	    String placeFieldName = parser.getCurrentName();
	    parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY
	    if ("$".equals(placeFieldName)) {
		value = parser.getText();
	    }
	}
	return value;
    }

    /**
     * Fast reading of more tags contained in json object 
     * @param parser json parser
     * @param tags names of the tags to read
     * @return map from tag name to its string value
     */
    public final static Map<String, String> getDictFromJsonObject(JsonParser parser, String... tags)
	    throws JsonParseException, IOException {
	Map<String, String> map = new HashMap<String, String>(tags.length);

	// Tags absent from the object have no map entry. A repeated field keeps its last value.
	while (parser.nextToken() != JsonToken.END_OBJECT) {
	    String placeFieldName = parser.getCurrentName();
	    parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY
	    for (String tag : tags) {
		if (tag.equals(placeFieldName))
		    map.put(tag, parser.getText());
	    }
	}

	return map;
    }
}
