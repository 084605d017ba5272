package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Small helpers shared by the screens: network state, the app's default preferences, distances
 * and reverse geocoding.
 */
public class AppUtils {

    // True when there is an active network and it is connected
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    // Stores the value under key with the setter that matches its class; anything else is kept as text
    public static void savePreference(Context context, Object value, String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    // Reads key as the given type, or returns defaultValue when it was never saved
    public static Object getPreference(Context context, String key, PreferenceType type, Object defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch (type) {
            case BOOLEAN:
                return preferences.getBoolean(key, (Boolean) defaultValue);
            case INT:
                return preferences.getInt(key, (Integer) defaultValue);
            case LONG:
                return preferences.getLong(key, (Long) defaultValue);
            case FLOAT:
                return preferences.getFloat(key, (Float) defaultValue);
            default:
                return preferences.getString(key, (String) defaultValue);
        }
    }

    // Distance in metres between two points
    public static float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    // First address line at the point, or "-" when the geocoder finds none or fails
    public static String getAddress(Context context, double latitude, double longitude) {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            Log.d("AppUtils", "getAddress: " + e);
        }
        return "-";
    }
}
