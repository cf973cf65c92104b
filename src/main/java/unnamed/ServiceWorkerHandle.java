/*
 * The app's handle on the framework's service worker controller, looked up when its settings
 * are first asked for.
 */
package unnamed;

import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

public final class ServiceWorkerHandle {
    public final ServiceWorkerWebSettings getSettings() {
        return ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
    }
}
