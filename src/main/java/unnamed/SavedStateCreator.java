/*
 * Parcel creator of saved states; kind 11 is SearchViewSavedState, the only one made.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedStateCreator implements Parcelable.Creator<SearchViewSavedState> {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final SearchViewSavedState createFromParcel(Parcel source) {
        return new SearchViewSavedState(source, null);
    }

    @Override
    public final SearchViewSavedState[] newArray(int size) {
        return new SearchViewSavedState[size];
    }
}
