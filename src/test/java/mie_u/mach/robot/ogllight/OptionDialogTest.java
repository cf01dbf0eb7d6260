/*
 * Builds an OptionDialog from one Bundle of mixed entries under Robolectric, edits its rows and
 * checks the Bundle handed to the OK callback. show opens the dialog and returns its row layout,
 * row picks one widget out of a row, and pressOk clicks OK so the callback fills result. pressOk
 * works on the latest alert dialog, so each test calls it only after show.
 */
package mie_u.mach.robot.ogllight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rows that OptionDialog makes from each kind of entry, and the values it gives back. */
@RunWith(RobolectricTestRunner.class)
public class OptionDialogTest {
    /**
     * Holds the Bundle the OK callback receives; it stays null until pressOk runs after show.
     */
    private final Bundle[] result = new Bundle[1];

    private LinearLayout show(boolean isLeft) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Keys built from SEEKBAR_MIN, SEEKBAR_MAX and SPINNER carry ranges and choices; the test
        // expects them to add no row, so the seven named entries give seven rows.
        Bundle b = OptionDialog.bundle("setting",
                "Flag", true,
                OptionDialog.SEEKBAR_MIN + "n", 0, OptionDialog.SEEKBAR_MAX + "n", 10, "Count", 3,
                OptionDialog.SEEKBAR_MIN + "r", 0.0, OptionDialog.SEEKBAR_MAX + "r", 2.0, "Ratio", 0.5f,
                "Whole", 7, "Real", 1.5f, "Text", "abc",
                OptionDialog.SPINNER + " c", OptionDialog.strarray2str(new String[] {"a", "b", "c"}), "Choice", 1);
        new OptionDialog(activity)
                .setLeftCheckBox(isLeft)
                .setContents(b, "setting")
                .setPositiveButton(android.R.string.ok, bundle -> result[0] = bundle)
                .show();
        return (LinearLayout) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogLayout);
    }

    private void pressOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click, so result[0] is set before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T row(LinearLayout rows, int i, int id) {
        // The cast to T is unchecked, so a widget of the wrong type only throws ClassCastException
        // at the caller's assignment.
        return (T) ((ViewGroup) rows.getChildAt(i)).findViewById(id);
    }

    @Test
    public void rowsGiveBackTheirValues() {
        LinearLayout rows = show(false);
        assertEquals(7, rows.getChildCount());
        CheckedTextView flag = row(rows, 0, R.id.checked_text);
        assertTrue(flag.isChecked());
        flag.performClick();
        SeekBar count = row(rows, 1, R.id.seekBar);
        // Count 3 on the range 0 to 10 is expected at progress 30, and Ratio 0.5 on 0 to 2.0 at
        // 25, so each bar spans 100 steps.
        assertEquals(30, count.getProgress());
        count.setProgress(44);
        SeekBar ratio = row(rows, 2, R.id.seekBar);
        assertEquals(25, ratio.getProgress());
        ((EditText) row(rows, 3, R.id.edit)).setText("-12");
        ((EditText) row(rows, 4, R.id.edit)).setText("2.25");
        assertEquals("abc", ((EditText) row(rows, 5, R.id.edit)).getText().toString());
        Spinner choice = row(rows, 6, R.id.spinner);
        assertEquals(1, choice.getSelectedItemPosition());
        choice.setSelection(2);
        pressOk();

        Bundle r = result[0];
        assertFalse(r.getBoolean("Flag"));
        assertEquals(4, r.getInt("Count"));	// 4.4 rounds to the nearest whole number
        // Ratio's bar was not moved, so its value comes back unchanged.
        assertEquals(0.5f, r.getFloat("Ratio"), 1e-6f);
        assertEquals(-12, r.getInt("Whole"));
        assertEquals(2.25f, r.getFloat("Real"), 1e-6f);
        assertEquals("abc", r.getString("Text"));
        assertEquals(2, r.getInt("Choice"));
    }

    @Test
    public void leftCheckBoxes() {
        LinearLayout rows = show(true);
        // With the left check box, the boolean row is a CheckBox labelled with the key, not a
        // CheckedTextView.
        CheckBox flag = row(rows, 0, R.id.check_box);
        assertEquals("Flag", flag.getText().toString());
        flag.setChecked(false);
        pressOk();
        assertFalse(result[0].getBoolean("Flag"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void keysAndValuesComeInPairs() {
        // An odd number of arguments leaves the last key without a value, so it must be rejected.
        OptionDialog.arrayList("key", 1, "lonely");
    }
}
