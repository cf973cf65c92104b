/*
 * Static wrappers that each make a single framework call on the service worker settings.
 */
package unnamed;

import android.webkit.ServiceWorkerWebSettings;

public final class ServiceWorkerSettingsUtil {
    public static void setCacheMode(ServiceWorkerWebSettings settings, int mode) {
        settings.setCacheMode(mode);
    }

    public static void setAllowContentAccess(ServiceWorkerWebSettings settings, boolean allow) {
        settings.setAllowContentAccess(allow);
    }

    public static void setAllowFileAccess(ServiceWorkerWebSettings settings, boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    public static void setBlockNetworkLoads(ServiceWorkerWebSettings settings, boolean block) {
        settings.setBlockNetworkLoads(block);
    }
}
