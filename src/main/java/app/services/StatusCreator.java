/*
 * Rebuilds Status2 objects from parcels in the ParcelReader field layout. It reads the header to
 * find the end offset, then walks field headers until the read position reaches that offset.
 */
package app.services;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class StatusCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int statusCode = 0;
        String message = null;
        PendingIntent pendingIntent = null;
        int versionCode = 0;
        // Fields may come in any order. Ids 1 to 4 fill versionCode, statusCode, pendingIntent and
        // message, unknown ids are skipped, and absent fields keep 0 or null.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    statusCode = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    pendingIntent = ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 4:
                    message = ParcelReader.readString(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow the constructor order of version, status, intent and message, not the
        // field id order.
        return new Status2(versionCode, statusCode, pendingIntent, message);
    }

    public final Object[] newArray(int i) {
        return new Status2[i];
    }

}
