/*
 * Adds a script that runs at the start of each document whose origin matches the rules. Only a
 * WebView provider with that feature can do it (FeatureFlags "DOCUMENT_START_SCRIPT"); the
 * framework WebView cannot, so the call is refused as unsupported.
 */
package unnamed;

import android.webkit.WebView;

import java.util.Set;

public final class ScriptInjector {
    public static void addDocumentStartScript(WebView webView, String script, Set<String> allowedOriginRules) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
