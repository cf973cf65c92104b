/*
 * JavaScript bridge (ZhibaoAppIcon / NativeAppIcon) that reads and switches the launcher icon.
 * The choice is stored in the zhibao_app_icon preferences and applied by enabling one of the two
 * activity-aliases and disabling the other; MainActivity applies the stored choice at start.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppIconManager {
    public static final String PREFS_NAME = "zhibao_app_icon";
    public static final String KEY_ICON_ID = "icon_id";
    public static final String ICON_DEFAULT = "default";
    public static final String ICON_MIC_SHIELD = "mic_shield";

    public final Context context;

    public AppIconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public String getCurrentIcon() {
        return iconJson(currentIconId());
    }

    @JavascriptInterface
    public String setIcon(String iconId) {
        if (!ICON_DEFAULT.equals(iconId) && !ICON_MIC_SHIELD.equals(iconId)) {
            JSONObject response = new JSONObject();
            try {
                response.put("ok", false);
                response.put("code", "unknown_icon");
                response.put("message", "Unknown icon id.");
            } catch (JSONException ignored) {
            }
            return response.toString();
        }
        prefs().edit().putString(KEY_ICON_ID, iconId).apply();
        PackageManager packageManager = context.getPackageManager();
        setComponentEnabled(context, packageManager, "MainActivityDefaultIcon", ICON_DEFAULT.equals(iconId));
        setComponentEnabled(context, packageManager, "MainActivityMicShieldIcon", ICON_MIC_SHIELD.equals(iconId));
        return iconJson(iconId);
    }

    // Same reading as MainActivity.onCreate: anything but mic_shield counts as default.
    public final String currentIconId() {
        return ICON_MIC_SHIELD.equals(prefs().getString(KEY_ICON_ID, ICON_MIC_SHIELD)) ? ICON_MIC_SHIELD : ICON_DEFAULT;
    }

    public final SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // DONT_KILL_APP keeps the running app alive while the launcher entry changes.
    public static void setComponentEnabled(Context context, PackageManager packageManager, String aliasName, boolean enabled) {
        ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + aliasName);
        packageManager.setComponentEnabledSetting(component,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static String iconJson(String iconId) {
        JSONObject response = new JSONObject();
        try {
            response.put("ok", true);
            response.put("iconId", iconId);
        } catch (JSONException ignored) {
        }
        return response.toString();
    }
}
