/*
 * Value type for a store location that Android can pass through Intents or Bundles by writing its
 * four fields to a Parcel.
 */
package com.prilaria.disco.merchant.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The store's picked place: address text, coordinates and city name. */
public class StorePosition implements Parcelable {
    public String address = "";
    public double latitude;
    public double longitude;
    public String city = "";

    public StorePosition() {
    }

    /**
     * Reads must follow writeToParcel's order of address, latitude, longitude and city; reordering
     * either side mixes the fields up.
     */
    private StorePosition(Parcel in) {
        // A null address or city written to the Parcel reads back as null, not as the empty
        // default.
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        city = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(city);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StorePosition> CREATOR = new Creator<StorePosition>() {
        @Override
        public StorePosition createFromParcel(Parcel in) {
            return new StorePosition(in);
        }

        @Override
        public StorePosition[] newArray(int size) {
            return new StorePosition[size];
        }
    };
}
