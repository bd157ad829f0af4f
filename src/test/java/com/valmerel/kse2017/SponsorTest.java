/*
 * Tests the sponsor pop-up that Act_Home starts and the box on it that hides the pop-up for a day.
 * homePopup opens Home and returns the DialogAdActivity intent, if any; ok presses OK with the box
 * set as asked and checks that the pop-up finishes.
 */
package com.valmerel.kse2017;

import android.content.Intent;
import android.widget.CheckBox;

import com.valmerel.kse2017.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SponsorTest {

    /** Opens Home and returns the sponsor pop-up that it opened, or null. */
    private static Intent homePopup() throws Exception {
        Host.open(new Intent(Host.app(), Act_Home.class));
        return Host.next(DialogAdActivity.class);
    }

    private static void ok(Intent popup, boolean hideToday) throws Exception {
        DialogAdActivity dialog = Host.open(popup);
        ((CheckBox) dialog.findViewById(R.id.cb_today)).setChecked(hideToday);
        dialog.findViewById(R.id.bt_ok).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void hideForTodayHidesThePopupForADay() throws Exception {
        Host.server();
        Host.reset();
        BudUtil.setShareValue(Host.app(), "USER_ID", "kse2017");

        ok(homePopup(), true);
        assertNull(homePopup());

        // The stored Date string is set 25 hours in the past, beyond one day, so the pop-up
        // returns. Confirming without the box then clears the value to an empty string, and the
        // pop-up keeps showing.
        BudUtil.setShareValue(Host.app(), "StopShowingToday", String.valueOf(new Date(System.currentTimeMillis() - 25 * 3600 * 1000)));
        ok(homePopup(), false);
        assertEquals("", BudUtil.getShareValue(Host.app(), "StopShowingToday"));
        assertTrue(homePopup() != null);
    }
}
