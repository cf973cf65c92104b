/*
 * Static wrapper that reports whether a ViewGroup clips its children to its padding; the group
 * passed in must be non-null.
 */
package unnamed;

import android.view.ViewGroup;

/**
 * Helper for accessing features in {@link android.view.ViewGroup}.
 *
 * @see #isClipToPadding(ViewGroup) ViewGroup#getClipToPadding()
 */
public abstract class ViewGroupHelper {
    public static boolean isClipToPadding(ViewGroup viewGroup) {
        return viewGroup.getClipToPadding();
    }
}
