/*
 * Holds one place record from a search response and carries it between Android components as a
 * Parcelable. allPlaceDetails fills it from a Jackson streaming parser that sits on the place's
 * opening brace, and hands categories and opening hours to private helpers. Each branch must
 * consume its whole value so the parser stays in step with the JSON. writeToParcel and the private
 * Parcel constructor form one protocol: the same fields in the same order, including four null
 * arrays. equals and hashCode depend only on id.
 */
package com.obsatro.lbs.sdk.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PlaceData implements Parcelable {

    private String name;
    private String id;
    private String searchId;
    private int source;
    /**
     * Filled from a string value parsed with Float.valueOf, so "123.5" becomes 123.5f.
     */
    private float distance;

    /**
     * allPlaceDetails replaces this with a fresh Coordinates, so it stays null only on objects
     * that were never parsed and never given a location.
     */
    private Coordinates location;
    private String phone;
    private String email;
    private String website;
    private String detailsPageURL;

    private boolean paid;
    private String zipCode;
    private String city;
    private String country;

    private String street;
    private String houseNumber;
    private String houseNumberAddition;

    private String formattedAddress;
    private String profile;

    /**
     * Comes from the first category only; the category text is ignored here.
     */
    private int firstCategoryId;
    /**
     * A null value means no category has been taken yet; parseCategory relies on this.
     */
    private String firstCategoryName;
    /**
     * Holds only the entry for the current weekday, picked while parsing.
     */
    private String openingHourDetails;

    /**
     * Used by SearchResponseFactory before allPlaceDetails fills the fields.
     */
    public PlaceData() {
    }

    public PlaceData(final String id, final String name) {
        this.id = id;
        this.name = name;

    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(final String searchId) {
        this.searchId = searchId;
    }

    public String getOpeningHourDetails() {
        return this.openingHourDetails;
    }

    public void setOpeningHourDetails(final String openingHourDetails) {
        this.openingHourDetails = openingHourDetails;
    }

    /**
     * @return the profile
     */
    public String getProfile() {
        return this.profile;
    }

    /**
     * @param profile
     *            the profile to set
     */
    public void setProfile(final String profile) {
        this.profile = profile;
    }

    /**
     * @return the zipCode
     */
    public String getZipCode() {
        return this.zipCode;
    }

    /**
     * @return the city
     */
    public String getCity() {
        return this.city;
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return this.country;
    }

    /**
     * @return the street
     */
    public String getStreet() {
        return this.street;
    }

    /**
     * @return the houseNumber
     */
    public String getHouseNumber() {
        return this.houseNumber;
    }

    /**
     * @return the houseNumberAddition
     */
    public String getHouseNumberAddition() {
        return this.houseNumberAddition;
    }

    /**
     * @return the paid
     */
    public boolean isPaid() {
        return this.paid;
    }

    /**
     * @param city
     *            the city to set
     */
    public void setCity(final String city) {
        this.city = city;
    }

    /**
     * @param country
     *            the country to set
     */
    public void setCountry(final String country) {
        this.country = country;
    }

    /**
     * @param street
     *            the street to set
     */
    public void setStreet(final String street) {
        this.street = street;
    }

    /**
     * @param houseNumber
     *            the houseNumber to set
     */
    public void setHouseNumber(final String houseNumber) {
        this.houseNumber = houseNumber;
    }

    /**
     * @param houseNumberAddition
     *            the houseNumberAddition to set
     */
    public void setHouseNumberAddition(final String houseNumberAddition) {
        this.houseNumberAddition = houseNumberAddition;
    }

    /**
     * @param paid
     *            the paid to set
     */
    public void setPaid(final boolean paid) {

        this.paid = paid;
    }

    /**
     * @param zipCode
     *            the zipCode to set
     */
    public void setZipCode(final String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * @return the formattedAddress
     */
    public String getFormattedAddress() {
        return this.formattedAddress;
    }

    /**
     * @param formattedAddress
     *            the formattedAddress to set
     */
    public void setFormattedAddress(final String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param source
     *            the source to set
     */
    public void setSource(final int source) {
        this.source = source;
    }

    /**
     * @param distance
     *            the distance to set
     */
    public void setDistance(final float distance) {
        this.distance = distance;
    }

    /**
     * 
     * @return the wgs location
     */
    public Coordinates getWgsLocation() {
        return this.location;
    }

    /**
     * @param location
     *            the location to set
     */
    public void setLocation(final Coordinates location) {
        this.location = location;

    }

    /**
     * @param phone
     *            the phone to set
     */
    public void setPhone(final String phone) {
        this.phone = phone;
    }

    /**
     * @param email
     *            the email to set
     */
    public void setEmail(final String email) {
        this.email = email;
    }

    /**
     * @param website
     *            the website to set
     */
    public void setWebsite(final String website) {
        this.website = website;
    }

    /**
     * @param detailsPageURL
     *            the detailsPageURL to set
     */
    public void setDetailsPageURL(final String detailsPageURL) {
        this.detailsPageURL = detailsPageURL;
    }

    /**
     * @return the id
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the source
     */
    public int getSource() {
        return this.source;
    }

    /**
     * @return the distance
     */
    public float getDistance() {
        return this.distance;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return this.phone;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * @return the website
     */
    public String getWebsite() {
        return this.website;
    }

    /**
     * @return the detailsPageURL
     */
    public String getDetailsPageURL() {
        return this.detailsPageURL;
    }

    public String getFirstCategoryName() {
        return this.firstCategoryName;
    }

    /**
     * @param categoryName
     *            the firstCategoryName to set
     */
    public void setFirstCategoryName(final String categoryName) {
        this.firstCategoryName = categoryName;
    }

    public int getFirstCategoryId() {
        return this.firstCategoryId;
    }

    /**
     * @param categoryId
     *            the firstCategoryId to set
     */
    public void setFirstCategoryId(final int categoryId) {
        this.firstCategoryId = categoryId;
    }

    /**
     * Expects the parser on the place's START_OBJECT and returns with it on the matching
     * END_OBJECT. Each pass reads a field name, steps onto its value, and must consume that value
     * fully. A nested value left half-read would make the next nextToken land inside it and break
     * every later field. Fields that are absent keep their earlier values.
     */
    public final void allPlaceDetails(final JsonParser jp) throws JsonParseException, IOException {

        // Created before the loop so that latitude and longitude can arrive in either order. If
        // both are missing, the coordinates keep the Coordinates defaults.
        this.setLocation(new Coordinates());
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String placeFieldName = jp.getCurrentName();
            // Moves from the FIELD_NAME token onto the value that the branches below read.
            jp.nextToken();

            if ("@id".equals(placeFieldName)) {

                this.setId(jp.getText());
            } else if ("source".equals(placeFieldName)) {

                this.setSource(jp.getIntValue());

            } else if ("name".equals(placeFieldName)) {
                this.setName(SDKUtils.getValueFromJsonObject(jp));
            } else if ("distance".equals(placeFieldName)) {
                // The helper yields text, which is then parsed as a float, for example "0.8" gives
                // 0.8f.
                this.setDistance(Float.valueOf(SDKUtils.getValueFromJsonObject(jp)));
            } else if ("latitude".equals(placeFieldName)) {

                this.getWgsLocation().setLat(jp.getDoubleValue());

            } else if ("longitude".equals(placeFieldName)) {
                this.getWgsLocation().setLon(jp.getDoubleValue());

            } else if ("phone".equals(placeFieldName)) {
                this.setPhone(SDKUtils.getValueFromJsonObject(jp));
            } else if ("email".equals(placeFieldName)) {
                this.setEmail(SDKUtils.getValueFromJsonObject(jp));
            } else if ("website".equals(placeFieldName)) {
                this.setWebsite(SDKUtils.getValueFromJsonObject(jp));
            } else if ("detailsPageURL".equals(placeFieldName)) {
                this.setDetailsPageURL(jp.getText());
            } else if ("formattedAddress".equals(placeFieldName)) {
                this.setFormattedAddress(jp.getText());

            } else if ("zipcode".equals(placeFieldName)) {
                this.setZipCode(SDKUtils.getValueFromJsonObject(jp));
            } else if ("city".equals(placeFieldName)) {
                // The city comes as an object with "@id" and "$" entries, and only the "$" text is
                // stored.
                final Map<String, String> tempMap = SDKUtils.getDictFromJsonObject(jp, "@id", "$");
                this.setCity(tempMap.get("$"));
            } else if ("country".equals(placeFieldName)) {
                final Map<String, String> tempMap = SDKUtils.getDictFromJsonObject(jp, "@id", "$", "@countryISO2",
                        "@countryISO3");
                // Of the four country entries, only the three-letter ISO code is kept.
                this.setCountry(tempMap.get("@countryISO3"));
            } else if ("street".equals(placeFieldName)) {
                this.setStreet(SDKUtils.getValueFromJsonObject(jp));

            } else if ("houseNumber".equals(placeFieldName)) {
                this.setHouseNumber(SDKUtils.getValueFromJsonObject(jp));
            } else if ("houseNumberAddition".equals(placeFieldName)) {
                this.setHouseNumberAddition(SDKUtils.getValueFromJsonObject(jp));
            }

            else if ("categories".equals(placeFieldName)) {
                parseCategories(jp);
            } else if ("matchedKeywords".equals(placeFieldName)) {
                parseMatchedKeywords(jp);
            } else if ("profile".equals(placeFieldName)) {
                this.setProfile(SDKUtils.getValueFromJsonObject(jp));
            } else if ("openingHours".equals(placeFieldName)) {
                parseOpeningHours(jp);
            } else {
                // On a scalar, skipChildren does nothing. On an object or array it jumps to the
                // matching end token, which keeps the loop on the next field.
                jp.skipChildren();
            }
        }

    }

    /**
     * Keeps today's hours of {"monday":"09:00-18:00",...}.
     */
    private void parseOpeningHours(final JsonParser jp) throws JsonParseException, IOException {
        // Calendar's DAY_OF_WEEK runs from 1 (SUNDAY) to 7 (SATURDAY) in the device's default time
        // zone. The helper turns that number into the key to look up.
        final String today = SDKUtils.getDayOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        // Only today's entry is requested from the opening-hours object, and the other days are
        // discarded.
        this.setOpeningHourDetails(SDKUtils.getDictFromJsonObject(jp, today).get(today));
    }

    /**
     * Keeps the first category of {"category":[{"@id":"7315","$":"restaurant"},...]} or of
     * {"category":{...}}.
     */
    private void parseCategories(final JsonParser jp) throws IOException, JsonParseException {
        // Walks the categories object up to its END_OBJECT. "category" may hold an array of
        // category objects or a single object, and both shapes go through parseCategory.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            final JsonToken type = jp.nextToken();
            if ("category".equals(fieldName) && type == JsonToken.START_ARRAY) {
                // Each nextToken steps onto an element's START_OBJECT, and parseCategory consumes
                // the element up to its end, so the loop ends on the array's END_ARRAY.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    parseCategory(jp);
                }
            } else if ("category".equals(fieldName) && type == JsonToken.START_OBJECT) {
                parseCategory(jp);
            } else {
                // Other fields, and a "category" that is neither an array nor an object, are
                // skipped whole.
                jp.skipChildren();
            }
        }
    }

    private void parseCategory(final JsonParser jp) throws IOException, JsonParseException {
        final Map<String, String> category = SDKUtils.getDictFromJsonObject(jp, "@id", "$");
        // Only the first category is kept. If that category has no "$" text the name stays null,
        // and the next category can still replace it.
        if (this.getFirstCategoryName() == null) {
            // Integer.parseInt throws NumberFormatException when "@id" is missing or not numeric.
            // For example, "7315" gives 7315.
            this.setFirstCategoryId(Integer.parseInt(category.get("@id")));
            this.setFirstCategoryName(category.get("$"));
        }
    }

    /**
     * Nothing holds the keywords; the value is consumed whole.
     */
    public void parseMatchedKeywords(final JsonParser jp) throws IOException, JsonParseException {
        jp.skipChildren();
    }

    /**
     * Joins the address parts with commas and puts a line break before the zip code. String
     * concatenation prints a null part as "null". For example, street "Main", number "5", no
     * addition, zip "1234" and city "Town" give "Main,5,\n1234,Town".
     */
    public String adressMultipleLine() {
        final String address;
        if (this.getHouseNumberAddition() != null) {
            address = this.getStreet() + "," + this.getHouseNumber() + "," + this.getHouseNumberAddition() + ",\n"
                    + this.getZipCode() + "," + this.getCity();
        } else {
            address = this.getStreet() + "," + this.getHouseNumber() + ",\n" + this.getZipCode() + ","
                    + this.getCity();
        }
        return address;
    }

    /**
     * Uses id alone, to match equals. A null id hashes to 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.id == null ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a PlaceData.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final PlaceData other = (PlaceData) obj;
        // Two places with null ids are equal, whatever their other fields hold.
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }
        return true;
    }

    /**
     * Appends only the parts that are present, with no separator between street and house number.
     * For example, "Main", "5", no addition and "Town" give "Main5,Town", and "5" with addition
     * "A" contributes "5,A,".
     */
    public String adressSingleLine() {
        StringBuilder sb = new StringBuilder();

        if (this.getStreet() != null) {
            sb.append(this.getStreet());
        }

        if (this.getHouseNumber() != null) {
            if (this.getHouseNumberAddition() != null) {
                sb.append(this.getHouseNumber() + "," + this.getHouseNumberAddition() + ",");
            } else {
                sb.append(this.getHouseNumber() + ",");
            }

        }

        if (this.getCity() != null) {
            sb.append(this.getCity());
        }

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the private Parcel constructor field for
     * field. Any change made on one side must be made on the other.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.getName());
        out.writeString(this.getId());
        out.writeString(this.getSearchId());
        out.writeInt(this.getSource());
        out.writeFloat(this.getDistance());
        out.writeParcelable(location, flags);
        out.writeString(this.getPhone());
        out.writeString(this.getEmail());
        out.writeString(this.getWebsite());
        out.writeString(this.getDetailsPageURL());
        // paid is written as an int, 1 for true and 0 for false.
        out.writeInt(this.paid == true ? 1 : 0);
        out.writeString(this.getZipCode());
        out.writeString(city);
        out.writeString(country);
        out.writeString(this.getStreet());
        out.writeString(this.getHouseNumber());
        out.writeString(this.getHouseNumberAddition());
        out.writeString(this.getProfile());
        out.writeString(this.getFormattedAddress());
        out.writeString(this.getOpeningHourDetails());
        // Four null arrays hold positions that the constructor reads and discards. Adding or
        // removing one shifts every later field on the reading side.
        out.writeParcelableArray(null, flags);
        out.writeParcelableArray(null, flags);
        out.writeParcelableArray(null, flags);
        out.writeParcelableArray(null, flags);
        out.writeString(this.getFirstCategoryName());
        out.writeInt(this.getFirstCategoryId());

    }

    /**
     * Reached only through CREATOR and reads the fields in exactly the order writeToParcel wrote
     * them.
     */
    private PlaceData(final Parcel in) {
        this.name = in.readString();
        this.id = in.readString();
        this.searchId = in.readString();
        this.source = in.readInt();
        this.distance = in.readFloat();
        // Coordinates' class loader lets the parcel rebuild the nested Coordinates object.
        this.setLocation(in.readParcelable(Coordinates.class.getClassLoader()));
        this.setPhone(in.readString());
        this.setEmail(in.readString());
        this.setWebsite(in.readString());
        this.setDetailsPageURL(in.readString());
        // Any stored value other than 1 reads back as false.
        this.paid = (in.readInt() == 1) ? true : false;
        this.setZipCode(in.readString());

        this.city = in.readString();
        this.country = in.readString();
        this.street = in.readString();
        this.houseNumber = in.readString();
        this.houseNumberAddition = in.readString();

        this.setProfile(in.readString());
        this.setFormattedAddress(in.readString());
        this.setOpeningHourDetails(in.readString());

        // consume the four (empty) arrays written by writeToParcel
        in.readParcelableArray(PlaceData.class.getClassLoader());
        in.readParcelableArray(PlaceData.class.getClassLoader());
        in.readParcelableArray(PlaceData.class.getClassLoader());
        in.readParcelableArray(PlaceData.class.getClassLoader());

        this.setFirstCategoryName(in.readString());

        this.setFirstCategoryId(in.readInt());

    }

    /**
     * The static CREATOR field is what Android's Parcel machinery looks up to rebuild PlaceData
     * instances.
     */
    public static final Parcelable.Creator<PlaceData> CREATOR = new Parcelable.Creator<PlaceData>() {
        @Override
        public PlaceData createFromParcel(final Parcel in) {
            return new PlaceData(in);
        }

        @Override
        public PlaceData[] newArray(final int size) {
            // A negative size is clamped to an empty array.
            return new PlaceData[Math.max(0, size)];
        }
    };

}
