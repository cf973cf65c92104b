/*
 * Holds the weak map of views that PopupAnimationListener reads before refreshing a view.
 */
package unnamed;

import java.util.WeakHashMap;

public final class ViewStateRegistry {
    public static final WeakHashMap<Object, Object> viewMap = new WeakHashMap<>();
}
