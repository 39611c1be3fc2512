package plus.parcel;

import android.os.Parcelable;

/** Contents that travel in a Parcel. */
public interface ParcelContents extends Parcelable {
}
