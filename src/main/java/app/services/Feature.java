/*
 * Describes a named feature with a version and makes it Parcelable through ParcelWriter fields 1
 * to 3, with CREATOR supplied by FeatureCreator. Two features are equal when their names match
 * (both null counts as a match) and their getVersion values match. hashCode and toString use the
 * same two values.
 */
package app.services;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;
import refreshPorraFragment.ObjectUtil;

public class Feature extends ParcelableBase {

    @Deprecated
    private final int legacyVersion;

    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();
    private final long version;
    private final String name;

    public Feature(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
        this.legacyVersion = -1;
    }

    public String getName() {
        return this.name;
    }

    public long getVersion() {
        // A stored version of -1 falls back to legacyVersion, so new Feature("x", 5, -1) reports
        // 5. The two-argument constructor stores -1 as legacyVersion, so new Feature("x", -1)
        // reports -1.
        return this.version == -1 ? (long) this.legacyVersion : this.version;
    }

    public final boolean equals(Object i) {
        if (i instanceof Feature) {
            Feature b2 = (Feature) i;
            if (((this.getName() != null && this.getName().equals(b2.getName())) || (this.getName() == null && b2.getName() == null))
                    && this.getVersion() == b2.getVersion()) {
                return true;
            }
        }

        return false;
    }

    public final int hashCode() {
        return ObjectUtil.hash(new Object[]{this.getName(), Long.valueOf(this.getVersion())});

    }

    public final String toString() {
        ObjectUtil.Description description = ObjectUtil.describe(this);
        description.add("name", this.getName());
        description.add("version", Long.valueOf(this.getVersion()));
        return description.toString();
    }

    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.begin(parcel);
        ParcelWriter.writeString(parcel, 1, this.getName(), false);
        // Field 2 carries the raw legacy value and field 3 the resolved version, so a reader gets
        // both.
        ParcelWriter.writeInt(parcel, 2, this.legacyVersion);
        ParcelWriter.writeLong(parcel, 3, this.getVersion());
        ParcelWriter.finish(parcel, start);

    }



}
