package io.qualetec.android;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored session and settings. */
public class Prefs {
    private static final String DEFAULT_BACKEND_URL = "https://api.orbis.example";
    private final SharedPreferences prefs;

    public Prefs(Context context) {
        prefs = context.getSharedPreferences("qualetec", Context.MODE_PRIVATE);
    }

    public String getToken() { return prefs.getString("token", null); }

    public void setToken(String value) { prefs.edit().putString("token", value).apply(); }

    public String getDeviceId() { return prefs.getString("device_id", null); }

    public void setDeviceId(String value) { prefs.edit().putString("device_id", value).apply(); }

    public String getTrustToken() { return prefs.getString("trust_token", null); }

    public void setTrustToken(String value) { prefs.edit().putString("trust_token", value).apply(); }

    public String getVpnPlan() { return prefs.getString("vpn_plan", "free"); }

    public void setVpnPlan(String value) { prefs.edit().putString("vpn_plan", value).apply(); }

    /** The backend's base URL; a stored "backend_url" points the app at another backend. */
    public String getBackendUrl() { return prefs.getString("backend_url", DEFAULT_BACKEND_URL); }
}
