/*
 * Shows the saved locations as a drag-sortable list, loading them from the database helper into
 * mLocationArray and binding that list to locationListAdapter when the view is built. Adding goes
 * through a chooser that hands off to the host for map picking or opens one of two
 * coordinate-entry dialogs, while deleting asks for confirmation first. Each entry's displayOrder
 * is 1-based and tracks its list position: inserts append at size+1, and drops and deletes rewrite
 * the orders of the entries they shift, one database update per entry. Button presses and screen
 * creation are reported to the application's analytics tracker.
 */
package kr.co.mf.simbadda.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.activity.MainActivity;
import kr.co.mf.simbadda.adapter.locationListAdapter;
import kr.co.mf.simbadda.application.simbadda;
import kr.co.mf.simbadda.data.locationEntry;
import kr.co.mf.simbadda.database.simbaddaDbOpenHelper;
import kr.co.mf.simbadda.dialog.decimalAddDialog;
import kr.co.mf.simbadda.dialog.sexagesimalAddDialog;
import kr.co.mf.simbadda.util.OnFragmentInteractionListener;
import kr.co.mf.simbadda.util.TouchListView;

public class ListFragment extends Fragment {
	
	private View mView = null;
	private static final String logTag = "listView";
	
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	private String mParam1;
	private String mParam2;
	private OnFragmentInteractionListener mListener;
	
	private TouchListView mListView;
	private ArrayList<locationEntry> mLocationArray;
	private locationListAdapter mAdapter;
	private Button mEditBtn;
	private Button mAddBtn;
	
	private simbaddaDbOpenHelper mDbOpenHelper;
	
