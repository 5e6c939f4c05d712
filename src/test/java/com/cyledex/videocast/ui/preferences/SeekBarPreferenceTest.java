/*
 * Builds SeekBarPreference rows on a plain activity and drives the bar and the edit dialog
 * directly. The first test checks that progress counts steps, while the change listener and the
 * dialog see progress times the interval. The second checks that a row reused by another
 * preference's getView call shows and moves that preference's value.
 */
package com.cyledex.videocast.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cyledex.videocast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {

    /**
     * A plain activity that has been set up gives the context and window for the rows and the
     * dialog; list is the parent the rows are built against.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ViewGroup list = new LinearLayout(activity);

    /** A bar of up to 100 in steps of 15 (7 steps), with an edit button. */
    private SeekBarPreference stepsOf15(List<Object> accepted) {
        SeekBarPreference preference = new SeekBarPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.interval, "15").addAttribute(R.attr.hasEditButton, "true").build());
        preference.setOnPreferenceChangeListener((changed, value) -> accepted.add(value));
        return preference;
    }

    @Test
    public void theBarAndTheEditDialogWorkInValuesOfProgressTimesInterval() {
        List<Object> accepted = new ArrayList<>();
        SeekBarPreference preference = stepsOf15(accepted);
        ViewGroup row = (ViewGroup) preference.getView(null, list);
        SeekBar bar = row.findViewById(android.R.id.progress);

        bar.setProgress(3);
        // The value is only reported when a touch stops, so the listener is called by hand after
        // setProgress.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(3, preference.getProgress());
        // Progress 3 at an interval of 15 reaches the listener as 3 × 15 = 45.
        assertEquals(45, accepted.get(accepted.size() - 1));

        // The row's second child is the edit button; its dialog shows 45, and accepting it
        // unchanged keeps progress at 3.
        row.getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("45", ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(3, preference.getProgress());
    }

    @Test
    public void aRecycledRowShowsAndMovesThePreferenceBoundToIt() {
        // Without attributes, the bar shows the stored progress as it is: 30 reads back as 30.
        SeekBarPreference first = new SeekBarPreference(activity, Robolectric.buildAttributeSet().build());
        SeekBarPreference second = new SeekBarPreference(activity, Robolectric.buildAttributeSet().build());
        first.setProgress(30);
        second.setProgress(70);
        first.getView(null, list);
        View row = second.getView(null, list);

        // Passing first the row built for second must rebind the bar and its listener to first, so
        // moving it to 40 changes first and leaves second at 70.
        first.getView(row, list);
        SeekBar bar = row.findViewById(android.R.id.progress);
        assertEquals(30, bar.getProgress());
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40, first.getProgress());
        assertEquals(70, second.getProgress());
    }
}
