/*
 * Bridges Unity to Android runtime permissions. Each entry point maps an integer enum to a
 * permission string, then checks or requests it on the given Activity, and reports the outcome
 * back through UnityPlayer.UnitySendMessage to the AndroidPermissionGranter GameObject.
 * grantPermission adds a headless Fragment whose onStart records in the static isTryingAgain flag
 * whether a rationale could be shown, and then requests the permission. The fragment's result
 * handler reads that flag to choose the granted, denied or don't-ask-again callback, then removes
 * itself. checkPermissions only reports the current state without prompting, goToSettings opens
 * the app's system settings page, and two helpers expose the elapsed-realtime clock.
 */
package com.calranor.hfx.unityplugins;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidPermissionGranter
{
    /**
     * Message payloads passed to the Unity callbacks; the Unity side receives them as the method's
     * string argument.
     */
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    /**
     * Unity GameObject that receives every UnitySendMessage from this class; the constants after
     * it are method names on that object.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "AndroidPermissionGranter";
    private static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackInternal";
    private static final String UNITY_DENIED_CALLBACK_METHOD_NAME = "PermissionRequestDeniedCallback";
    private static final String UNITY_DONT_ASK_AGAIN_CALLBACK_METHOD_NAME = "PermissionRequestDontAskAgainCallback";
    private static final String UNITY_CHECK_PERMISSION_CALLBACK_METHOD_NAME = "CheckPermissionsCallback";

    /**
     * Set when a rationale could be shown before the request. The result handler reads it to tell
     * an ordinary denial from "don't ask again". Each request sets or clears it.
     */
    private static boolean isTryingAgain = false;
    
    /**
     * Maps the Unity-side enum value to a manifest permission: 0 gives WRITE_EXTERNAL_STORAGE and
     * 1 gives ACCESS_COARSE_LOCATION. Any other value is logged and thrown, and both callers turn
     * that into a PERMISSION_DENIED message.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnum) throws Exception
    {
        final String permission;
        
        switch(permissionEnum)
        {
            case 0:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case 1:
                permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;
            default:
                Log.e("AndroidPermissionGranter", "Error. Unknown permissionEnum " + permissionEnum);
                throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
        }

        return permission;
    }

    /**
     * Opens this app's details page in system settings, where the user can grant a permission
     * refused with don't ask again; does nothing for a null Activity.
     */
    public static void goToSettings(Activity currentActivity)
    {
        if(currentActivity != null)
	    {
	    	try
	    	{
	    		Intent intent = new Intent();
	    		Log.i("AndroidPermissionGranter", "goToSettings started");

	    		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

	    		// The package: URI selects which app's details screen is shown, e.g.
	    		// package:com.example.game.
	    		intent.setData(Uri.parse("package:" + currentActivity.getPackageName()));

	    		// NEW_TASK with CLEAR_TASK starts settings in a fresh task, since the game
	    		// Activity is finished right after.
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		currentActivity.startActivity(intent);

	    		UnityPlayer.currentActivity.finish();

	    		Log.i("AndroidPermissionGranter", "goToSettings finished");
	    	}
	    	catch (ActivityNotFoundException e)
	    	{
	    		// Reached when the details screen cannot be resolved; falls back to the general
	    		// application list screen.
	    		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
	    		currentActivity.finish();
	    		currentActivity.startActivity(intent);

	    		Log.i("AndroidPermissionGranter", "goToSettings finished with Exception");
	    	}

	    }
    }

    /**
     * Returns SystemClock.elapsedRealtime(), which counts milliseconds since boot including deep
     * sleep and is unaffected by wall-clock changes.
     */
    public static long GetMonotonicSeconds()
    {
    	return SystemClock.elapsedRealtime();
    }

    /**
     * Logs the same elapsed-realtime value instead of returning it.
     */
    public static void GetMonotonicSecondsStr()
    {
    	Log.i("GetMonotonicSeconds ", String.valueOf(SystemClock.elapsedRealtime()));
    }

    /**
     * Requests the permission for permissionEnum; the answer reaches Unity later through a
     * callback message, not through a return value.
     */
    public static void grantPermission(final Activity currentActivity, final int permissionEnum)
    {
        Log.i("AndroidPermissionGranter", "grantPermission " + permissionEnum);

        // Before API 23 permissions are granted at install time, so success is reported at once
        // without a prompt.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.i("AndroidPermissionGranter", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            return;
        }
        else
        {
            // The enum value doubles as the request code, so the result handler can recognise its
            // own request.
            final int PERMISSIONS_REQUEST_CODE = permissionEnum;
            
            try
            {
                final String permissionFromEnumInt = getPermissionStringFromEnumInt(permissionEnum);
                
                
                // A permission already held is reported as granted without adding the fragment or
                // showing a dialog.
                if(currentActivity.checkCallingOrSelfPermission(permissionFromEnumInt) == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i("AndroidPermissionGranter", "already granted");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED); 
                }
                else
                {
					// Attach a "headless" Fragment to the Activity to get our callback,
					// and to avoid forcing clients using our plugin to override onActivityResult().
					
					final FragmentManager fragmentManager = currentActivity.getFragmentManager();
					
					// onStart runs only once the transaction below has attached and started the
					// fragment, so the request is made from there.
					final Fragment request = new Fragment()
				    {
				        @Override
				        public void onStart()
				        {
				            super.onStart();
				            
							Log.i("AndroidPermissionGranter", "fragment start");
							
							final String[] permissions = { permissionFromEnumInt };
				            
				            Log.i("AndroidPermissionGranter", "fragment start " + permissions[0]);
				            
				            // A rationale is showable only after an earlier denial that was not
				            // marked don't ask again; the flag keeps that pre-prompt state for the
				            // result handler.
				            if(currentActivity.shouldShowRequestPermissionRationale(permissions[0]))
							{
								Log.i("isTrying set to true", "2");
								isTryingAgain = true;
							}
							else
							{
								Log.i("isTrying Not Set", "1");
								isTryingAgain = false;
							}

				            // Fragment.requestPermissions routes the result to this fragment's
				            // onRequestPermissionsResult rather than to the Activity.
				            requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
				        }

				        @Override
				        public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
				        {
				            Log.i("AndroidPermissionGranter", "onRequestPermissionsResult");

				            // Results with another request code are ignored and leave the fragment
				            // attached.
				            if(requestCode == PERMISSIONS_REQUEST_CODE)
							{
								if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
									Log.i("AndroidPermissionGranter", PERMISSION_GRANTED);
									UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
								}
								else
								{
									// Compares the rationale state before and after the prompt:
									// true then false means the user just chose don't ask again,
									// while true then true is a plain denial sent to the denied
									// callback.
									if(isTryingAgain){
										if(currentActivity.shouldShowRequestPermissionRationale(permissions[0]) == false){
											Log.i("AndroidPermissionGranter", PERMISSION_DENIED);
											UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_DONT_ASK_AGAIN_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
										}else {
											Log.i("AndroidPermissionGranter", "Permission denied without never asked again");
											UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_DENIED_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
										}
									}else{
										// With no rationale before the prompt, a rationale now
										// means a first ordinary denial, reported on the main
										// callback; still no rationale means the system refused
										// without asking, reported as don't ask again.
										if(currentActivity.shouldShowRequestPermissionRationale(permissions[0])){
											Log.i("AndroidPermissionGranter", PERMISSION_DENIED);
											UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
										}else
										{
											Log.i("AndroidPermissionGranter", PERMISSION_DENIED);
											UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_DONT_ASK_AGAIN_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
										}
									}
								}

								// The fragment removes itself after reporting, so a later call
								// adds a fresh one.
								final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
								fragmentTransaction.remove(this);
								fragmentTransaction.commit();
							}
				        }
				    };
				    // Retaining the instance keeps the same fragment, with its pending request,
				    // across configuration changes such as rotation.
				    request.setRetainInstance(true);
				    
				    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();         
				    // Container id 0 adds the fragment without any view, since it exists only to
				    // receive the callback.
				    fragmentTransaction.add(0, request);
				    fragmentTransaction.commit();
                }
            }
            catch(Exception error)
            {
                // An unknown enum, or any failure while setting up the request, is reported to
                // Unity as a denial on the main callback.
                Log.w("[AndroidPermissionGranter]", String.format("Unable to request permission: %s", error.getMessage()));
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
            }
        }
    }

    /**
     * Reports the current grant state to CheckPermissionsCallback without prompting the user; an
     * unknown enum is reported as denied.
     */
    public static void checkPermissions(final Activity currentActivity, final int permissionEnum)
    {
        Log.i("AndroidPermissionGranter", "grantPermission " + permissionEnum);

        // Below API 23 this branch reports granted, matching grantPermission.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.i("AndroidPermissionGranter", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CHECK_PERMISSION_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            return;
        }
        else
        {

            try
            {
                final String permissionFromEnumInt = getPermissionStringFromEnumInt(permissionEnum);


                if(currentActivity.checkCallingOrSelfPermission(permissionFromEnumInt) == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i("AndroidPermissionGranter", "already granted");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CHECK_PERMISSION_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                }
                else
                {
                	Log.i("AndroidPermissionGranter", "Not granted");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CHECK_PERMISSION_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
                }
            }
            catch(Exception error)
            {
                Log.w("[AndroidPermissionGranter]", String.format("Unable to request permission: %s", error.getMessage()));
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CHECK_PERMISSION_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
            }
        }
    }
}
