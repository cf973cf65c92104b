/*
 * Parcelable state that stores a search view's iconified flag on top of the superclass state. The
 * Parcel constructor must read fields in the same order that writeToParcel writes them: super
 * state first, then the boxed flag.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used to save and restore the state of {@link SearchView}.
 */

public final class SearchViewSavedState extends AbsSavedState {
    public boolean isIconified;

    public SearchViewSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        this.isIconified = (Boolean) source.readValue(null);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(isIconified);
    }

    @Override
    public final String toString() {
        return "SearchView.SavedState"
                + "{"
                + Integer.toHexString(System.identityHashCode(this))
                + " isIconified="
                + isIconified
                + "}";
    }

    /**
     * Parcel readers find this type through CREATOR.
     */
    public static final Creator<SearchViewSavedState> CREATOR = new SavedStateCreator(11);

    /**
     * Used when saving: it wraps the parent state, and isIconified stays false until it is
     * assigned.
     */
    public SearchViewSavedState(Parcelable superState) {
        super(superState);
    }
}