	/**
	 * Moves the dragged entry in the adapter, gives it order to+1, then walks the entries it
	 * shifted past and writes each one's adjusted order. For example, from=1 and to=3 gives the
	 * moved entry order 4, and the entries now at positions 1 and 2 (orders 3 and 4) become 2 and
	 * 3.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop( int from, int to ) {
			
			locationEntry item = mAdapter.getItem(from);
			
			mAdapter.remove(item);
			mAdapter.insert(item,to);
			
			item.displayOrder = to + 1;
			mDbOpenHelper.updateLocationEntry(item);
			
			if( from < to ) {
				// Moving down shifted positions from..to-1 up by one, so each of those entries
				// loses one.
				for( int i = from; i < to; i++ ) {
					locationEntry le = mAdapter.getItem(i);
					le.displayOrder--;
					mDbOpenHelper.updateLocationEntry(le);
				}
			} else if( from > to ) {
				// Moving up shifted positions to+1..from down by one. For example, from=3 and to=0
				// turns orders 1..3 into 2..4.
				for( int i = to + 1; i <= from; i++ ) {
					locationEntry le = mAdapter.getItem(i);
					le.displayOrder++;
					mDbOpenHelper.updateLocationEntry(le);
				}
			}
		}
	};
	
	/**
	 * A remove gesture from the list view goes through the same confirmation dialog as a long
	 * press.
	 */
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		public void remove( int which ) {
			removeLocation(which);
		}
	};
	
	/**
	 * Sends an analytics event labelled with the button before handling the click, so every press
	 * is counted even if nothing else follows.
	 */
	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Tracker t = ((simbadda)getActivity().getApplication()).getTracker(simbadda.TrackerName.APP_TRACKER);
			if( v == mEditBtn ) {	// 편집 버튼 클릭시
				t.send(new HitBuilders.EventBuilder().setCategory("listScreen").setAction("press btn").setLabel("edit Button").build());
				editBtnClick();
			} else if( v == mAddBtn ) {	// 추가 버튼 클릭시
				t.send(new HitBuilders.EventBuilder().setCategory("listScreen").setAction("press btn").setLabel("add Button").build());
				addBtnClick();
			}
		}
	};
	
	private decimalAddDialog mDecimalAddDialog = null;
	private sexagesimalAddDialog mSexagesimalAddDialog = null;
	
    /**
     * The two strings travel in the arguments bundle and are read back in onCreate.
     */
    public static ListFragment newInstance(String param1, String param2) {
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    
    public ListFragment() {
    	Log.d(logTag,"ListFragment constructor");
    }
	
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        
        // Records a screen view each time the fragment is created.
        Tracker t = ((simbadda)getActivity().getApplication()).getTracker(simbadda.TrackerName.APP_TRACKER);
    	t.setScreenName("listScreen");
    	t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(logTag,"List onCreateView");
        // mView must exist before setupDB, because loading the list calls checkEmpty, which looks
        // up the empty-message view inside mView.
        mView = inflater.inflate(R.layout.list_view, container, false);    
        
        // Order matters: setupDB builds mLocationArray, and setupListener then creates the adapter
        // over it.
        setupDB();
        setupLayout();
        setupListener();
        
        return mView;
    }
    
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interaction interface. If it does not,
            // attaching fails at once with a ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    @Override public void onResume() {
    	Log.d(logTag,"ListFragment onResume");
    	super.onResume();
    	
    	/*
    	 * 프래그먼트에서 탭바에 접근 하는 것입니다.
    	 * 프래그먼트에서 메인 Activity에 접근을 하려면 getActivity()를 사용하면 됩니다.
    	 */
    	getActivity().findViewById(R.id.tabBar).setVisibility(View.VISIBLE);
    }
    
    @Override public void onPause() {
    	Log.d(logTag,"ListFragment onPause");
    	super.onPause();
    }
    
    @Override public void onDestroy() {
    	Log.d(logTag,"ListFragment onDestroy");
    	super.onDestroy();
    	
    	// Releases the helper opened in setupDB.
    	mDbOpenHelper.close();
    }
    
    @Override public void onLowMemory() {
    	Log.d(logTag,"ListFragment onLowMemory");
    	super.onLowMemory();
    }
    
    private void setupDB() {
    	// A view rebuilt from the back stack closes the helper of the one before.
    	if (mDbOpenHelper != null)
    		mDbOpenHelper.close();
    	mDbOpenHelper = new simbaddaDbOpenHelper(getActivity());
    	mDbOpenHelper.open();
    	
    	doWhileCursorToArray();
    }
    
    private void setupLayout() {
    	mListView  = (TouchListView)mView.findViewById(R.id.lv_list);
    	mEditBtn   = (Button)mView.findViewById(R.id.editBtn);
    	mAddBtn    = (Button)mView.findViewById(R.id.addBtn);
    }
    
    private void setupListener() {
    	mAdapter = new locationListAdapter(getActivity(), mLocationArray);
    	mListView.setAdapter(mAdapter);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(logTag,"onItemClick " + position);
				if( mEditBtn.isSelected() == false ) {
					mListener.selectListItem(position);
				}
			}
    	});
    	mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				removeLocation(position);
				return true;
			}
    	});
    	
    	mListView.setDropListener(onDrop);
    	mListView.setRemoveListener(onRemove);
    	
    	mEditBtn.setOnClickListener(mBtnListener);
    	mAddBtn.setOnClickListener(mBtnListener);
    }

    // 커서돌면서 배열에 넣기
    private void doWhileCursorToArray() {
    	// The list is rebuilt from scratch on every load. An empty cursor leaves it empty, and
    	// checkEmpty then shows the empty message.
    	mLocationArray = new ArrayList<locationEntry>();
    	
    	Cursor cursor = mDbOpenHelper.getAllLocationEntries();
    	while(cursor.moveToNext()) {
    		// Columns are looked up by name, so the order of columns in the cursor does not
    		// matter.
    		locationEntry mLocation = new locationEntry(
    									cursor.getInt(cursor.getColumnIndex("_id")),
    									cursor.getInt(cursor.getColumnIndex("displayorder")),
    									cursor.getDouble(cursor.getColumnIndex("latitude")),
    									cursor.getDouble(cursor.getColumnIndex("longitude")),
    									cursor.getString(cursor.getColumnIndex("memo")),
    									cursor.getInt(cursor.getColumnIndex("pincolor")),
    									cursor.getString(cursor.getColumnIndex("title"))
    								);
    		mLocationArray.add(mLocation);
    	}
    	
    	// 저장된 목록이 있는 경우와 없는 경우 화면내에 안내메세지 보임 처리
    	checkEmpty();
    	
    	cursor.close();
    	
    	for( locationEntry l : mLocationArray ) {
    		Log.d(logTag,"id           = " + l._id);
    		Log.d(logTag,"displayOrder = " + l.displayOrder);
    		Log.d(logTag,"title        = " + l.title);
    		Log.d(logTag,"latitude     = " + l.latitude);
    		Log.d(logTag,"longitude    = " + l.longitude);
    		Log.d(logTag,"pinColor     = " + l.pinColor);
    		Log.d(logTag,"----------------------------------------");
    	}
    }
    
    // 저장된 목록이 있는 경우와 없는 경우 화면내에 안내메세지 보임 처리
    private void checkEmpty() {
    	// The empty message is shown only when the list has no entries.
    	if( mLocationArray.size() > 0 ) {
    		mView.findViewById(R.id.emptyMsg).setVisibility(View.GONE);
    	} else {
    		mView.findViewById(R.id.emptyMsg).setVisibility(View.VISIBLE);
    	}
    }
    
    // 편집버튼 클릭시
    private void editBtnClick() {
    	// The button's selected flag stores the edit mode. The item click listener reads the same
    	// flag, so taps open an item only while it is not selected.
    	if( mEditBtn.isSelected() == false ) {
    		mEditBtn.setText("완료");
    		mAdapter.setEditMode(true);
    		mAdapter.notifyDataSetChanged();
    		mEditBtn.setSelected(true);
    	} else {
    		mEditBtn.setText("편집");
    		mAdapter.setEditMode(false);
    		mAdapter.notifyDataSetChanged();
    		mEditBtn.setSelected(false);
    	}
    }
    
    // 추가버튼 클릭시
    private void addBtnClick() {
    	// Caps the list at three entries unless the item003 purchase is present. With three saved
    	// and no purchase, an alert offers the store instead of the chooser.
    	if( ( mAdapter != null ) && ( mAdapter.getCount() >= 3 ) && ((MainActivity)getActivity()).hasItem("kr.co.mf.simbadda.item003") == false ) {
    		// 3개 이상이고 3번아이템 구매차단일때
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setMessage("라이트 버전에서는 3개까지만 저장 가능합니다.")
    		       .setCancelable(true)
    		       .setPositiveButton("구입", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int whichButton) {
    		        	   ((MainActivity)getActivity()).configStoreBtnClick(null);
    		           }
    		       })
    		       .setNegativeButton("취소", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int whichButton) {
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	} else {
        	CharSequence[] items = {"지도에서 선택", 
                    				"사용자 입력(십진법)", 
                    				"사용자 입력(도분초)"};
        	new AlertDialog.Builder(getActivity())
    				.setTitle("방법 선택")
    				.setItems(items, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// The index follows the items array: 0 hands off to the host for map
    						// picking, and 1 and 2 open the decimal and degree-minute-second
    						// dialogs.
    						switch( which ) {
    						case 0: // 지도에서 선택
    							mListener.locationAddFromMap();
    							break;
    						case 1: // 사용자입력(십진법)
    							decimalAdd();
    							break;
    						case 2: // 사용자입력(도분초)
    							sexagesimalAdd();
    							break;
    						}
    					}
    				})
    				.create()
    				.show();
    	}
    }
    
    // 사용자 입력 십진법 추가
    private void decimalAdd() {
    	
    	// The listener reads the dialog through the field, which is assigned before the dialog is
    	// shown and so before any click can reach it. An empty title shows a toast and leaves the
    	// dialog open, and only a title that passes this check leads to a save and a dismiss.
    	View.OnClickListener applyListener = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Log.d(logTag, "apply click");
    			
    			if( mDecimalAddDialog.getTitle().isEmpty() == true ) {
    				Toast.makeText(getActivity(), "제목을 입력하세요.", Toast.LENGTH_SHORT).show();
    			} else {
    				saveLocation(mDecimalAddDialog.getTitle(), mDecimalAddDialog.getLatitude(), mDecimalAddDialog.getLongitude());
    				mDecimalAddDialog.dismiss();
    			}
    		}
    	};
    	mDecimalAddDialog = new decimalAddDialog(getActivity(),applyListener);
    	mDecimalAddDialog.show();
    }

    // 사용자 입력 도분초 추가
    private void sexagesimalAdd() {
		// Works the same way as the decimal listener, but reads the degree-minute-second dialog.
		View.OnClickListener applyListener = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Log.d(logTag, "apply click");
    			
    			if( mSexagesimalAddDialog.getTitle().isEmpty() == true ) {
    				Toast.makeText(getActivity(), "제목을 입력하세요.", Toast.LENGTH_SHORT).show();
    			} else {
    				saveLocation(mSexagesimalAddDialog.getTitle(), mSexagesimalAddDialog.getLatitude(), mSexagesimalAddDialog.getLongitude());
    				mSexagesimalAddDialog.dismiss();
    			}
    		}
    	};
    	mSexagesimalAddDialog = new sexagesimalAddDialog(getActivity(),applyListener);
    	mSexagesimalAddDialog.show();
    }
    
    // 장소 저장하기
    private void saveLocation(String title, double lat, double lng ) {
    	
		// The new entry goes last, so its order is one past the current count. With two entries
		// saved it gets order 3. The 0 id is replaced by the row id returned from the insert.
		locationEntry le = new locationEntry(0, mLocationArray.size()+1, lat, lng, null, 0, title);
		
		// The entry takes the row id the insert returns. The in-memory list and the empty message
		// change only when that id is positive.
		if((le._id = (int) mDbOpenHelper.insertLocationEntry(le)) > 0) {
			mAdapter.add(le);
			Toast.makeText(getActivity(), "저장 되었습니다.", Toast.LENGTH_SHORT).show();
			checkEmpty();
		}
    }
    
    private void removeLocation( int position ) {
    	// Captured as final so the dialog's button listener can use it when the button is pressed.
    	final int deletePosition = position;
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog cannot be cancelled with the back key, so it closes only through one of its
		// two buttons.
		builder.setTitle("주의").setMessage("선택한 아이템을 삭제 합니다.")
			   .setCancelable(false)
		       .setPositiveButton("확인", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		        	   // The row is deleted first. The adapter and the orders change only when the
		        	   // helper reports success.
		        	   boolean result = mDbOpenHelper.deleteLocationEntry(mLocationArray.get(deletePosition));
		        	   if( result ) {
		        		   mAdapter.remove(mAdapter.getItem(deletePosition));
		        		   // Walks mLocationArray from deletePosition to its end, decrementing
		        		   // each entry's displayOrder and writing it back one update at a time.
		        		   for( int i = deletePosition; i < mLocationArray.size(); i++ ) {
	 	        			    locationEntry le = mLocationArray.get(i);
	 	        			    le.displayOrder--;
	 	        			    mDbOpenHelper.updateLocationEntry(le);
	 	        		   }
		        		   checkEmpty();
		        	   }
		           }
		       }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		                dialog.cancel();
		           }
		       });
		AlertDialog dialog = builder.create();
		dialog.show();
    }
}
