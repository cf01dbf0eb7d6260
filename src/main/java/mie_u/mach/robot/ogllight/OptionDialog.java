/*
 * Builds an AlertDialog whose rows come from a flat list of alternating key and value entries
 * stored in a Bundle, and returns the edited values to the caller as a new Bundle. setContents
 * walks the list and picks a widget from each value's type and key prefix: booleans become check
 * boxes, numbers become edit boxes or ranged seek bars, and strings become text boxes or spinners.
 * The widgets are kept in per-kind lists that makeResults reads when a button is pressed, storing
 * each value under its row label. bundle and arrayList are helpers that build the input list, and
 * strarray2str joins spinner choices into one string.
 */
package mie_u.mach.robot.ogllight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *  オプションダイアログ
 *
 */
public class OptionDialog extends AlertDialog.Builder {
    /**
     * Set by setPositiveButton and setNegativeButton; each receives the results Bundle when its
     * button is pressed.
     */
    private OnClickListener m_positiveListener = null;
    private OnClickListener m_negativeListener = null;

    private Context m_context;

    /**
     * A numeric entry whose key starts with SEEKBAR begins a seek-bar row, and a string entry
     * whose key starts with SPINNER begins a spinner row. SEEKBAR_MIN and SEEKBAR_MAX also start
     * with SEEKBAR, so they work as the opening key.
     */
    public static final String SEEKBAR = "SEEKBAR";
    public static final String SEEKBAR_MIN = "SEEKBAR_MIN_";
    public static final String SEEKBAR_MAX = "SEEKBAR_MAX_";
    public static final String SPINNER = "SPINNER";


    /**
     * setContents fills these lists in input order, makeResults reads them, and both methods clear
     * them.
     */
    private ArrayList<EditBox> m_editBoxList = new ArrayList<EditBox>();
    private ArrayList<CheckedTextView> m_checkedTextList = new ArrayList<CheckedTextView>();
    private ArrayList<CheckBox> m_checkBoxList = new ArrayList<CheckBox>();
    private ArrayList<LabelSeekBar> m_LabelSeekBarList = new ArrayList<LabelSeekBar>();
    private ArrayList<LabelSpinner> m_LabelSpinnerList = new ArrayList<LabelSpinner>();

    private boolean isLeft = false;
    OptionDialog(Context context) {
        super(context);
        this.m_context = context;
    }



