/*
 * Holds a static weak map of views.
 */
package unnamed;

import java.util.WeakHashMap;

public final class ViewHelper {
    public static final WeakHashMap<Object, Object> viewMap = new WeakHashMap<>();
}
