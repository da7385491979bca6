package ubisoft.mobile.mobileSDK;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

// The Facebook dialogs that the social bindings show, made for the game's activity
public class FacebookBindings
{
	public static ShareDialog s_ShareDialog;
	public static GameRequestDialog s_RequestDialog;

	/**
	 * Called once by the game's native side, after Utils.SetGameActivity.
	 */
	public static void Initialize(String p_appId)
	{
		FacebookSdk.setApplicationId(p_appId);
		FacebookSdk.sdkInitialize(Utils.GetAppContext());

		s_ShareDialog = new ShareDialog(Utils.GetGameActivity());
		s_RequestDialog = new GameRequestDialog(Utils.GetGameActivity());
	}
}
