/*
 * Checks the answers the permission plug-in sends to Unity under Robolectric. Each test compares
 * the "method result" pairs that reached UnitySendMessage, which logs under the tag "UnityPlayer".
 * A request shows the system dialog as an activity started for result, and the tests answer it by
 * hand with receiveResult, idling the main looper so posted work runs. The rationale flag is set
 * before the request and again before the answer, and that before/after pair decides which denial
 * callback Unity receives. Settings navigation, the monotonic clock and the manifest's C2D
 * permission are checked as well.
 */
package com.calranor.hfx.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionGranterTest
{
    /**
     * checkPermissionsAnswersWithoutAsking shows that enum 0 maps to this permission, because
     * granting it makes checkPermissions(0) answer granted.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp()
    {
        // The controller is kept so answerArrivesAfterActivityIsRecreated can rebuild the activity
        // while a dialog is open.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
    }

    /** What the Unity side received, as "method PERMISSION_..." lines. */
    private List<String> sent()
    {
        // For example, "UnitySendMessage(AndroidPermissionGranter,
        // PermissionRequestCallbackInternal, PERMISSION_GRANTED)" becomes
        // "PermissionRequestCallbackInternal PERMISSION_GRANTED".
        return ShadowLog.getLogsForTag("UnityPlayer").stream()
            .map(log -> log.msg.replace("UnitySendMessage(AndroidPermissionGranter, ", "").replace(", ", " ").replace(")", ""))
            .collect(java.util.stream.Collectors.toList());
    }

    private void rationale(boolean showable)
    {
        // Sets what shouldShowRequestPermissionRationale reports for STORAGE. The value stays in
        // place until it is set again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, showable);
    }

    /** Asks for storage: the system dialog that opens. */
    private Intent ask()
    {
        AndroidPermissionGranter.grantPermission(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Returned rather than answered here, so a test can change the activity before the answer
        // arrives.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        return dialog;
    }

    /** Asks for storage, then answers the system dialog, with the rationale showable as given afterwards. */
    private void askAndAnswer(boolean granted, boolean rationaleAfter)
    {
        answer(ask(), granted, rationaleAfter);
    }

    private void answer(Intent dialog, boolean granted, boolean rationaleAfter)
    {
        // Set before the result is delivered so that handling the answer sees the after-dialog
        // rationale state.
        rationale(rationaleAfter);
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // The answer goes to the current activity field, which after recreation is the new
        // instance, not the one that asked.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void heldPermissionIsGrantedWithoutDialog()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Enum 1 is coarse location. Because the permission is already held, the test expects
        // granted with no dialog started.
        AndroidPermissionGranter.grantPermission(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("PermissionRequestCallbackInternal PERMISSION_GRANTED"), sent());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void dialogGrantAnswersGranted()
    {
        askAndAnswer(true, false);

        assertEquals(Arrays.asList("PermissionRequestCallbackInternal PERMISSION_GRANTED"), sent());
        // The test expects no framework fragment to be left on the activity once the answer is
        // handled.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void answerArrivesAfterActivityIsRecreated()
    {
        Intent dialog = ask();
        // The screen turns while the system dialog is open.
        activity = controller.recreate().get();
        answer(dialog, true, false);

        assertEquals(Arrays.asList("PermissionRequestCallbackInternal PERMISSION_GRANTED"), sent());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void firstDenialAnswersMainCallbackOrDontAskAgain()
    {
        // First ask: the rationale is false before and true after the denial, which gives the main
        // callback with DENIED. Second ask: true before and false after, which gives the
        // don't-ask-again callback.
        askAndAnswer(false, true);
        askAndAnswer(false, false);

        assertEquals(Arrays.asList("PermissionRequestCallbackInternal PERMISSION_DENIED",
            "PermissionRequestDontAskAgainCallback PERMISSION_DENIED"), sent());
    }

    @Test
    public void denialAfterRationaleAnswersDeniedThenDontAskAgain()
    {
        rationale(true);
        // With the rationale already true before the first ask and still true after, the denial
        // goes to the denied callback. The second ask then goes from true to false, as in the
        // previous test.
        askAndAnswer(false, true);
        askAndAnswer(false, false);

        assertEquals(Arrays.asList("PermissionRequestDeniedCallback PERMISSION_DENIED",
            "PermissionRequestDontAskAgainCallback PERMISSION_DENIED"), sent());
    }

    @Test
    public void unknownEnumIsDenied()
    {
        // No idle is needed here because the test expects an unknown enum to be answered at once,
        // for both grant and check.
        AndroidPermissionGranter.grantPermission(activity, 7);
        AndroidPermissionGranter.checkPermissions(activity, 7);

        assertEquals(Arrays.asList("PermissionRequestCallbackInternal PERMISSION_DENIED",
            "CheckPermissionsCallback PERMISSION_DENIED"), sent());
    }

    @Test
    public void checkPermissionsAnswersWithoutAsking()
    {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);

        AndroidPermissionGranter.checkPermissions(activity, 0);
        // Checking only reports the current state. Enum 1 is not held, so it answers denied and no
        // dialog opens.
        AndroidPermissionGranter.checkPermissions(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("CheckPermissionsCallback PERMISSION_GRANTED",
            "CheckPermissionsCallback PERMISSION_DENIED"), sent());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void goToSettingsOpensThisAppsDetailsAndFinishes()
    {
        AndroidPermissionGranter.goToSettings(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data is "package:" followed by the app's own package name.
        assertEquals("package:com.calranor.horseadventures", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goToSettingsFallsBackToApplicationsList()
    {
        ComponentName list = new ComponentName("com.android.settings", "com.android.settings.ManageApplications");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(list);
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(list, filter);
        // With checkActivities on, Robolectric starts only intents that a registered activity
        // resolves. The details screen therefore fails, and the applications list registered above
        // is what starts.
        shadowOf(activity.getApplication()).checkActivities(true);

        AndroidPermissionGranter.goToSettings(activity);

        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void monotonicSecondsFollowTheClock()
    {
        long before = AndroidPermissionGranter.GetMonotonicSeconds();
        // Under Robolectric this moves the clock forward 2500 ms without waiting, and the value is
        // expected to grow by exactly 2500.
        SystemClock.sleep(2500);

        assertEquals(before + 2500, AndroidPermissionGranter.GetMonotonicSeconds());
        AndroidPermissionGranter.GetMonotonicSecondsStr();
        // The tag includes a trailing space.
        assertEquals(String.valueOf(before + 2500), ShadowLog.getLogsForTag("GetMonotonicSeconds ").get(0).msg);
    }

    @Test
    public void manifestDeclaresAndUsesC2dMessageWithSignature() throws Exception
    {
        // The app's generated Manifest class and those of three libraries must all name the same
        // C2D_MESSAGE permission.
        String c2d = com.calranor.horseadventures.Manifest.permission.C2D_MESSAGE;
        assertEquals(c2d, com.mopub.Manifest.permission.C2D_MESSAGE);
        assertEquals(c2d, com.dalrovan.androidscreenshot.Manifest.permission.C2D_MESSAGE);
        assertEquals(c2d, com.ixsafen.NAME.Manifest.permission.C2D_MESSAGE);

        PackageManager pm = activity.getPackageManager();
        assertEquals(c2d, activity.getPackageName() + ".permission.C2D_MESSAGE");
        // The permission must be declared with signature protection and also requested by the app
        // itself.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(c2d, 0).protectionLevel);
        assertTrue(Arrays.asList(pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS)
            .requestedPermissions).contains(c2d));
    }
}
