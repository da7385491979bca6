package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.content.Context;

// Logging and the game's activity for the mobile SDK's bindings
public class Utils
{
	private final static String TAG = "[MSDK]";

	private static Activity s_gameActivity;

	/**
	 * A service of the SDK, handed to the request hooks.
	 */
	public static class msdk_Service
	{
	}

	/**
	 * Called once by the game when it starts the SDK.
	 */
	public static void SetGameActivity(Activity p_activity)
	{
		s_gameActivity = p_activity;
	}

	public static Activity GetGameActivity()
	{
		return s_gameActivity;
	}

	public static Context GetAppContext()
	{
		return s_gameActivity.getApplicationContext();
	}

	/**
	 * Levels: 1 information, 3 warning, 4 error.
	 */
	public static void LogT(String p_tag, int p_level, String p_msg)
	{
		int priority = p_level >= 4 ? android.util.Log.ERROR : p_level == 3 ? android.util.Log.WARN : android.util.Log.INFO;
		android.util.Log.println(priority, p_tag, p_msg);
	}

	public static void Log(int p_level, String p_msg)
	{
		LogT(TAG, p_level, p_msg);
	}
}
