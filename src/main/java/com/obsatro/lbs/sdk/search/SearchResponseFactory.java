/*
 * Turns a place-search JSON response into SearchResultData using a Jackson streaming parser. The
 * two public overloads wrap a stream or a string in a parser. They log read and parse errors and
 * return null. The protected overload scans forward to the "response" field and walks its "data"
 * object, sending each section to its handler. Each handler must leave the parser on its section's
 * closing token so the walk stays aligned.
 */
package com.obsatro.lbs.sdk.search;

import android.util.Log;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SearchResponseFactory {

    private static final String LOG_TAG = SearchResponseFactory.class.getName();

    /**
     * This Method takes InputStream as input, parse and create a SearchResultData object
     * from the InputStream.
     *
     * @param jsonData
     * @return SearchResultData
     */
    public SearchResultData getSearchResultData(final InputStream jsonData) {
        // A null stream returns null before any parser is created.
        if (jsonData == null) {
            return null;
        }
        try {
            final JsonFactory f = new JsonFactory();
            final JsonParser jp = f.createJsonParser(jsonData);
            return getSearchResultData(jp);
        } catch (final JsonParseException e) {
            Log.w(SearchResponseFactory.LOG_TAG, "Exception processing search response:", e);
        } catch (final IOException e) {
            Log.w(SearchResponseFactory.LOG_TAG, "Exception processing search response:", e);
        }
        return null;

    }

    /**
     * This Method takes JSON string as input, parse and create a SearchResultData object
     * from the String.
     *
     * @param jsonData
     * @return SearchResultData
     */

    public SearchResultData getSearchResultData(final String jsonData) {

        try {
            final JsonFactory f = new JsonFactory();
            final JsonParser jp = f.createJsonParser(jsonData);
            return getSearchResultData(jp);
        } catch (final JsonParseException e) {
            Log.w(SearchResponseFactory.LOG_TAG, "Exception processing search response:", e);
        } catch (final IOException e) {
            Log.w(SearchResponseFactory.LOG_TAG, "Exception processing search response:", e);
        }
        return null;
    }

    /**
     * Returns null if the input ends without a "response" field. Parse and read errors are thrown
     * to the caller.
     */
    protected SearchResultData getSearchResultData(final JsonParser jp) throws JsonParseException,
            IOException {

        final SearchResultData result = new SearchResultData();

        // advance to the "response" field; no such field means no result
        String n;
        // Scans tokens at any depth and stops at the first field named "response".
        do {
            if (jp.nextToken() == null) {
                return null;
            }
            n = jp.getCurrentName();
        } while (!"response".equals(n));
        // from the field name onto its value
        jp.nextToken();

        // Walks the fields of the response object, and only "data" is opened. Every other value is
        // skipped whole.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("data".equals(fieldName)) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    final String f = jp.getCurrentName();
                    jp.nextToken();

                    if ("main".equals(f)) {
                        processMain(jp, result);
                    } else if ("header".equals(f)) {
                        processHeader(jp, result);
                    } else if ("places".equals(f)) {
                        processPlaces(jp, result);
                    } else if ("suggestions".equals(f)) {
                        processSuggestions(jp, result);
                    } else {
                        jp.skipChildren();
                    }
                }
            } else {
                jp.skipChildren();
            }
        }
        return result;
    }

    /**
     * The Coordinates object is attached to the result before it is filled, so the result holds
     * one even when latitude and longitude are absent.
     */
    protected void processMain(final JsonParser jp, final SearchResultData result)
            throws JsonParseException, IOException {

        Coordinates whereLatLon = new Coordinates();
        result.setWhereLatLon(whereLatLon);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("numberOfResults".equals(fieldName)) {
                result.setNoOfResult(jp.getIntValue());
            } else if ("totalNumberOfResults".equals(fieldName)) {
                result.setTotalNumberOfResults(jp.getIntValue());
            } else if ("seed".equals(fieldName)) {
                // seed is read as a long.
                result.setSeed(jp.getLongValue());
            } else if ("start".equals(fieldName)) {
                result.setStart(jp.getIntValue());
            } else if ("searchId".equals(fieldName)) {
                result.setSearchId(jp.getText());
            } else if ("latitude".equals(fieldName)) {
                whereLatLon.setLat(jp.getDoubleValue());
            } else if ("longitude".equals(fieldName)) {
                whereLatLon.setLon(jp.getDoubleValue());
            }
        }
    }

    /**
     * Reads {"what":"...","where":"..."}.
     */
    protected void processSuggestions(final JsonParser jp, final SearchResultData result)
            throws JsonParseException, IOException {
        final Map<String, String> suggestions = SDKUtils.getDictFromJsonObject(jp, "what", "where");
        result.setWhatSuggestion(suggestions.get("what"));
        result.setWhereSuggestion(suggestions.get("where"));
    }

    /**
     * The header object is skipped whole, and nothing from it reaches the result.
     */
    protected void processHeader(final JsonParser jp, final SearchResultData result) throws JsonParseException,
            IOException {
        jp.skipChildren();
    }

    /**
     * "place" may be an array of place objects or a single object, and both shapes end up in a
     * list. The list is set on the result only when "place" has one of these shapes, and an empty
     * array sets an empty list.
     */
    private void processPlaces(final JsonParser jp,
            final SearchResultData result) throws JsonParseException,
            IOException {
        final List<PlaceData> placeList = new ArrayList<PlaceData>();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            final JsonToken type = jp.nextToken();
            if ("place".equals(fieldName)) {
                if (type == JsonToken.START_ARRAY) {
                    // Each nextToken steps onto a place's START_OBJECT, and allPlaceDetails reads
                    // up to its END_OBJECT, so the loop ends on the array's END_ARRAY.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {

                        PlaceData placedata = new PlaceData();
                        placedata.allPlaceDetails(jp);
                        placeList.add(placedata);
                    }
                    result.setPlaceList(placeList);
                } else if (type == JsonToken.START_OBJECT) {
                    PlaceData placedata = new PlaceData();
                    placedata.allPlaceDetails(jp);
                    placeList.add(placedata);
                    result.setPlaceList(placeList);
                }
            }
        }

    }

}
