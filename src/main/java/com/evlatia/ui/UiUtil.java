/*
 * Static Activity helpers. They show and hide the soft keyboard for the focused view, pin the
 * screen to its current orientation and release it, and check the platform API level. They also
 * load a drawable on both old and new API levels and show the app's version name.
 */
package com.evlatia.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

public class UiUtil {

	private static final String TAG = "UiUtil";  
    
	/**
	 * Does nothing when no view in the activity has focus, because the window token comes from
	 * that view.
	 */
	public static void hideKeyboard(Activity aActivity) {
		
		Log.v(TAG, "hideKeyboard: START");
		
    	View v = aActivity.getCurrentFocus();

    	if (v != null) {   
    		InputMethodManager imm = (InputMethodManager) aActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }

	/**
	 * Likewise does nothing without a focused view. Flags of 0 ask for the keyboard with no extra
	 * options.
	 */
	public static void showKeyboard(Activity aActivity) {
		
		Log.v(TAG, "showKeyboard: START");
		
    	View v = aActivity.getCurrentFocus();

    	if (v != null) {
    		
    		InputMethodManager imm = (InputMethodManager) aActivity.getSystemService(Context.INPUT_METHOD_SERVICE);    		
    		
    		imm.showSoftInput(v, 0);
    	}
    }
		
	
	/**
	 * Pins the activity to the orientation it shows now, so it stops rotating. It first works out
	 * whether the device's natural orientation is portrait, then maps each rotation to the
	 * matching fixed orientation. Example: a natural-portrait phone at ROTATION_90 gets
	 * SCREEN_ORIENTATION_LANDSCAPE. A natural-landscape tablet at ROTATION_90 gets
	 * SCREEN_ORIENTATION_PORTRAIT instead.
	 */
	@SuppressWarnings("deprecation")
	public static void lockScreenOrientation(Activity aActivity) {
	    
	    Log.v(TAG, "lockScreenOrientation([Activity]): START");

		final int rotation = aActivity.getWindowManager().getDefaultDisplay().getRotation();
		

	    @SuppressWarnings("deprecation")
		DisplayMetrics dm = new DisplayMetrics();
	    aActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	    
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
		    
    	// && binds tighter than ||, so this reads as (rotation 0 or 180 and taller than wide) or
    	// (rotation 90 or 270 and wider than tall).
    	boolean isPortraitDefault =
    		(((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (height > width)) 
			|| ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (width > height);
	      
    	if (isPortraitDefault) {
	    	
	      	switch (rotation) {
		      	
		      	case Surface.ROTATION_0:
		      		aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		      		break;
		      	
		      	case Surface.ROTATION_90:
		      		aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		      		break;
		      	
		      	case Surface.ROTATION_180:
		      		aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		      		break; 
		      		
		      	case Surface.ROTATION_270:
		      		aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		      		break;
	      		
		      	default:
	      			Log.e(TAG, "Unknown screen orientation. Defaulting to portrait.");
	      			aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	      			break;
	      	}      		
    	} else {

    		// On a natural-landscape device, rotation 0 is landscape and a quarter turn gives
    		// portrait.
    		switch (rotation) {
    		
    			case Surface.ROTATION_0:
    				aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    				break;

    			case Surface.ROTATION_90:
    				aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    				break;
	      		
    			case Surface.ROTATION_180:
    				aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    				break;
	      		
    			case Surface.ROTATION_270:
    				aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    				break; 
	      		
    			default:
    				Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
    				aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    				break;
    		}
    	}    		
	  }

	  /**
	   * Releases lockScreenOrientation by letting the sensor pick any of the four orientations
	   * again.
	   */
	  public static void unlockScreenOrientation(Activity aActivity) {
		  
	      Log.v(TAG, "unlockScreenOrientation([Activity]): START");

	      aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}	  
	

	/**
	 * Tests for an exact match with the running API level. isAndroidMinVersion is the at-least
	 * form.
	 */
	public static boolean isAndroidVersion(final int aVersionCode) {
		
		return (Build.VERSION.SDK_INT == aVersionCode);
	}
	
	public static boolean isAndroidMinVersion(final int aMinimumVersionCode) {
		
		return (Build.VERSION.SDK_INT >= aMinimumVersionCode);		
	}		
	
	/**
	 * From API 21 the drawable is resolved with the context's theme. Older levels use the
	 * single-argument getDrawable.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setImage(final Context aContext, ImageView aImageView, final int aDraweableResId) {
		
		if (isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP)) {
			
			aImageView.setImageDrawable(aContext.getResources().getDrawable(aDraweableResId, aContext.getTheme()));
		}
		else {
			aImageView.setImageDrawable(aContext.getResources().getDrawable(aDraweableResId));			
		}
	}
	
	/**
	 * Shows the package's versionName as "Version: " followed by the name. If the package lookup
	 * fails, the view keeps its old text.
	 */
	public static void setVersionNumber(Activity aActivity, TextView aVersionView){
		
		 
		try {
			PackageInfo pInfo = aActivity.getPackageManager().getPackageInfo(aActivity.getPackageName(), 0);
			String versionName = String.format("Version: %1$s", pInfo.versionName); 
			
			aVersionView.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

	}  
}
