/*
 * Builds Facebook share, wall and game-request content from game parameters and shows it through
 * the Facebook SDK dialogs, using the activity and context supplied by Utils.
 * OpenShareDialogOGStory turns flat key/value arrays into an Open Graph object and action.
 * OpenShareDialog reads a Bundle and picks link, video or photo content by its type entry.
 * OpenWall opens a page in the Facebook app or elsewhere, and CallSendRequest builds either an app
 * invite or a game request with recipients and JSON extras. Link, video, photo and game-request
 * dialogs are the static s_ShareDialog and s_RequestDialog of FacebookBindings, which must exist
 * before those paths run.
 */
package ubisoft.mobile.mobileSDK.social.facebook;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.FacebookBindings;
import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;

// Facebook sharing, wall and game request helpers
public class FacebookBindingsCommunication
{
	/**
	 * Log tag shared by the Utils.LogT calls in this class.
	 */
	private final static String TAG = "[MSDK Social]";


	public static void CallGetRequests(Utils.msdk_Service p_service)
	{
	}
	
	public static void StatusGetRequests(Utils.msdk_Service p_service)
	{
	}
	
	public static void ResultGetRequests(Utils.msdk_Service p_service)
	{
	}
	
	public static void ReleaseGetRequests(Utils.msdk_Service p_service)
	{
	}
	
	
	/**
	 * Shares an Open Graph story whose action type is namespace:actionType, e.g. namespace mygame
	 * with action run gives mygame:run. The object is attached under p_objType, and the method
	 * always returns true.
	 */
	public static boolean OpenShareDialogOGStory(String p_fbNameSpace, String p_title, String p_desc, String p_actionType, String p_objType, String[] p_actionProperties, String[] p_objProperties)
	{
		Utils.LogT(TAG, 1, "->FacebookBindings.OpenShareDialog() good : OG STORIES ");
		if(p_actionProperties!=null)
			for(int i=0; i<p_actionProperties.length; i++)
				Utils.LogT(TAG, 1, "->p_actionProperties : " + p_actionProperties[i]);
		if(p_objProperties!=null)
			for(int i=0; i<p_objProperties.length; i++)
				Utils.LogT(TAG, 1, "->p_objProperties : " + p_objProperties[i]);
		
		Utils.LogT(TAG, 1, "->p_fbNameSpace : " + p_fbNameSpace);
		Utils.LogT(TAG, 1, "->p_actionType : " + p_actionType);
		Utils.LogT(TAG, 1, "->p_objType : " + p_objType);
		Utils.LogT(TAG, 1, "->title : " + p_title);
		Utils.LogT(TAG, 1, "->desc : " + p_desc);
		
		// Base object fields come from the title, description and type parameters; extra fields
		// are added from p_objProperties below.
		ShareOpenGraphObject.Builder obj = new ShareOpenGraphObject.Builder()
		.putString("og:type", p_objType)
		.putString("og:title", p_title)
		.putString("og:description", p_desc);
		
		// Properties are a flat array of key, value pairs read two at a time. A trailing odd
		// element is ignored, and pairs with a null member or an empty key are skipped, e.g.
		// {"score","10","","x","level"} adds only score=10.
		if(p_objProperties!=null)
		for(int i=0; i+1<p_objProperties.length; i+=2)
		{
			if(p_objProperties[i]!=null && p_objProperties[i+1]!=null)
			if(p_objProperties[i].length()>0)
			{
				Utils.LogT(TAG, 1, "->obj : " + p_objProperties[i] + " " + p_objProperties[i+1]);
				obj.putString(p_objProperties[i], p_objProperties[i+1]);
			}
		}
		
		ShareOpenGraphObject object = obj.build();
		
		// fb:explicitly_shared marks the action as shared by the user's explicit choice.
		ShareOpenGraphAction.Builder action = new ShareOpenGraphAction.Builder()
		.setActionType(p_fbNameSpace+":"+p_actionType)
		.putObject(p_objType, object)
		.putBoolean("fb:explicitly_shared", true);
		
		// Action properties follow the same pair rules as the object properties.
		if(p_actionProperties!=null)
		for(int i=0; i+1<p_actionProperties.length; i+=2)
		{
			if(p_actionProperties[i]!=null && p_actionProperties[i+1]!=null)
			if(p_actionProperties[i].length()>0)
			{
				Utils.LogT(TAG, 1, "->act : " + p_actionProperties[i] + " " + p_actionProperties[i+1]);
				action.putString(p_actionProperties[i], p_actionProperties[i+1]);
			}
		}	
		
		ShareOpenGraphAction story = action.build();
		
		// The object's type name also serves as the preview property, matching the key the object
		// was put under in the action.
		ShareOpenGraphContent sogc = new ShareOpenGraphContent.Builder()
		.setPreviewPropertyName(p_objType)
		.setAction(story).build();
			
		// Uses the static ShareDialog.show with the game activity rather than
		// FacebookBindings.s_ShareDialog.
		ShareDialog.show(Utils.GetGameActivity(), sogc);
	
		return true;
	}
	
	
	/**
	 * Shares link, video or photo content described by p_params. Returns false only for a missing
	 * or unknown type or a failed video check. p_params is modified, since type, pictureType and
	 * dialogType are removed.
	 */
	public static boolean OpenShareDialog(Bundle p_params, String p_appId)
	{
		Utils.LogT(TAG, 1, "->FacebookBindings.OpenShareDialog(p_params)");
		Set<String> keys =  p_params.keySet();
		for(String key : keys)
		{
			Utils.LogT(TAG, 1, "->key : " + key + " : " + p_params.getString(key)); 
		}
	
		
		String type = p_params.getString("type");
		p_params.remove("type");
	
		String imgUrl = p_params.getString("picture");
		p_params.getString("pictureType");
		p_params.remove("pictureType");
		
		String videoUrl = p_params.getString("source");
		
		String linkUrl = p_params.getString("link");
		
		
		String title = p_params.getString("message");
		
		String desc = p_params.getString("description");
		
		boolean useDialog = true; 
		
		// dialogType "0" turns the dialog off for video and photo shares, while any other value,
		// or none, leaves it on; the link branch does not read it.
		if(p_params.getString("dialogType")!=null)
		{
			useDialog = p_params.getString("dialogType").equals("0")?false:true;
			p_params.remove("dialogType");
		}
		
		if(p_params.getString("dialogType")!=null)
			p_params.getString("isExplicit").equals("0");
		p_params.getString("openGraphAction");
	
		if(type == null)
		{
			Utils.LogT(TAG, 4, "FacebookBindings.OpenShareDialog() ERROR : Unknow type of wallpost ");
			return false;
		}
		else if(type.equals("link"))
		{
			if(linkUrl == null && imgUrl != null)
			{
				linkUrl = imgUrl;
				imgUrl = null;
			}
			
			ShareLinkContent content = new ShareLinkContent.Builder()
			.setContentTitle(title)
			.setContentDescription(desc)
			.setImageUrl(imgUrl==null?null:Uri.parse(imgUrl))
			.setContentUrl(linkUrl==null?null:Uri.parse(linkUrl))
			.build();

			// If the dialog cannot show the content, nothing is shown but true is still returned.
			if(FacebookBindings.s_ShareDialog.canShow(content))
			{
				FacebookBindings.s_ShareDialog.show(content);
			}

			return true;

		}
		else if(type.equals("video"))	
		{
			
			// Video shares need a local file and READ_EXTERNAL_STORAGE; without the permission or
			// the file, false is returned.
			String perm = "android.permission.READ_EXTERNAL_STORAGE";
			if(ContextCompat.checkSelfPermission(Utils.GetAppContext(),perm) != PackageManager.PERMISSION_GRANTED)
			{
				Utils.LogT(TAG, 1, "ERROR msdk_facebookShare_shareImpl: Missing READ_EXTERNAL_STORAGE premission ");
				return false;
			}
			
			// A null source becomes an empty path, which fails the exists check below.
			File fileVideoUrl = new File(videoUrl == null ? "" : videoUrl);
			
			if(fileVideoUrl.exists() == false)
			{
				Utils.LogT(TAG, 1, "ERROR msdk_facebookShare_shareImpl: Only local video, online has to go into a link share. Couldn t find the video "+imgUrl);
				return false;
			}
			
			Uri uriVideoPath = Uri.fromFile(fileVideoUrl);
			
			
			
			ShareVideo video = new ShareVideo.Builder()
			.setLocalUrl(uriVideoPath)
			.build();
			ShareVideoContent content = new ShareVideoContent.Builder()
			.setVideo(video)
			.setContentDescription(desc)
			.setContentTitle(title)
			.build();

			// With useDialog off the content is built but nothing is shown, and true is still
			// returned.
			if(useDialog && FacebookBindings.s_ShareDialog.canShow(content)) 
			{
				FacebookBindings.s_ShareDialog.show(content);
			}
			return true;

		}
		else if(type.equals("photo")) 	
		{
			// A photo share with no picture skips this block and falls through to the final return
			// true.
			if(imgUrl != null)
			{
				String perm = "android.permission.READ_EXTERNAL_STORAGE";
				// Unlike the video branch, a missing permission here is only logged and the share
				// continues.
				if(ContextCompat.checkSelfPermission(Utils.GetAppContext(),perm) != PackageManager.PERMISSION_GRANTED)
				{
					Utils.LogT(TAG, 1, "ERROR msdk_facebookShare_shareImpl: Missing READ_EXTERNAL_STORAGE premission ");
				}
				
				Uri uriPhotoPath = null;
				File fileImgUrl = new File(imgUrl);
				// A picture path that does not exist leaves uriPhotoPath null, so the photo is
				// built with no image URI.
				if(fileImgUrl.exists())
				{
					uriPhotoPath = Uri.fromFile(fileImgUrl);
				}
				else
				{
					Utils.LogT(TAG, 1, "ERROR msdk_facebookShare_shareImpl: Only local picture, online has to go into a link share. Couldn t find the picture "+imgUrl);
				}
				SharePhoto photo = new SharePhoto.Builder().setImageUrl(uriPhotoPath).build();
				SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
				
				if(useDialog && FacebookBindings.s_ShareDialog.canShow(content))
				{
					FacebookBindings.s_ShareDialog.show(content);
				}

				Utils.LogT(TAG, 1, "->FacebookBindings.OpenShareDialog() : PHOTO " + uriPhotoPath);
				return true;
			}
		}
		else if(type.equals("ogstory")) 
		{
			// Open Graph stories go through OpenShareDialogOGStory; this type only logs and
			// returns true.
			Utils.LogT(TAG, 1, "->FacebookBindings.OpenShareDialog() bad : OG STORIES : nothing to do here ");
		}
		else 
		{
			Utils.LogT(TAG, 4, "FacebookBindings.OpenShareDialog() ERROR : Unknow type of wallpost ");
			return false;
		}
		return true;
	}
	
