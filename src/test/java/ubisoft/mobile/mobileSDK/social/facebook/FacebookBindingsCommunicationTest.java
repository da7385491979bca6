/*
 * Checks the Facebook share, request and wall bindings through the screens they launch. setUp
 * repeats the game's start order: create the activity, grant INTERNET, hand the activity to Utils,
 * then call FacebookBindings.Initialize, which needs the activity already set. dialogParams takes
 * the next intent started for result, requires it to be FacebookActivity with the given action,
 * and returns its params for assertions. The remaining tests cover return values for unknown share
 * types, the wall address with and without the Facebook app, and video shares, which need both the
 * storage permission and an existing file.
 */
package ubisoft.mobile.mobileSDK.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.facebook.internal.NativeProtocol;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ubisoft.mobile.mobileSDK.FacebookBindings;
import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;

@RunWith(RobolectricTestRunner.class)
public class FacebookBindingsCommunicationTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		// What the game does at its start, and the system at install.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// INTERNET is granted as the system would grant it at install, before the SDK starts.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Utils.SetGameActivity(activity);
		// Must follow SetGameActivity, because Initialize builds its dialogs on
		// Utils.GetGameActivity.
		FacebookBindings.Initialize("1234567890");
	}

	/** The params of the Facebook dialog that was started, checking its action. */
	private Bundle dialogParams(String action)
	{
		// Takes one intent off the queue, so each dialogParams call matches exactly one
		// dialog-opening call.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
		Bundle args = started.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
		assertEquals(action, args.getString("action"));
		return args.getBundle("params");
	}

	private static Bundle share(String... keysAndValues)
	{
		// Takes keys and values in turn, so the count must be even. For example, share("type",
		// "link") gives {type=link}.
		Bundle params = new Bundle();
		for(int i = 0; i < keysAndValues.length; i += 2)
			params.putString(keysAndValues[i], keysAndValues[i + 1]);
		return params;
	}

	private static Invitation.msdk_InvitationRecipient recipient(String userId)
	{
		Invitation.msdk_InvitationRecipient recipient = new Invitation.msdk_InvitationRecipient();
		recipient.userId = userId;
		return recipient;
	}

	@Test
	public void linkShareOpensFeedDialogWithTheLink()
	{
		assertEquals(true, FacebookBindingsCommunication.OpenShareDialog(share("type", "link", "link", "https://example.com/horse"), "1234567890"));

		assertEquals("https://example.com/horse", dialogParams("feed").getString("link"));
	}

	@Test
	public void ogStoryCarriesNamespacedActionAndProperties() throws Exception
	{
		// The first array's pair gives story property "score" = "10", and the trailing
		// "ns:unpaired" has no value and is dropped. The object type "ns:level" becomes the object
		// "level" with the title. The second array gives data {"rank":"3"}, and the pair with the
		// empty key is skipped.
		assertEquals(true, FacebookBindingsCommunication.OpenShareDialogOGStory("ns", "Title", "Desc", "win", "ns:level",
			new String[] { "ns:score", "10", "ns:unpaired" }, new String[] { "ns:rank", "3", "", "skipped" }));

		Bundle params = dialogParams("share_open_graph");
		assertEquals("ns:win", params.getString("action_type"));
		JSONObject story = new JSONObject(params.getString("action_properties"));
		assertEquals("10", story.getString("score"));
		assertFalse(story.has("unpaired"));
		JSONObject level = story.getJSONObject("level");
		assertEquals("Title", level.getString("title"));
		assertEquals("{\"rank\":\"3\"}", level.getJSONObject("data").toString());
	}

	@Test
	public void gameRequestCarriesRecipientsDataObjectAndAction()
	{
		Invitation.msdk_InvitationRequest request = new Invitation.msdk_InvitationRequest();
		request.message = "Come ride";
		request.title = "Horses";
		request.recipients = new Invitation.msdk_InvitationRecipient[] { recipient("1"), recipient("2") };
		request.extras = Collections.singletonMap("a", "x");
		request.type = Invitation.msdk_InvitationActionType.MSDK_INVITATION_SEND_OBJECT;
		request.objectId = "42";
		FacebookBindingsCommunication.CallSendRequest(request);

		Bundle params = dialogParams("apprequests");
		// Recipients are joined with ", ". The extras are written as {"extras":{"a" : "x"}}, with
		// spaces around the inner colon.
		assertEquals("1, 2", params.getString("to"));
		assertEquals("{\"extras\":{\"a\" : \"x\"}}", params.getString("data"));
		assertEquals("42", params.getString("object_id"));
		assertEquals("send", params.getString("action_type"));

		request.type = Invitation.msdk_InvitationActionType.MSDK_INVITATION_TURN;
		FacebookBindingsCommunication.CallSendRequest(request);

		params = dialogParams("apprequests");
		assertEquals("turn", params.getString("action_type"));
		// The object id is sent only with the send action, so a turn request carries none.
		assertNull(params.getString("object_id"));

		request.type = null;
		FacebookBindingsCommunication.CallSendRequest(request);
		// A request with no type opens no dialog.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void openWallUsesFacebookAppWhenInstalled()
	{
		String page = "https://www.facebook.com/horses";
		FacebookBindingsCommunication.OpenWall(page);
		assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());

		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebookApp);
		FacebookBindingsCommunication.OpenWall(page);
		assertEquals("fb://facewebmodal/f?href=" + page, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareWithoutKnownTypeReturnsFalse()
	{
		assertFalse(FacebookBindingsCommunication.OpenShareDialog(share("link", "https://example.com/horse"), "1234567890"));
		// A missing "type" and an unknown "poll" type both return false.
		assertFalse(FacebookBindingsCommunication.OpenShareDialog(share("type", "poll"), "1234567890"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void videoShareNeedsStoragePermissionAndALocalFile() throws Exception
	{
		java.io.File clip = new java.io.File(activity.getFilesDir(), "clip.mp4");
		clip.createNewFile();
		// The file exists, but without READ_EXTERNAL_STORAGE the share is refused.
		assertFalse(FacebookBindingsCommunication.OpenShareDialog(share("type", "video", "source", clip.getPath()), "1234567890"));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// With the permission granted, a path with no file behind it is still refused. Only the
		// existing file succeeds.
		assertFalse(FacebookBindingsCommunication.OpenShareDialog(share("type", "video", "source", clip.getPath() + ".missing"), "1234567890"));
		assertEquals(true, FacebookBindingsCommunication.OpenShareDialog(share("type", "video", "source", clip.getPath()), "1234567890"));
	}
}
