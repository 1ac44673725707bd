/*
 * Builds the URL for a place search from the query settings, then turns the response text into
 * SearchResultData for a SearchListener. getTemplateUrl collects query pairs into params through
 * the add overloads and encodes them after the search base URL. parseData hands the response to
 * SearchResponseFactory and stores the result in the inherited data field. callListener then
 * passes that data to the listener together with the caller's custom object. One constructor
 * searches around a place name and the other around a coordinate centre.
 */
package com.obsatro.lbs.sdk.search;

import android.util.Log;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SearchOperation extends LBSOperation {

	public enum PlaceSearchSortType {
		DEFAULT,
		DISTANCE,
		RELEVANCE,
		NAME
	};

	private String what;

	private String where;

	private Double distance;

	private Double distanceFilter;

	private Coordinates latLon;

	private String searchId;

	private Boolean paidListings;

    private String language;

	private SearchListener listener;
	private boolean facets;

	private String forceLat, forceLon;

	private String seed;
	private String categoryIdentifier, categoryFilterIdentifiers,
			keywordFilterIdentifiers, locationIdentifier;

	private int start;
	/**
	 * Sent as the results parameter on every request and never changed by the code shown.
	 */
	private int results = 20;

	PlaceSearchSortType sort;

	/**
	 * Holds the name/value pairs in the order they are added, and that order is kept in the
	 * encoded query string.
	 */
	List<NameValuePair> params = new ArrayList<NameValuePair>();

    public SearchOperation(String language, String what, String where, double distance, SearchListener l, Object customObject) throws Exception {
		super(TYPE_TEXT, customObject);
        this.language = language;
		this.what = what;
		this.where = where;
		this.distance = distance;
		setListener(l);
	}

    public SearchOperation(String language, String what, Coordinates latLon, double distanceInDegree, SearchListener l, Object customObject)
			throws Exception {
		super(TYPE_TEXT, customObject);
        this.language=language;
		this.what = what;
		// The given coordinates are passed through the Coordinates copy constructor.
		this.latLon = new Coordinates(latLon);
		this.distance = distanceInDegree;
		setListener(l);
	}

	public void setStartpage(int start) {
		this.start = start;
	}

    @Override
    public final void parseData(String response) {

		// getBytes encodes the response with the platform default charset before the JSON parser
		// reads it.
		InputStream inputStream = new ByteArrayInputStream(response.getBytes());

		SearchResponseFactory searchResponseFactory = new SearchResponseFactory();
		// data becomes null when the factory hits a parse or read error or finds no "response"
		// field.
		this.data = searchResponseFactory.getSearchResultData(inputStream);

		try {
			inputStream.close();

		} catch (IOException ex) {
			// Do Nothing
		}
    }

	@Override
	public void callListener(Object customObject) {
		if (this.listener != null) {
			Log.d("TrafficOperation", "Calling the listener for traffic");
			this.listener.handleSearchResult((SearchResultData) this.data,
					customObject);
		}

	}

	private void setListener(SearchListener l) {
		this.listener = l;
	}

	/**
	 * Takes the key from SDKContext.getSearchKey rather than from the apiKey argument.
	 */
	@Override
	public String getTemplateUrl(String apiKey) {
		String url = null;

		add("apiKey", SDKContext.getSearchKey());
		add("format", "JSON");
		add("source", "android");
		add("lang", language);
		add("results", results);
		add("seed", 1);
		// start is sent only when it is positive, so 0 leaves it out of the query.
		if (start > 0) {
			add("start", start);
		}
		if (paidListings != null) {
			add("paidListings", paidListings);
		}
		facets = true;
		// A category identifier takes precedence over the free text, and then what is not sent at
		// all. Filter identifiers are joined with a comma, for example "7315" and "12,40" give
		// categoryId "7315,12,40".
		if (notEmpty(categoryIdentifier)) {
			if (notEmpty(categoryFilterIdentifiers)) {
				add("categoryId", categoryIdentifier + "," + categoryFilterIdentifiers);
			} else {
				add("categoryId", categoryIdentifier);
			}
		} else if (notEmpty(what)) {
			add("what", what);
			if (notEmpty(categoryFilterIdentifiers)) {
				add("categoryId", categoryFilterIdentifiers);
			}
		}

		// Coordinates take precedence over where. The sort is "distance" unless sort is RELEVANCE,
		// so a null sort also sorts by distance.
		if (latLon != null) {
			add("lat", latLon.getLat());
			add("lng", latLon.getLon());

			if (sort != PlaceSearchSortType.RELEVANCE) {
				add("sort", "distance");
			} else {
				add("sort", "relevance");
			}

			// distance is sent only when no distanceFilter exists, which avoids two distance
			// pairs. In the where branch, only distanceFilter can supply one.
			if (distance != null && distanceFilter == null) {
				add("distance",distance );
			}
		} else if (notEmpty(where)) {
			add("where", where);
		}
		if (distanceFilter != null) {
			add("distance", distanceFilter );
		}

		if (notEmpty(locationIdentifier)) {
			add("location", locationIdentifier);
		}
		if (notEmpty(keywordFilterIdentifiers)) {
			add("keyword", keywordFilterIdentifiers);
		}

		StringBuffer path = new StringBuffer("/");
		path.append("searchapi");
		path.append("/api/1/place?");
		// The result has the form base + "/searchapi/api/1/place?" + the pairs, URL-encoded as
		// UTF-8.
		url = SDKContext.getSearchBaseURL() + path.toString()
				+ URLEncodedUtils.format(params, "UTF-8");
		return url;
	}

	private void add(String id, String value) {
		params.add(new BasicNameValuePair(id, value));

	}

	private void add(String name, int i) {
		params.add(new BasicNameValuePair(name, String.valueOf(i)));

	}

	private void add(String name, boolean b) {
		params.add(new BasicNameValuePair(name, String.valueOf(b)));

	}

	private void add(String name, double d) {
		params.add(new BasicNameValuePair(name, String.valueOf(d)));

	}

	/**
	 * Returns false for null or "", and true otherwise.
	 */
	public boolean notEmpty(String identifier) {
		if (identifier != null && identifier.length() > 0) {
			return true;
		} else {
			return false;
		}

	}

}
