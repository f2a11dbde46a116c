/*
 * Dialog in which the user types a title and a latitude and longitude as decimal numbers. The
 * views are looked up and wired in onCreate, so getTitle, getLatitude and getLongitude work only
 * after the dialog has been created. The caller's apply listener is attached to the apply button;
 * without one, apply just dismisses, like cancel. The coordinates are parsed with no range checks.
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

public class decimalAddDialog extends Dialog{
	private EditText mTitle;
	private EditText mLatitude;
	private EditText mLongitude;
	private Button mCancelButton;
	private Button mApplyButton;
	private View.OnClickListener mApplyListener;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_decimal_add_dialog);
		setLayout();
	}

	public decimalAddDialog(Context context,View.OnClickListener applyListener) {
		super(context,R.style.locationSaveDialog);
		this.context = context;
		mApplyListener = applyListener;
	}

	private void setLayout(){
		mTitle = (EditText)findViewById(R.id.titleEdit);
		mLatitude = (EditText)findViewById(R.id.latitude);
		mLongitude = (EditText)findViewById(R.id.longitude);
		mCancelButton = (Button)findViewById(R.id.cancelBtn);
		mApplyButton = (Button)findViewById(R.id.applyBtn);

		// Moving focus down goes from title to latitude to longitude.
		mTitle.setNextFocusDownId(R.id.latitude);
		mLatitude.setNextFocusDownId(R.id.longitude);

		mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Shows the soft keyboard when the title gains focus and hides it when focus
				// leaves.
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

		// A caller's listener replaces the default dismiss, so the dialog stays open unless that
		// listener dismisses it.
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
	}
	
	public String getTitle() {
		return mTitle.getText().toString();
	}
	
	public double getLatitude() {
		// Empty or non-numeric text such as "abc" makes parseDouble throw; the stack trace is
		// printed and 0 is returned, which looks the same as a typed 0.
		double latitude = 0;
		try {
			latitude = Double.parseDouble(mLatitude.getText().toString());
		} catch ( Exception e ) {
			e.printStackTrace();
		}	
		return latitude;
	}
	
	public double getLongitude() {
		// Same fallback as getLatitude: text that cannot be parsed gives 0.
		double longitude = 0;
		try {
			longitude = Double.parseDouble(mLongitude.getText().toString());
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return longitude;
	}
}