    @NonNull
    public static Bundle bundle(String key, @NonNull Object ... args) {
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("number of args is not the even");
        }
        ArrayList<Object> objList = arrayList(args);
        return bundle(key, objList);
    }

    @NonNull
    public static ArrayList<Object> arrayList(@NonNull Object ... args) {
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("number of args is not the even");
        }
        ArrayList<Object> objList = new ArrayList<Object>();
        for (int i = 0, size = args.length; i < size; i += 2) {
            if (!(args[i] instanceof String)) {
                throw new IllegalArgumentException("key parm is not a String");
            }
            objList.add(args[i]);
            objList.add(args[i + 1]);
        }
        return objList;
    }


    /**
     * Stores the list as one serializable entry; setContents must be given the same key to read
     * it.
     */
    public static Bundle bundle(String key, ArrayList<Object> objList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(key, objList);
        return bundle;
    }


    /**
     * Rebuilds the dialog body from the list under key. Most entries use one key and value pair,
     * but a seek bar consumes three pairs and a spinner two, as described below. Empties the list
     * once the rows are built.
     */
    public OptionDialog setContents(Bundle bundle, String key) {
        LayoutInflater inflater = LayoutInflater.from(m_context);
        View selView = inflater.inflate(R.layout.dialog_layout, null);
        LinearLayout layout = (LinearLayout) selView.findViewById(R.id.dialogLayout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        m_editBoxList.clear();
        m_checkedTextList.clear();
        m_checkBoxList.clear();
        m_LabelSeekBarList.clear();
        m_LabelSpinnerList.clear();

        ArrayList<Object> objList = (ArrayList<Object>)bundle.getSerializable(key);


        Iterator<Object> iterObject = objList.iterator();
        while (iterObject.hasNext()) {
            Object value;

            // Each pass reads one key and one value; lists made by arrayList always have even
            // length, so the second next() has an element.
            String argkey = (String)iterObject.next();
            value = iterObject.next();

            if (value instanceof Boolean) {

                if (isLeft) {
                    LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.check_box, null);
                    CheckBox checkBox = (CheckBox)childLayout.findViewById(R.id.check_box);
                    checkBox.setText(argkey);
                    checkBox.setChecked((boolean)value);
                    layout.addView(childLayout);
                    m_checkBoxList.add(checkBox);
                }
                else {
                    LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.checked_text, null);
                    CheckedTextView checkedText = (CheckedTextView)childLayout.findViewById(R.id.checked_text);
                    // A CheckedTextView does not change its check mark on click by itself, so the
                    // listener toggles it.
                    checkedText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CheckedTextView)v).toggle();
                        }
                    });
                    checkedText.setText(argkey);
                    checkedText.setChecked((boolean)value);
                    layout.addView(childLayout);
                    m_checkedTextList.add(checkedText);
                }
            }
            else if (value instanceof Integer || value instanceof Float || value instanceof Double) {

                // Seek-bar rows use three pairs: (SEEKBAR-prefixed key, min), (any key, max),
                // (title, current value). The middle key is read but not used.
                if (argkey.startsWith(SEEKBAR)) {

                    LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.label_seekbar, null);
                    LabelSeekBar labelSeekBar = new LabelSeekBar();
                    labelSeekBar.seekBar = (SeekBar)childLayout.findViewById(R.id.seekBar);

                    // SEEKBAR_MIN
                    labelSeekBar.vmin = obj2float(value);

                    // SEEKBAR_MAX
                    iterObject.next();
                    value = iterObject.next();

                    labelSeekBar.vmax = obj2float(value);

                    // タイトル
                    argkey = (String)iterObject.next();
                    labelSeekBar.titleView = (TextView)childLayout.findViewById(R.id.title);
                    labelSeekBar.titleView.setText(argkey);

                    // 値
                    float val = 0.0f;
                    value = iterObject.next();
                    // Integer or float output is decided by the type of the current value, not by
                    // the type of min or max.
                    labelSeekBar.isInteger = (value instanceof Integer);
                    val = obj2float(value);

                    // Example with a bar max of 100: min 0, max 10, value 3 give progress 30.
                    val = (val - labelSeekBar.vmin) / (labelSeekBar.vmax - labelSeekBar.vmin) * labelSeekBar.seekBar.getMax();
                    labelSeekBar.seekBar.setProgress((int)(val + 0.5));

                    layout.addView(childLayout);
                    m_LabelSeekBarList.add(labelSeekBar);
                }
                else {
                    LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.edit_box, null);
                    EditBox editBox = new EditBox();
                    editBox.titleView = (TextView)childLayout.findViewById(R.id.title);
                    editBox.titleView.setText(argkey);
                    editBox.editText = (EditText)childLayout.findViewById(R.id.edit);
                    // Allows signed decimal input; for Integer values the decimal flag is removed
                    // below, so only signed whole numbers can be typed.
                    editBox.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    editBox.isInteger = (value instanceof Integer);
                    editBox.isString = false;
                    editBox.value = obj2float(value);
                    if (editBox.isInteger) {
                        editBox.editText.setInputType(editBox.editText.getInputType() & ~InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    editBox.editText.setText(String.valueOf(value));

                    layout.addView(childLayout);
                    m_editBoxList.add(editBox);
                }
            }
            else if (value instanceof String) {
                // Spinner rows use two pairs: (SPINNER-prefixed key, newline-joined choices, as
                // made by strarray2str), then (title, selected index as an Integer).
                if (argkey.startsWith(SPINNER)) {
                    LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.label_spinner, null);
                    LabelSpinner labelSpinner = new LabelSpinner();
                    labelSpinner.spinner = (Spinner)childLayout.findViewById(R.id.spinner);

                    String strArg = (String)value;
                    String[] strs = strArg.split("\n");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_context, android.R.layout.simple_spinner_item, strs);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    labelSpinner.spinner.setAdapter(adapter);


                    argkey = (String)iterObject.next();
                    labelSpinner.titleView = (TextView)childLayout.findViewById(R.id.title);
                    labelSpinner.titleView.setText(argkey);
                    labelSpinner.spinner.setPrompt(argkey);

                    value = iterObject.next();
                    labelSpinner.spinner.setSelection((int)value);


                    layout.addView(childLayout);
                    m_LabelSpinnerList.add(labelSpinner);
                }
                else {
                    LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.edit_box, null);
                    EditBox editBox = new EditBox();
                    editBox.titleView = (TextView)childLayout.findViewById(R.id.title);
                    editBox.titleView.setText(argkey);
                    editBox.editText = (EditText)childLayout.findViewById(R.id.edit);
                    editBox.isInteger = false;
                    editBox.isString = true;
                    editBox.editText.setText((String)value);

                    layout.addView(childLayout);
                    m_editBoxList.add(editBox);
                }
            }
        }
        // Empties the list inside the Bundle, so building again from the same Bundle finds no
        // entries.
        objList.clear();

        // ダイアログにビューを設定する
        setView(selView);


        return this;
    }

    /**
     * Converts Integer, Double or Float to float; any other type yields 0.
     */
    private float obj2float(Object value) {
        return (value instanceof Integer) ? (int)value
                : (value instanceof Double)  ? ((Double)value).floatValue()
                : (value instanceof Float)   ? (float)value
                : 0.0f;
    }

    @Override
    public OptionDialog setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public OptionDialog setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    /**
     * Wraps the caller's listener so that it receives the collected values instead of the dialog
     * and button index.
     */
    public OptionDialog setPositiveButton(int textId, final OnClickListener listener) {
        m_positiveListener = listener;
        super.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_positiveListener.onClick(makeResults());
            }
        });
        return this;
    }

    public OptionDialog setNegativeButton(int textId, final OnClickListener listener) {
        m_negativeListener = listener;
        super.setNegativeButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_negativeListener.onClick(makeResults());
            }
        });
        return this;
    }

    /**
     * Gathers every row's value into a new Bundle keyed by its label text, so rows with the same
     * label overwrite one another in the result. The lists are cleared afterwards, so a second
     * call returns an empty Bundle.
     */
    private Bundle makeResults() {
        Bundle bundle = new Bundle();

        // isLeft must not change between setContents and this call, or the other, empty list is
        // read and no booleans are returned.
        if (isLeft) {
            Iterator<CheckBox> iterCheck = m_checkBoxList.iterator();
            while (iterCheck.hasNext()) {
                CheckBox checkBox = iterCheck.next();
                bundle.putBoolean(checkBox.getText().toString(), checkBox.isChecked());
            }
        }
        else {
            Iterator<CheckedTextView> iterCheck = m_checkedTextList.iterator();
            while (iterCheck.hasNext()) {
                CheckedTextView checkedText = iterCheck.next();
                bundle.putBoolean(checkedText.getText().toString(), checkedText.isChecked());
            }
        }

        Iterator<EditBox> iterEdit = m_editBoxList.iterator();
        while (iterEdit.hasNext()) {
            EditBox editBox = iterEdit.next();
            if (editBox.isString) {
                bundle.putString(editBox.titleView.getText().toString(), editBox.editText.getText().toString());
            }
            else {
                // Number boxes are parsed as float; Integer boxes are then truncated. Text that is
                // no number, such as an empty field, keeps the value that was given.
                float value = editBox.value;
                try {
                    value = Float.valueOf(editBox.editText.getText().toString()).floatValue();
                } catch (NumberFormatException e) {
                }
                if (editBox.isInteger) {
                    bundle.putInt(editBox.titleView.getText().toString(), (int)value);
                }
                else {
                    bundle.putFloat(editBox.titleView.getText().toString(), value);
                }
            }
        }

        Iterator<LabelSeekBar> iterSeek = m_LabelSeekBarList.iterator();
        while (iterSeek.hasNext()) {
            LabelSeekBar labelSeekBar = iterSeek.next();

            // Inverse of the map in setContents: min 0, max 10, progress 30, bar max 100 give 3.0;
            // Integer rows then add 0.5 and truncate, so 3.0 stays 3.
            float value = (labelSeekBar.vmax - labelSeekBar.vmin) * labelSeekBar.seekBar.getProgress() / labelSeekBar.seekBar.getMax() + labelSeekBar.vmin;
            if (labelSeekBar.isInteger) {
                bundle.putInt(labelSeekBar.titleView.getText().toString(), (int)(value + 0.5));
            }
            else {
                bundle.putFloat(labelSeekBar.titleView.getText().toString(), value);
            }
        }

        Iterator<LabelSpinner> iterSpinner = m_LabelSpinnerList.iterator();
        while (iterSpinner.hasNext()) {
            LabelSpinner labelSpinner = iterSpinner.next();
            // Spinners return the selected position, the same index form the input used.
            bundle.putInt(labelSpinner.titleView.getText().toString(), labelSpinner.spinner.getSelectedItemPosition());
        }

        m_editBoxList.clear();
        m_checkedTextList.clear();
        m_checkBoxList.clear();
        m_LabelSeekBarList.clear();
        m_LabelSpinnerList.clear();

        return bundle;
    }

    /**
     * Result callback used in place of DialogInterface.OnClickListener.
     */
    public interface OnClickListener {
        void onClick(Bundle bundle);
    }


    /**
     * Holds one text-entry row; isString and isInteger tell makeResults whether to store a String,
     * an int or a float.
     */
    private class EditBox {
        public EditText editText;
        public TextView titleView;
        public boolean isInteger;
        public boolean isString;
        public float value;
    }

    /**
     * Holds one seek-bar row and the value range its progress maps onto.
     */
    private class LabelSeekBar {
        public TextView titleView;
        public SeekBar seekBar;
        public float vmin;
        public float vmax;
        public boolean isInteger;
    }

    /**
     * Holds one spinner row; its title text becomes the result key.
     */
    private class LabelSpinner {
        public TextView titleView;
        public Spinner spinner;
    }

    /**
     * Chooses between CheckBox rows (true) and CheckedTextView rows (false) for boolean entries.
     */
    public OptionDialog setLeftCheckBox(boolean isLeft) {
        this.isLeft = isLeft;
        return this;
    }


    /**
     * Joins the strings with newlines, matching the split in setContents; an empty array gives an
     * empty string.
     */
    public static String strarray2str(String[] strarray) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strarray.length; i++) {
            if (i > 0) sb.append("\n");
            sb.append(strarray[i]);
        }
        return sb.toString();
    }

}
