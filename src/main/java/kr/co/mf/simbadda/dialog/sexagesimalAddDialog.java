/*
 * Collects a place title and a latitude and longitude, each entered as separate degree, minute and
 * second fields, in a title-less dialog. The views are looked up in setLayout, which runs from
 * onCreate, so the getters can be used only after the dialog has been shown. Until then the
 * EditText fields are still null. The caller reads the entered values through getTitle,
 * getLatitude and getLongitude. The two coordinate getters parse the text and pass the parts to
 * latlngUtil.convertToDecimal, returning 0 when that fails.
 */
package kr.co.mf.simbadda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.util.latlngUtil;

public class sexagesimalAddDialog extends Dialog{
    private EditText mTitle;
    private EditText mLatitudeDegree;
    private EditText mLatitudeMinute;
    private EditText mLatitudeSecond;
    private EditText mLongitudeDegree;
    private EditText mLongitudeMinute;
    private EditText mLongitudeSecond;

    private Button mCancelButton;
    private Button mApplyButton;

    private Context context;

    private View.OnClickListener mApplyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, because Android throws if a window
        // feature is requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_sexagesimal_add_dialog);

        // Runs after setContentView, because findViewById can only find views once the layout is
        // inflated.
        setLayout();
    }

    public sexagesimalAddDialog(Context context, View.OnClickListener SaveListener) {
        super(context, R.style.locationSaveDialog);
        this.context = context;
        mApplyListener = SaveListener;
    }

    /**
     * Binds the fields and chains the keyboard "next" order: title, then each latitude part, then
     * each longitude part. The longitude-second field gets no explicit next target, so it keeps
     * the default focus search.
     */
    private void setLayout() {
        mTitle = (EditText) findViewById(R.id.titleEdit);
        mLatitudeDegree = (EditText) findViewById(R.id.latitudeDegree);
        mLatitudeMinute = (EditText) findViewById(R.id.latitudeMinute);
        mLatitudeSecond = (EditText) findViewById(R.id.latitudeSecond);
        mLongitudeDegree = (EditText) findViewById(R.id.longitudeDegree);
        mLongitudeMinute = (EditText) findViewById(R.id.longitudeMinute);
        mLongitudeSecond = (EditText) findViewById(R.id.longitudeSecond);

        mTitle.setNextFocusDownId(R.id.latitudeDegree);
        mLatitudeDegree.setNextFocusDownId(R.id.latitudeMinute);
        mLatitudeMinute.setNextFocusDownId(R.id.latitudeSecond);
        mLatitudeSecond.setNextFocusDownId(R.id.longitudeDegree);
        mLongitudeDegree.setNextFocusDownId(R.id.longitudeMinute);
        mLongitudeMinute.setNextFocusDownId(R.id.longitudeSecond);

        mCancelButton = (Button) findViewById(R.id.cancelBtn);
        mApplyButton = (Button) findViewById(R.id.applyBtn);

        // Only the title field toggles the soft keyboard. It is shown when the field gains focus
        // and hidden, using the field's window token, when it loses focus.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mTitle, InputMethodManager.SHOW_IMPLICIT);
                }
                else {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTitle.getWindowToken(), 0);
                }
            }
        });

        mCancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A supplied listener replaces the plain dismiss. In that case the dialog stays open
        // unless the caller's listener dismisses it. With a null listener, the apply button
        // behaves like cancel.
        if (mApplyListener != null) {
            mApplyButton.setOnClickListener(mApplyListener);
        } else {
            mApplyButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    /**
     * Degree and minute must parse as integers, and second as a double. For example, "37", "30"
     * and "15.5" become convertToDecimal(37, 30, 15.5). An empty field, or a degree typed as
     * "37.5", throws NumberFormatException. Any exception, including one from convertToDecimal,
     * yields 0, which looks the same to the caller as a real 0 coordinate.
     */
    public double getLatitude() {
        double result;

        try {
            result = latlngUtil.convertToDecimal(
                    Integer.parseInt(mLatitudeDegree.getText().toString()),
                    Integer.parseInt(mLatitudeMinute.getText().toString()),
                    Double.parseDouble(mLatitudeSecond.getText().toString())
            );
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Same parsing and fallback as getLatitude, applied to the three longitude fields.
     */
    public double getLongitude() {
        double result;

        try {
            result = latlngUtil.convertToDecimal(
                    Integer.parseInt(mLongitudeDegree.getText().toString()),
                    Integer.parseInt(mLongitudeMinute.getText().toString()),
                    Double.parseDouble(mLongitudeSecond.getText().toString())
            );
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }
}
