/*
 * Dialog for naming a location and choosing one of five pin colors. The constructor stores the
 * coordinate text, the initial title, the initial color and the apply listener. onCreate builds
 * the views, wires five color buttons into pinButtons and selects the initial color. getTitle and
 * getPinColor expose the choices, which the caller's apply listener can read; without a listener,
 * apply only dismisses.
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
import android.widget.TextView;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.fragment.MapFragment;

public class locationSaveDialog extends Dialog{
	private EditText mTitle;
	private Button mCancelButton;
	private Button mApplyButton;
	private Button[] pinButtons;
	private View.OnClickListener mApplyListener;
	private String sCoordinate;
	private String sTitle;
	private int mPinColor;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.location_save_dialog);
		setLayout();
	}
	
	public locationSaveDialog(Context context, String coordinate, String text, int pinColor, View.OnClickListener listener) {
		super(context,R.style.locationSaveDialog);
		this.context = context;
		sCoordinate = coordinate;
		sTitle = text;
		mPinColor = pinColor;
		// Five slots indexed by pin color code, filled in setLayout.
		pinButtons = new Button[5];
		mApplyListener = listener;
	}
	
	private void setLayout(){
		((TextView)findViewById(R.id.coordinateInfo)).setText(sCoordinate);
		mTitle = (EditText)findViewById(R.id.titleEdit);
		mCancelButton = (Button)findViewById(R.id.cancelBtn);
		mApplyButton = (Button)findViewById(R.id.applyBtn);
		mTitle.setText(sTitle);

		mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mTitle,InputMethodManager.SHOW_IMPLICIT);
					} else{ 
							InputMethodManager imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mTitle.getWindowToken(),0);
						}
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
		
		if(mApplyListener!=null){
			mApplyButton.setOnClickListener(mApplyListener);
		}else{
			mApplyButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dismiss();				
				}
			});
		}
		
		// setPinColor indexes this array by the codes running from RED's to PURPLE's, so the slot
		// order must match those codes.
		pinButtons[0] = (Button)findViewById(R.id.pinRedBtn);
    	pinButtons[1] = (Button)findViewById(R.id.pinYellowBtn);
    	pinButtons[2] = (Button)findViewById(R.id.pinGreenBtn);
    	pinButtons[3] = (Button)findViewById(R.id.pinBlueBtn);
    	pinButtons[4] = (Button)findViewById(R.id.pinPurpleBtn);
    	
    	for(int i=0;i<5;i++){
    		pinButtons[i].setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				mTitle.clearFocus();
    				// Each button's tag holds its color code as text: a missing tag throws
    				// NullPointerException and non-numeric text throws NumberFormatException.
    				// Clearing the title's focus first makes its focus listener hide the keyboard.
    				setPinColor(Integer.parseInt(v.getTag().toString()));
    			}
    	    });
    	}
    	
    	// Selects the constructor's color once the buttons exist, applying the same clamping as a
    	// tap.
    	setPinColor(mPinColor);
	}
	
	public String getTitle() {
		return mTitle.getText().toString();
	}
	
	/**
	 * Returns the last color chosen, or the constructor value, clamped once setLayout has run.
	 */
	public int getPinColor() {
		return mPinColor;
	}
	
	private void setPinColor(int c) {
    	// Codes above PURPLE's fall back to RED's. A negative code passes through unchanged and
    	// leaves every button unselected.
    	mPinColor = (c > MapFragment.getColorFromPinType(MapFragment.pinType.PURPLE)) ? MapFragment.getColorFromPinType(MapFragment.pinType.RED) : c;
		
		// When the code is in range, exactly one button ends up selected and the rest are cleared.
		for(int i=MapFragment.getColorFromPinType(MapFragment.pinType.RED); i<=MapFragment.getColorFromPinType(MapFragment.pinType.PURPLE); i++) {
			if (mPinColor == i ) {
				pinButtons[i].setSelected(true);
			} else {
				pinButtons[i].setSelected(false);
			}
		}
	}
	
	
}