	public static void OpenWall(String p_wallUrl)
	{
		Utils.Log(1, "-> OpenWall(" + p_wallUrl + ")");
		
		try
		{
			// If PackageInfo not found, opening facebook will failed
			Utils.GetAppContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
		
			final Uri uri = Uri.parse("fb://facewebmodal/f?href=" + p_wallUrl); 
			
			Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch (Exception e)
		{
			// Reached when the package lookup throws or the deep-link activity cannot be started.
			Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_wallUrl)));
		}
	}
	
	
	/**
	 * Shows either an app invite or a game request through the Facebook dialogs; results are not
	 * read here.
	 */
	public static void CallSendRequest(Invitation.msdk_InvitationRequest request)
	{
		Utils.Log(1, "-> CallSendRequest(request)");
			
		if(request.isAppInvite)
		{
			String appLinkUrl, previewImageUrl;
		    // For app invites the message field carries the app link URL and the title field the
		    // preview image URL.
		    appLinkUrl = request.message;
		    previewImageUrl = request.title;
		
		    // When AppInviteDialog cannot show, the invite is skipped with no log.
		    if (AppInviteDialog.canShow()) 
		    {
		      AppInviteContent content = new AppInviteContent.Builder()
		          .setApplinkUrl(appLinkUrl)
		          .setPreviewImageUrl(previewImageUrl)
		          .build();
		      AppInviteDialog.show(Utils.GetGameActivity(), content);
		    }
		}
		else 
		{
			String recipientsGenerated = null;

			// Recipient user ids are joined with a comma and a space, e.g. ids 11 and 22 give "11,
			// 22"; with no recipients, setTo receives null.
			if(request.recipients != null && request.recipients.length > 0)
			{
				recipientsGenerated = "";
				for (int i = 0; i < request.recipients.length; i++ ) {
					if(i != 0)
						recipientsGenerated += ", ";
					recipientsGenerated += request.recipients[i].userId;
				}
			}

			Utils.Log(1, "CallSendRequest recipients added: " + recipientsGenerated);

			String dataGenerated = null;
			if(request.extras != null && !request.extras.isEmpty())
			{
				// Builds the data string by hand, quoting each key and value: extra a=x gives
				// {"extras":{"a" : "x"}}.
				dataGenerated = "{\"extras\":{";

				Set<String> keys =  request.extras.keySet();

				for(String k : keys)
				{
					dataGenerated += JSONObject.quote(k)+" : "+JSONObject.quote(String.valueOf(request.extras.get(k)))+",";
				}

				// Cuts the comma after the last pair before closing, so extras a=x and b=y give
				// {"extras":{"a" : "x","b" : "y"}}; key order follows the map's key set.
				dataGenerated = dataGenerated.substring(0, dataGenerated.length() - 1);
				dataGenerated +="}}";
			}

			Utils.Log(1, "CallSendRequest extras: " + dataGenerated);

			// A null type is only logged. Since null differs from MSDK_INVITATION_NONE, it enters
			// the branch below, matches no type, and no dialog is shown.
			if(request.type == null)
			{
				Utils.Log(1, "CallSendRequest request.type = null");
			}

			if(request.type != Invitation.msdk_InvitationActionType.MSDK_INVITATION_NONE)
			{
				GameRequestContent content; 

				// SEND and ASKFOR carry objectId; TURN drops it with a warning.
				if(request.type == Invitation.msdk_InvitationActionType.MSDK_INVITATION_SEND_OBJECT)
				{
					Utils.Log(1, "CallSendRequest Action type: SEND");
					Utils.Log(1, "CallSendRequest objectid: " + request.objectId);
					content = new GameRequestContent.Builder()
					.setMessage(request.message) 
					.setTitle(request.title)
					.setTo(recipientsGenerated)
					.setActionType(GameRequestContent.ActionType.SEND)
					.setObjectId(request.objectId)
					.setData(dataGenerated)
					.build();
				}
				else if(request.type == Invitation.msdk_InvitationActionType.MSDK_INVITATION_ASK)
				{
					Utils.Log(1, "CallSendRequest Action type: ASKFOR");
					Utils.Log(1, "CallSendRequest objectid: " + request.objectId);
					content = new GameRequestContent.Builder()
					.setMessage(request.message) 
					.setTitle(request.title)
					.setTo(recipientsGenerated)
					.setActionType(GameRequestContent.ActionType.ASKFOR)
					.setObjectId(request.objectId)
					.setData(dataGenerated)
					.build();
				}
				else if(request.type == Invitation.msdk_InvitationActionType.MSDK_INVITATION_TURN)
				{
					Utils.Log(1, "CallSendRequest Action type: TURN");
					if(request.objectId != null)
						Utils.Log(3, "CallSendRequest : To send an object, ActionType have to be ASKFOR or SEND/n object " + request.objectId + " not send");

					content = new GameRequestContent.Builder()
					.setMessage(request.message) 
					.setTitle(request.title)
					.setTo(recipientsGenerated)
					.setActionType(GameRequestContent.ActionType.TURN)
					.setData(dataGenerated)
					.build();
				}	
				else 
				{
					Utils.Log(3, "CallSendRequest : nothing to do here");
					content = null;
				}

				// content is null only for an unmatched type, in which case nothing is shown.
				if(content != null)
					FacebookBindings.s_RequestDialog.show(content);

			}
			else {
				// With type NONE the request has no action type, so any objectId is logged as not
				// sent.
				if(request.objectId != null)
					Utils.Log(3, "CallSendRequest : To send an object, ActionType have to be ASKFOR or SEND/n object " + request.objectId + " not send");
				GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(request.message) 
				.setTitle(request.title)
				.setTo(recipientsGenerated)
				.setData(dataGenerated)
				.build();
				
				FacebookBindings.s_RequestDialog.show(content);
			}

			
		}
		
		Utils.Log(1, "<- CallSendRequest");
	}

}
