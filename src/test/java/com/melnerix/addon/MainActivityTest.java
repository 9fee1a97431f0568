/*
 * Checks that each skin button of MainActivity shows the loading dialog, starts nothing until the
 * main looper has idled three seconds, then hides the dialog and opens ContentActivity with that
 * button's skin under SKIN. One activity serves all three buttons in turn, so each round also
 * shows the dialog can be shown again.
 */
package com.melnerix.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachSkinButtonShowsTheLoadingDialogThenOpensContentWithItsSkin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] skins = {1, 2, 0}; // boy, girl, none: the wrapper's buttons in order
        for (int i = 0; i < skins.length; i++) {
            activity.linearLayoutWrapper.getChildAt(i).performClick();
            assertTrue(Loading.dialog.isShowing());
            assertEquals("Ad Loading...", ((TextView) Loading.dialog.findViewById(R.id.text)).getText().toString());
            // Nothing starts yet: the launch waits for the delay.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(Loading.dialog.isShowing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
            // The default of -1 tells a missing extra apart from skin 0.
            assertEquals(skins[i], next.getIntExtra(MainActivity.SKIN, -1));
        }
    }
}
