/*
 * Gives every subclass a fixed describeContents result of zero, which subclasses cannot override.
 */
package plus.parcel;

public abstract class AbstractParcelContents implements ParcelContents {
    @Override
    public final int describeContents() {
        return 0;
    }
}
