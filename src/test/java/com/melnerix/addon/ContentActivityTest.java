/*
 * Drives ContentActivity under Robolectric through its storage-write permission flow, its source
 * buttons, the skin file it writes and the ad banner it hosts. Each test opens the screen with
 * open(skin), taps a view reached through source() or image1, and reads the next started intent
 * from the activity's shadow. Permission is granted through grant() before
 * onRequestPermissionsResult is reported, so later checks by the screen see it held. Steps that
 * wait on the ad are reached by idling the main looper for three seconds, and taps on sources 4
 * and 5 start their screen with no idle at all.
 */
package com.melnerix.addon;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    /**
     * One result per requested permission, matching the one-element permission array these tests
     * pass to onRequestPermissionsResult.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    /**
     * Sets up the full lifecycle with the skin under MainActivity.SKIN; the tests show 1 writing
     * boySkin.png, 2 writing girlSkin.png, and 0 used where no skin file is checked.
     */
    private ContentActivity open(int skin) {
        Intent intent = new Intent().putExtra(MainActivity.SKIN, skin);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    /**
     * Marks the permission held for the whole application, so any permission check made afterwards
     * by the screen passes.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /** The buttons under img1 in the scroll view: getSourse1 to getSourse5. */
    private static View source(ContentActivity activity, int id) {
        // The index is a child position, and the tests rely on the child at index n being the
        // button for source n: tapping index 5 sends 5 as the SOURSE extra.
        return ((ViewGroup) activity.scrollViewWrapper.getChildAt(0)).getChildAt(id);
    }

    @Test
    public void startupAlertRequestsPermissionAndItsGrantStartsNoFileWork() {
        ContentActivity activity = open(1);
        // open(1) shows this alert during setup, before any tap.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the permission request is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen

        grant();
        // The grant uses request code 150; the check below shows that a grant answering the
        // startup alert's request starts no screen, even after the three-second ad delay.
        activity.onRequestPermissionsResult(150, new String[]{WRITE_EXTERNAL_STORAGE}, GRANTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sourceTapWithoutPermissionRequestsItAndGoesOnOnceGranted() {
        ContentActivity activity = open(0);
        // Without the permission, tapping source 5 requests it instead of starting the source
        // screen; the null on the second intent confirms nothing else was started.
        source(activity, 5).performClick();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        assertNull(shadowOf(activity).getNextStartedActivity());

        grant();
        activity.onRequestPermissionsResult(150, new String[]{WRITE_EXTERNAL_STORAGE}, GRANTED);
        // The tap is remembered: the grant alone opens source 5, with no second click and no
        // looper idle.
        assertEquals(5, shadowOf(activity).getNextStartedActivity().getIntExtra(ContentActivity.SOURSE, 0));
    }

    @Test
    public void sourceTapWhereRationaleIsDueAsksAgainThroughSnackbar() {
        ContentActivity activity = open(0);
        // Making the rationale due after the startup alert's request means a later tap has to
        // explain before it asks again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so it can be compared by identity: a new request gives a different object.
        Object alertRequest = shadowOf(activity).getLastRequestedPermission();

        source(activity, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same object means the tap made no request of its own and only showed the short
        // rationale snackbar.
        assertSame(alertRequest, shadowOf(activity).getLastRequestedPermission());
        assertTrue(ResourseActivityTest.withText(activity, R.string.rationale_msg_short).isShown());
        // withText searches the whole window, so it also reaches the snackbar's action, and
        // tapping it sends a fresh request.
        ResourseActivityTest.withText(activity, R.string.say_ok).performClick();
        assertNotSame(alertRequest, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void imageSourceWritesTheSkinAndOpensTheSourceAfterTheAd() {
        grant();
        ContentActivity activity = open(1);
        activity.image1.performClick();
        // The skin is written at tap time, while the loading dialog is showing and before any
        // looper idle.
        assertTrue(Loading.dialog.isShowing());
        // Skin 1 lands as boySkin.png in skinsForMap under the public Pictures folder and is
        // passed to the media scanner.
        File skin = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "skinsForMap/boySkin.png");
        assertTrue(skin.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(skin.getAbsolutePath()));

        // ResourseActivity starts only after the three-second delay, with source 1 and the sourse1
        // string as its type.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(ContentActivity.SOURSE, 0));
        assertEquals(activity.getString(R.string.sourse1), next.getStringExtra(ContentActivity.SOURSE_TYPE));
    }

    @Test
    public void sourcesFourAndFiveGoStraightOnAndSkinTwoIsTheGirl() {
        grant();
        ContentActivity activity = open(2);
        // Source 4 starts its screen at once, with no looper idle, unlike the image tap above,
        // which waits for the ad.
        source(activity, 4).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(4, next.getIntExtra(ContentActivity.SOURSE, 0));
        assertEquals(activity.getString(R.string.sourse4), next.getStringExtra(ContentActivity.SOURSE_TYPE));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Skin 2 writes only girlSkin.png; boySkin.png must not be created.
        assertTrue(new File(pictures, "skinsForMap/girlSkin.png").exists());
        assertFalse(new File(pictures, "skinsForMap/boySkin.png").exists());
    }

    @Test
    public void bannerMovesIntoTheNewestScreensAdView() {
        grant();
        ContentActivity content = open(0);
        ViewGroup contentAds = content.findViewById(R.id.adView);
        // Setup alone puts a banner in this screen's adView.
        assertTrue(contentAds.getChildAt(0) instanceof IronSourceBannerLayout);

        source(content, 4).performClick();
        // The source screen is built from the very intent the tap sent.
        ResourseActivity resourse = Robolectric.buildActivity(ResourseActivity.class, shadowOf(content).getNextStartedActivity()).setup().get();
        ViewGroup resourseAds = resourse.findViewById(R.id.adView);
        // The same banner object is moved rather than copied: it becomes the new screen's first
        // adView child and the old adView is left empty, since a view can have only one parent.
        assertEquals(AdsManager.banner, resourseAds.getChildAt(0));
        assertEquals(0, contentAds.getChildCount());
    }

    @Test
    public void interstitialThatFailsToShowStillMovesTheLaunchAndSourceScreensOn() {
        grant();
        // Makes IronSource report an interstitial as ready; showing it then calls onAdShowFailed,
        // so this test covers the show-failure path.
        IronSource.interstitialReady = true;
        try {
            // Even when the ready interstitial fails to show, SplashActivity must still start
            // MainActivity.
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

            ContentActivity activity = open(0);
            source(activity, 2).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra(ContentActivity.SOURSE, 0));
        } finally {
            // Reset in finally because the flag is static and would otherwise carry into later
            // tests in the same process.
            IronSource.interstitialReady = false;
        }
    }

    @Test
    public void grantedButUnwritableStorageStillOpensTheSourceWithoutTheSkin() throws Exception {
        grant();
        // Storage under a plain file can't be made or written, even by root.
        Path blocked = Files.createFile(RuntimeEnvironment.getTempDirectory().create("blocked").resolve("file")).resolve("storage");
        // Both the storage root and the public folders sit below that plain file, so writing the
        // skin must fail.
        ShadowEnvironment.setExternalStorageDirectory(blocked);
        ShadowEnvironment.setExternalStoragePublicDirectory(blocked);
        ContentActivity activity = open(1);
        source(activity, 4).performClick();
        // The failed write does not stop source 4 from opening.
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra(ContentActivity.SOURSE, 0));
    }
}
