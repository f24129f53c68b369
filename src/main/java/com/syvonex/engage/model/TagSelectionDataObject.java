/*
 * Holds a UUID and a description and lets Android pass them between components as a Parcelable.
 * Writing and reading must use the same field order: the UUID as its string form first, then the
 * description.
 */
package com.syvonex.engage.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class TagSelectionDataObject implements Parcelable {

    protected UUID uuid;
    protected String desc;

    public UUID getUUID() {
        return uuid;
    }
    public String getDesc() {
        // A null description reads as an empty string here, while the field itself stays null.
        return desc == null ? "" : desc;
    }

    TagSelectionDataObject(UUID uuid, String desc) {
        this.uuid = uuid;
        this.desc = desc;
    }

    TagSelectionDataObject(String uuid, String desc) {
        // UUID.fromString throws IllegalArgumentException on a malformed string.
        this.uuid = UUID.fromString(uuid);
        this.desc = desc;
    }

    /**
     * Reads the two strings back in the order writeToParcel wrote them.
     */
    private TagSelectionDataObject(Parcel in) {
        uuid = UUID.fromString(in.readString());
        desc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid.toString());
        dest.writeString(desc);
    }

    public static final Parcelable.Creator<TagSelectionDataObject> CREATOR
            = new Parcelable.Creator<TagSelectionDataObject>() {
        public TagSelectionDataObject createFromParcel(Parcel in) {
            return new TagSelectionDataObject(in);
        }

        public TagSelectionDataObject[] newArray(int size) {
            return new TagSelectionDataObject[size];
        }
    };
}
