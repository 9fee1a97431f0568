/*
 * Drives ResourseActivity, the screen for one source, under Robolectric: its labels, pack file
 * name, install copy, rate dialog, share, video and import actions. controller() builds the intent
 * from a source id, taking the type extra from the string resource named sourse plus that id.
 * Installs follow one order: tap, a three-second idle for the ad step, a join on threadCopy, then
 * a zero-length idle so that work posted back to the main looper runs. Rate choices are read from
 * the prefrate preferences under rateStatus: 1 for negative, 2 for positive, 3 for neutral.
 */
package com.melnerix.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResourseActivityTest {

    private static ActivityController<ResourseActivity> controller(int sourseId) {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier turns id 3 into the resource named sourse3; an id with no such string
        // gives 0, and getString then throws.
        String type = context.getString(context.getResources().getIdentifier("sourse" + sourseId, "string", context.getPackageName()));
        Intent intent = new Intent().putExtra(ContentActivity.SOURSE, sourseId).putExtra(ContentActivity.SOURSE_TYPE, type);
        return Robolectric.buildActivity(ResourseActivity.class, intent).setup();
    }

    private static ResourseActivity open(int sourseId) {
        return controller(sourseId).get();
    }

    /**
     * idle(0) still runs tasks that are already due, without moving the clock forward.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the install button through its ad and waits for the copy to report. */
    private static void install(ResourseActivity activity) throws InterruptedException {
        activity.buttonInstall.performClick();
        idle(3);
        // The looper idle cannot wait for another thread, so the copy is joined and then idle(0)
        // handles what it posted.
        activity.threadCopy.join();
        idle(0);
    }

    static View withText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getText(text), View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws when no view has the text, so a missing view fails the test here.
        return found.get(0);
    }

    @Test
    public void showsTheSourceAndTheImportButtonOnceItsFileExists() throws Exception {
        ResourseActivity activity = open(3);
        assertEquals("Bright textures", activity.textViewName.getText().toString());
        assertEquals("Type: Resource pack", activity.textViewType.getText().toString());
        assertEquals(R.drawable.sourse3, shadowOf(activity.imageViewResourse.getDrawable()).getCreatedFromResId());
        // Import stays hidden while the pack file does not exist.
        assertEquals(View.GONE, activity.buttonImportResourse.getVisibility());

        assertTrue(activity.fileResourse.createNewFile());
        // A fresh screen for the same source sees the file now exists and shows import.
        assertEquals(View.VISIBLE, open(3).buttonImportResourse.getVisibility());
    }

    @Test
    public void eachTypeGetsItsPackExtension() {
        assertEquals("castle_map.mcworld", open(1).fileResourse.getName());
        assertEquals("pets_addon.mcaddon", open(2).fileResourse.getName());
        assertEquals("bright_textures.mcpack", open(3).fileResourse.getName());
    }

    @Test
    public void installCopiesThePackThenAsksForARating() throws Exception {
        ResourseActivity activity = open(2);
        activity.buttonInstall.performClick();
        idle(3);
        // While copying, install is disabled and the progress bar is shown.
        assertFalse(activity.buttonInstall.isEnabled());
        assertEquals(View.VISIBLE, activity.progressBarLoading.getVisibility());
        activity.threadCopy.join();
        idle(0);

        try (InputStream raw = activity.getResources().openRawResource(R.raw.sourse2)) {
            // The copied file must hold exactly the bytes of raw resource sourse2.
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(activity.fileResourse.toPath()));
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(activity.fileResourse.getAbsolutePath()));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The neutral choice stores 3 and ends the install state, so install is enabled again, the
        // progress bar is hidden and import is shown.
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(activity.buttonInstall.isEnabled());
        assertEquals(View.GONE, activity.progressBarLoading.getVisibility());
        assertEquals(View.VISIBLE, activity.buttonImportResourse.getVisibility());
        assertEquals(3, activity.getSharedPreferences("prefrate", Activity.MODE_PRIVATE).getInt("rateStatus", 0));
    }

    @Test
    public void rateDialogStoresTheChoiceAndPositiveOpensTheStore() {
        ResourseActivity activity = open(1);
        SharedPreferences prefs = activity.getSharedPreferences("prefrate", Activity.MODE_PRIVATE);
        AlertDialog rate = activity.getAlertRate();
        rate.show();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive choice stores 2 and opens the market page for this package; the negative
        // one below stores 1.
        assertEquals(2, prefs.getInt("rateStatus", 0));
        assertEquals("market://details?id=com.melnerix.addon", shadowOf(activity).getNextStartedActivity().getDataString());

        rate = activity.getAlertRate();
        rate.show();
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, prefs.getInt("rateStatus", 0));
    }

    /**
     * The only test that reaches FileProvider: it caches its roots for the process, and each test
     * has its own storage folders.
     */
    @Test
    public void afterARatingInstallAndTheImportButtonOpenThePackOrToastWhenNoGameTakesIt() throws Exception {
        ResourseActivity activity = open(4);
        // With rateStatus already 1, as a negative choice leaves it, install shows the loading
        // dialog instead of the rate dialog.
        activity.getSharedPreferences("prefrate", Activity.MODE_PRIVATE).edit().putInt("rateStatus", 1).commit();
        install(activity);
        assertTrue(activity.buttonInstall.isEnabled());
        assertSame(Loading.dialog, ShadowDialog.getLatestDialog()); // the ad before the game, no rate dialog
        idle(3);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // After the three-second ad step, the pack opens through FileProvider as a content URI
        // under the packs root, typed as a byte stream, with read permission granted to the
        // receiver.
        assertEquals("content://com.melnerix.addon.fileprovider/packs/tools_addon.mcaddon", open.getDataString());
        assertEquals("application/octet-stream", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.buttonImportResourse.performClick();
        idle(3);
        assertEquals(open.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and the screen answers that with the no_game toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.buttonImportResourse.performClick();
        idle(3);
        assertEquals(activity.getString(R.string.no_game), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCopyToastsAndEndsTheInstall() throws Exception {
        ResourseActivity activity = open(1);
        // A directory at the pack's path makes the copy fail.
        assertTrue(activity.fileResourse.mkdir()); // a folder where the pack should go
        install(activity);
        assertEquals(activity.getString(R.string.err_copy), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.buttonInstall.isEnabled());
        assertEquals(View.GONE, activity.progressBarLoading.getVisibility());
    }

    @Test
    public void closingTheScreenDuringTheCopyDeletesThePartialFile() throws Exception {
        ActivityController<ResourseActivity> controller = controller(5);
        ResourseActivity activity = controller.get();
        activity.buttonInstall.performClick();
        idle(3);
        // Destroying the screen once the copy is running must stop it, delete the partial file and
        // show the interrupt toast.
        controller.pause().stop().destroy();
        activity.threadCopy.join();
        idle(0);
        assertFalse(activity.fileResourse.exists());
        assertEquals(activity.getString(R.string.err_interupt_proc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheStoreLinkThroughAChooser() {
        ResourseActivity activity = open(2);
        withText(activity, R.string.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is titled with share_select and wraps a plain-text send whose subject is the
        // type label.
        assertEquals(activity.getText(R.string.share_select), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Type: Addon", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.melnerix.addon Pets addon. Take a look at this app!",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void videoOpensInTheAppOrToastsWhenNothingPlaysIt() {
        ResourseActivity activity = open(5);
        withText(activity, R.string.see_video).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video opens as a vnd.youtube URI built from the youtube_vid_id string.
        assertEquals("vnd.youtube:" + activity.getString(R.string.youtube_vid_id), video.getDataString());

        // With no app able to take the intent, the same tap shows a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        withText(activity, R.string.see_video).performClick();
        assertEquals("Unable to open video", ShadowToast.getTextOfLatestToast());
    }
}
