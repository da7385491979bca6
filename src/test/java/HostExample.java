/*
 * Drives the permission plug-in and the Facebook bindings under Robolectric in the order Unity and
 * the game's native side would call them, and prints what comes back instead of asserting it. Each
 * step prints a "==" heading, makes a call, and then either answers the system permission dialog
 * through answerDialog or shows the next launched screen through printStarted. Everything runs in
 * one test because the steps share state: the activity, the activity Utils holds, and the dialogs
 * that FacebookBindings.Initialize creates.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.calranor.hfx.unityplugins.AndroidPermissionGranter;
import com.facebook.internal.NativeProtocol;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

import ubisoft.mobile.mobileSDK.FacebookBindings;
import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;
import ubisoft.mobile.mobileSDK.social.facebook.FacebookBindingsCommunication;

/**
 * The start: does the host's part (Unity and the game's native side) under Robolectric and calls
 * the plug-ins as they would. The log shows what each sends back. It asserts nothing.
 * Run with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    /**
     * answerDialog and printStarted read launched intents from this activity's shadow, so it must
     * be the same activity the plug-ins were given.
     */
    private Activity activity;

    @Test
    public void run()
    {
        // Sends every android.util.Log line to standard out, where it appears among the "=="
        // headings. This includes UnityPlayer.UnitySendMessage's messages and Utils.LogT's lines.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, just as the unit tests do in their setUp.
        UnityPlayer.currentActivity = activity;

        System.out.println("== checkPermissions(0)");
        AndroidPermissionGranter.checkPermissions(activity, 0);
        System.out.println("== grantPermission(0), the user allows");
        AndroidPermissionGranter.grantPermission(activity, 0);
        // The request opens the system dialog as an activity started for result, and nothing
        // reaches Unity until answerDialog hands back a result.
        answerDialog(PackageManager.PERMISSION_GRANTED);
        System.out.println("== grantPermission(1), the user denies");
        AndroidPermissionGranter.grantPermission(activity, 1);
        answerDialog(PackageManager.PERMISSION_DENIED);
        System.out.println("== grantPermission(9)");
        // The tests treat a number with no matching permission, such as 7, as denied at once, with
        // no dialog.
        AndroidPermissionGranter.grantPermission(activity, 9);
        System.out.println("== GetMonotonicSeconds() = " + AndroidPermissionGranter.GetMonotonicSeconds());
        AndroidPermissionGranter.GetMonotonicSecondsStr();

        System.out.println("== the game starts the Facebook bindings");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Must come before Initialize, which reads both the application context and the activity
        // through Utils. With no activity set, GetAppContext would dereference null.
        Utils.SetGameActivity(activity);
        FacebookBindings.Initialize("1234567890");

        // "type" picks the kind of share and "link" is its address. The bindings test expects this
        // combination to open the "feed" dialog with that link.
        Bundle link = new Bundle();
        link.putString("type", "link");
        link.putString("link", "https://example.com/horse-adventures");
        System.out.println("== OpenShareDialog(link) = " + FacebookBindingsCommunication.OpenShareDialog(link, "1234567890"));
        printStarted();
        System.out.println("== OpenShareDialog(no type) = " + FacebookBindingsCommunication.OpenShareDialog(new Bundle(), "1234567890"));
        // The arguments are namespace, title, description, action, object type, and then two flat
        // key/value arrays. Traced through the bindings test, this call gives action_type
        // "horses:win", story property "time" = "42", and an object "race" whose data is
        // {"track":"hills"}.
        System.out.println("== OpenShareDialogOGStory = " + FacebookBindingsCommunication.OpenShareDialogOGStory("horses", "First ride",
            "A ride through the hills", "win", "horses:race", new String[] { "horses:time", "42" }, new String[] { "horses:track", "hills" }));
        printStarted();

        Invitation.msdk_InvitationRequest request = new Invitation.msdk_InvitationRequest();
        request.message = "Come ride with me";
        request.title = "Horse Adventures";
        // The bindings test expects the recipients' ids joined as "1001, 1002" in the dialog's
        // "to" parameter.
        request.recipients = new Invitation.msdk_InvitationRecipient[] { new Invitation.msdk_InvitationRecipient(), new Invitation.msdk_InvitationRecipient() };
        request.recipients[0].userId = "1001";
        request.recipients[1].userId = "1002";
        request.extras = Collections.singletonMap("gift", "carrot");
        request.type = Invitation.msdk_InvitationActionType.MSDK_INVITATION_SEND_OBJECT;
        request.objectId = "777";
        System.out.println("== CallSendRequest(SEND)");
        FacebookBindingsCommunication.CallSendRequest(request);
        printStarted();
        // The same request is sent again as an app invite with a link as its message. printStarted
        // shows what, if anything, that call launches.
        request.isAppInvite = true;
        request.message = "https://example.com/applink";
        System.out.println("== CallSendRequest(app invite)");
        FacebookBindingsCommunication.CallSendRequest(request);
        printStarted();

        System.out.println("== OpenWall");
        // When "com.facebook.katana" is not installed, the test expects the page address itself to
        // be opened.
        FacebookBindingsCommunication.OpenWall("https://www.facebook.com/horseadventures");
        printStarted();

        System.out.println("== goToSettings");
        AndroidPermissionGranter.goToSettings(activity);
        printStarted();
        System.out.println("activity finishing: " + activity.isFinishing());
    }

    /** The system's permission dialog, answered as the user would. */
    private void answerDialog(int result)
    {
        // Runs the work posted to the main thread, so the permission request has started its
        // dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("system dialog asks for " + names[0]);
        // Hands back the permission names and results in the same extras the platform fills, with
        // results aligned to names by index.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        // Idled again so the answer is handled and reaches Unity before the next heading prints.
        shadowOf(Looper.getMainLooper()).idle();
        // Dropped so that a later printStarted shows only what the Facebook and settings calls
        // launch.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void printStarted()
    {
        // Each call takes one launched intent off the queue, so every call should follow the one
        // action it reports.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if(started == null)
        {
            System.out.println("started: nothing");
            return;
        }
        // Facebook dialogs carry their action and params under this extra. Intents without it,
        // such as the wall page or settings, are printed as action plus data.
        Bundle args = started.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        System.out.println("started: " + (args == null ? started.getAction() + " " + started.getDataString()
            : started.getComponent().getShortClassName() + " action=" + args.getString("action") + " params=" + args.getBundle("params")));
    }
}
