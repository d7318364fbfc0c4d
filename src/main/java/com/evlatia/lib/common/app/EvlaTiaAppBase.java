/*
 * Keeps app-wide static handles to the default shared preferences, the resources and the
 * application context, and offers static getters that read preference and resource values through
 * them. All three handles are set only in onCreate, and every getter throws IllegalStateException
 * until then, so callers must run after the Application has been created. A subclass can return a
 * preference XML resource id so that its default values are written before the preferences are
 * first fetched.
 */
package com.evlatia.lib.common.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.Set;

public abstract class EvlaTiaAppBase extends Application {

    /**
     * Static so one copy serves the whole process. It stays null until onCreate assigns it.
     */
    private static SharedPreferences mSharedPref = null;
    private static Resources mResources = null;
    private static Context mContext = null;

    /**
     * Returns the application context, not an Activity, so it is not bound to any screen's
     * lifecycle.
     */
    public static Context getContext() {
        if (null == mContext) {
            throw new IllegalStateException("EvlaTiaAppBase mContext is not set.");
        }
        return mContext;
    }

    /**
     * For all the preference getters, a missing key yields defaultValue. A key stored under
     * another type makes SharedPreferences throw ClassCastException.
     */
    public static String getPreferenceString(String key, String defaultValue) {

        if (null == mSharedPref) {
            throw new IllegalStateException("EvlaTiaAppBase mSharedPref is not set.");
        }
        return mSharedPref.getString(key, defaultValue);
    }

    public static Set<String> getPreferenceStringSet(String key, Set<String> defaultValue) {
        if (null == mSharedPref) {
            throw new IllegalStateException("EvlaTiaAppBase mSharedPref is not set.");
        }
        return mSharedPref.getStringSet(key, defaultValue);
    }

    public static boolean getPreferenceBoolean(String key, boolean defaultValue) {
        if (null == mSharedPref) {
            throw new IllegalStateException("EvlaTiaAppBase mSharedPref is not set.");
        }
        return mSharedPref.getBoolean(key, defaultValue);
    }

    public static float getPreferenceFloat(String key, float defaultValue) {
        if (null == mSharedPref) {
            throw new IllegalStateException("EvlaTiaAppBase mSharedPref is not set.");
        }
        return mSharedPref.getFloat(key, defaultValue);
    }

    public static int getPreferenceInt(String key, int defaultValue) {
        if (null == mSharedPref) {
            throw new IllegalStateException("EvlaTiaAppBase mSharedPref is not set.");
        }
        return mSharedPref.getInt(key, defaultValue);
    }

    public static long getPreferenceLong(String key, long defaultValue) {
        if (null == mSharedPref) {
            throw new IllegalStateException("EvlaTiaAppBase mSharedPref is not set.");
        }
        return mSharedPref.getLong(key, defaultValue);
    }

    public static int getResourceInteger(int id) {
        if (null == mResources) {
            throw new IllegalStateException("EvlaTiaAppBase mResources is not set.");
        }
        return mResources.getInteger(id);
    }

    /**
     * formatArgs fill the resource's format specifiers. For example, "%1$d items" with 3 gives "3
     * items".
     */
    @NonNull
    public static String getResourceString(int id, Object... formatArgs) {
        if (null == mResources) {
            throw new IllegalStateException("EvlaTiaAppBase mResources is not set.");
        }
        return mResources.getString(id, formatArgs);
    }

    @NonNull
    public static CharSequence getResourceText(int id) {
        if (null == mResources) {
            throw new IllegalStateException("EvlaTiaAppBase mResources is not set.");
        }
        return mResources.getText(id);
    }

    /**
     * The result is a packed ARGB int, not a resource id.
     */
    public static int getResourceColor(int id) {
        if (null == mResources) {
            throw new IllegalStateException("EvlaTiaAppBase mResources is not set.");
        }
        return mResources.getColor(id);
    }

    /**
     * The result is in pixels, scaled by the current display metrics, and kept as a float without
     * rounding.
     */
    public static float getResourceDimension(int id) {
        if (null == mResources) {
            throw new IllegalStateException("EvlaTiaAppBase mResources is not set.");
        }
        return mResources.getDimension(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 0 means no preference resource. With readAgain false, setDefaultValues writes the
        // defaults only the first time it runs, so values the user has changed are not reset.
        if (0 != getPreferenceResourceId()) {
            PreferenceManager.setDefaultValues(this, getPreferenceResourceId(), false);
        }
        // Assigned after the defaults are written, so later reads already see them.
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mResources = getResources();
        mContext = getApplicationContext();
    }

    /**
     * Return the Application Preference resource id
     * @return Application Preference resource id
     */
    protected int getPreferenceResourceId() {
        // The default of 0 skips setting default values. Subclasses override this to name their
        // preference XML.
        return 0;
    }
}
