/*
 * Dialog that shows one location's title, address, coordinates and memo, and sets up its buttons
 * according to the pin type. The constructor only stores the values and listeners; setLayout looks
 * up and fills the views from onCreate, so setTitle, setMemo and getMemo need the dialog to exist
 * first. For pin types that MapFragment treats as saved locations, the memo is editable and the
 * edit button reads "편집". Otherwise the memo is read-only, the send button reads "이 위치 저장", and
 * only LINK pins show the edit button, labelled "삭제". Each of the four listeners is attached only
 * if it is non-null.
 */
package kr.co.mf.simbadda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.fragment.MapFragment;

public class locationDetailDialog extends Dialog {

	private View.OnClickListener mEditListener;
	private View.OnClickListener mDriveListner;
	private View.OnClickListener mSendpointListener;
	private View.OnFocusChangeListener mMemoListener;
	private EditText mMemo;
	private Button mEditBtn;
	private Button mDriveBtn;
	private Button mSendpointBtn;

	private String sTitle;
	private String sCoordinate;
	private String sAddress;
	private String sMemo;
	private MapFragment.pinType mPinType;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Tapping outside the dialog cancels it.
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.location_detail_dialog);
		setLayout();
	}

	public locationDetailDialog(Context context, String title, String address, String coordinate, String memo, MapFragment.pinType pinType,
			View.OnClickListener editListener, View.OnFocusChangeListener memoListener, View.OnClickListener driveListener, View.OnClickListener sendpointListener
			) {
		super(context, R.style.locationDetailDialog);
		this.context = context;
		sTitle = title;
		sAddress = address;
		sCoordinate = coordinate;
		sMemo = memo;
		mPinType = pinType;
		mEditListener = editListener;
		mMemoListener = memoListener;
		mDriveListner = driveListener;
		mSendpointListener = sendpointListener;
	}

	private void setLayout() {
		((TextView)findViewById(R.id.title)).setText(sTitle);
		((TextView)findViewById(R.id.address)).setText(sAddress);
		((TextView)findViewById(R.id.coordinateInfo)).setText(sCoordinate);
		mMemo = (EditText)findViewById(R.id.editMemo);
		mEditBtn = (Button)findViewById(R.id.editBtn);
		mDriveBtn = (Button)findViewById(R.id.driveBtn);
		mSendpointBtn = (Button)findViewById(R.id.sendpointBtn);

		mMemo.setText(sMemo);

		// An editable memo needs focusable, focusable-in-touch-mode and clickable all set; the
		// else branch clears all three so that a touch cannot place a cursor.
		if(MapFragment.isSavedLocationFromPinType(mPinType)){
			mMemo.setFocusable(true);
			mMemo.setFocusableInTouchMode(true);
			mMemo.setClickable(true);
			mSendpointBtn.setText("이 위치 전송");
			mEditBtn.setVisibility(View.VISIBLE);
			mEditBtn.setText("편집");
			mEditBtn.setTextColor(context.getResources().getColor(R.color.defaultFontColor));
		}else{
			mMemo.setFocusable(false);
			mMemo.setFocusableInTouchMode(false);
			mMemo.setClickable(false);
			
			mSendpointBtn.setText("이 위치 저장");
			if(mPinType==MapFragment.pinType.LINK){
				mEditBtn.setVisibility(View.VISIBLE);
				mEditBtn.setText("삭제");
				mEditBtn.setTextColor((context.getResources().getColor(R.color.redColor)));
			}else{
				mEditBtn.setVisibility(View.GONE);
			}
		}

		// A null listener leaves its button with no click handler, so tapping it does nothing.
		if(mEditListener!=null){
			mEditBtn.setOnClickListener(mEditListener);
		}

		// The focus listener lets the caller react when memo editing starts or ends.
		if(mMemoListener!=null){
			mMemo.setOnFocusChangeListener(mMemoListener);
		}
		
		if(mDriveListner!=null){
			mDriveBtn.setOnClickListener(mDriveListner);
		}

		if(mSendpointListener!=null){
			mSendpointBtn.setOnClickListener(mSendpointListener);
		}
	}

	/**
	 * Changes only the text shown on screen; getTitle still returns the title given to the
	 * constructor.
	 */
	public void setTitle(String title) {
		((TextView)findViewById(R.id.title)).setText(title);
	}
	
	public void setMemo(String s) {
		mMemo.setText(s);
	}
	
	/**
	 * Returns the live EditText, or null before onCreate has run setLayout.
	 */
	public EditText getMemo() {
		return mMemo;
	}
	
	public String getTitle() {
		return sTitle;
	}
	
	public String getCoordinate() {
		return sCoordinate;
	}
	
	public String getAddress() {
		return sAddress;
	}
	
	public MapFragment.pinType getPinType() {
		return mPinType;
	}
}
