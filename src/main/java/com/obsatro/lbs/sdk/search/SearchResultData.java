package com.obsatro.lbs.sdk.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.ArrayList;
import java.util.List;

/**
 * This contains the response data for search and its surrounding data.
 * 
 * 
 */
public class SearchResultData implements Parcelable{

    private int noOfResult;
    private int totalNumberOfResults;
    private int start;
    private String searchId;
    private long seed;
    private String whatSuggestion;
    private String whereSuggestion;
    private Coordinates whereLatLon;
    private List<PlaceData> placeList;

    public SearchResultData() {

    }

    /**
     * Appends the other result's places to this one. When the other result has a place list, its
     * totalNumberOfResults and start replace ours, so both then describe the latest page rather
     * than the first. noOfResult is then reset to the combined size; for example, 10 places plus
     * 10 appended gives 20.
     */
    public void appendSearchResultData(SearchResultData searchResultData) {
        if (searchResultData != null) {
            if (searchResultData.getPlaceList() != null) {
                /* If the old placelist was empty create it */
                if (placeList == null) {
                    placeList = new ArrayList<PlaceData>();
                }
                placeList.addAll(searchResultData.getPlaceList());
                totalNumberOfResults = searchResultData.totalNumberOfResults;
                start = searchResultData.start;
            }
        }
        // Recomputed from the local list even when nothing was appended, so noOfResult always
        // matches placeList after this call; without a list the object stays unchanged.
        if (placeList != null) {
            noOfResult = placeList.size();
        }
        return;
    }

    /**
     * @return the noOfResult
     */
    public int getNoOfResult() {
        return noOfResult;
    }

    /**
     * @return the totalNumberOfResults
     */
    public int getTotalNumberOfResults() {
        return totalNumberOfResults;
    }
    
    /**
     * @return the seed
     */
    public long getSeed() {
        return seed;
    }

    /**
     * @return the whatSuggestion
     */
    public String getWhatSuggestion() {
        return whatSuggestion;
    }
    
    /**
     * @param whatSuggestion the what Suggestion
     */
    public void setWhatSuggestion(String whatSuggestion) {
        this.whatSuggestion = whatSuggestion;
    }

    /**
     * @return the whereSuggestion
     */
    public String getWhereSuggestion() {
        return whereSuggestion;
    }
    
    /**
     * @param whereSuggestion the where suggestion
     */
    public void setWhereSuggestion(String whereSuggestion) {
        this.whereSuggestion = whereSuggestion;
    }

    /**
     * @return the whereLatLon
     */
    public Coordinates getWhereLatLon() {
        return whereLatLon;
    }
    
    /**
     * @param whereLatLon the whereLatLon to set
     */
    public void setWhereLatLon(Coordinates whereLatLon) {
        this.whereLatLon = whereLatLon;
    }

    /**
     * @return the start
     */
    public int getStart() {
        return start;
    }

    /**
     * @return the searchId
     */
    public String getSearchId() {
        return searchId;
    }

    /**
     * @return the placeList
     */
    public List<PlaceData> getPlaceList() {
        return placeList;
    }

    /**
     * @param noOfResult the noOfResult to set
     */
    public void setNoOfResult(int noOfResult) {
        this.noOfResult = noOfResult;
    }

    /**
     * @param totalNumberOfResults the totalNumberOfResults to set
     */
    public void setTotalNumberOfResults(int totalNumberOfResults) {
        this.totalNumberOfResults = totalNumberOfResults;
    }
        
    /**
     * @param seed the seed to set
     */
    public void setSeed(long seed) {
        this.seed = seed;
    }

    /**
     * @param start the start to set
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * @param searchId the searchId to set
     */
    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    /**
     * @param placeList the placeList to set
     */
    public void setPlaceList(List<PlaceData> placeList) {
        this.placeList = placeList;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data is positional. This write order must match the read order in
        // SearchResultData(Parcel) exactly, or every later field is read from the wrong bytes.
        dest.writeInt(this.getTotalNumberOfResults());
        dest.writeInt(this.getNoOfResult());
        dest.writeInt(this.getStart());
        dest.writeString(this.getSearchId());
        dest.writeLong(this.seed);
        dest.writeString(this.whatSuggestion);
        dest.writeString(this.whereSuggestion);
        dest.writeParcelable(this.whereLatLon, flags);
        if (this.getPlaceList() != null) {
            // The array is sized to the list, so toArray fills it in place instead of allocating a
            // new array.
            Parcelable[] parcelArray = new PlaceData[this.getPlaceList().size()];
            this.getPlaceList().toArray(parcelArray);
            dest.writeParcelableArray(parcelArray, flags);
        } else {
            // A null array is written explicitly, so the reader gets null back and leaves
            // placeList null instead of making an empty list.
            dest.writeParcelableArray(null, flags);
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private SearchResultData(Parcel in) {
        this.totalNumberOfResults = in.readInt();
        this.noOfResult = in.readInt();
        this.start = in.readInt();
        this.searchId = in.readString();
        this.seed = in.readLong();
        this.whatSuggestion = in.readString();
        this.whereSuggestion = in.readString();
        // The class loader is passed so the framework can create the Coordinates and PlaceData
        // classes when reading.
        whereLatLon = in.readParcelable(Coordinates.class.getClassLoader());
        Parcelable[] placesArray = in.readParcelableArray(PlaceData.class.getClassLoader());
        if (placesArray != null) {
            this.placeList = new ArrayList<PlaceData>(placesArray.length);
            for (Parcelable parcelable : placesArray) {
                // Each element is cast to PlaceData, which matches the array type writeToParcel
                // stores.
                placeList.add((PlaceData) parcelable);
            }
        } else {
            return;
        }
        
    }

/**
* Create search data obj from the parcel.
*/
public static final Parcelable.Creator<SearchResultData> CREATOR = new Parcelable.Creator<SearchResultData>() {
    @Override
    public SearchResultData createFromParcel(Parcel in) {
        return new SearchResultData(in);
    }

    @Override
    public SearchResultData[] newArray(int size) {
        return new SearchResultData[size];
    }
};
}
