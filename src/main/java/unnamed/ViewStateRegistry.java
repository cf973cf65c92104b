/*
 * Holds a weak map of views; nothing reads it.
 */
package unnamed;

import java.util.WeakHashMap;

public final class ViewStateRegistry {
    public static final WeakHashMap<Object, Object> viewMap = new WeakHashMap<>();
}
