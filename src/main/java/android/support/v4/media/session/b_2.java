/*
 * One Parcelable.Creator class serves five parcelable types. The int a, chosen at construction,
 * decides which type createFromParcel builds and which array type newArray allocates. Both methods
 * switch on the same values, so a creator of a given kind reads and sizes just one type.
 */
package android.support.v4.media.session;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

public final class b_2 implements Parcelable.Creator {
    /**
     * Kind 0 is the result-receiver wrapper, 1 the queue item, 2 the token and 3 the volume info;
     * any other value means PlaybackStateCompat.
     */
    public final int a;

    public b_2(int type) {
        this.a = type;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (a) {
            case 0: {
                MediaSessionCompat$ResultReceiverWrapper resultReceiver = new MediaSessionCompat$ResultReceiverWrapper();
                // The platform ResultReceiver creator reads the receiver from the parcel, and the
                // wrapper keeps it in its field b.
                resultReceiver.b = ResultReceiver.CREATOR.createFromParcel(parcel);
                return resultReceiver;
            }
            case 1:
                return new MediaSessionCompat$QueueItem(parcel);
            case 2: {
                // A null class loader makes readParcelable use the default loader.
                Parcelable inner = parcel.readParcelable(null);
                return new MediaSessionCompat$Token(inner);
            }
            case 3: {
                ParcelableVolumeInfo info = new ParcelableVolumeInfo();
                // The five ints are read in the order b, f, g, h, e, so the writer of the parcel
                // must have written them in that same order.
                info.b = parcel.readInt();
                info.f = parcel.readInt();
                info.g = parcel.readInt();
                info.h = parcel.readInt();
                info.e = parcel.readInt();
                return info;
            }
            default:
                return new PlaybackStateCompat(parcel);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (a) {
            case 0:
                return new MediaSessionCompat$ResultReceiverWrapper[size];
            case 1:
                return new MediaSessionCompat$QueueItem[size];
            case 2:
                return new MediaSessionCompat$Token[size];
            case 3:
                return new ParcelableVolumeInfo[size];
            default:
                return new PlaybackStateCompat[size];
        }
    }
}
