/*
 * Holds the weak map of views that AlertDialogWrapper reads before setting scroll indicators.
 */
package unnamed;

import java.util.WeakHashMap;

public final class ViewHelper {
    public static final WeakHashMap<Object, Object> viewMap = new WeakHashMap<>();
}
