/*
 * Holds the one service worker controller handle of the app.
 */
package unnamed;

public final class AppHolder {
    public static final AppHolder INSTANCE = new AppHolder();

    public final Object value = new ServiceWorkerHandle();
}
