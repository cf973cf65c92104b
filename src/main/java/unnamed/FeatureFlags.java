/*
 * Tells which optional WebView features the app can use on this device. The service worker
 * settings come with the framework from API 24; document-start scripts need a WebView provider
 * that offers them beyond the framework API, which the framework WebView does not, so the page
 * scripts then run from MainWebViewClient's page callbacks instead.
 */
package unnamed;

import android.os.Build;

public final class FeatureFlags {
    public static boolean isFeatureSupported(String feature) {
        return feature.startsWith("SERVICE_WORKER_") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
