/*
 * Shows and edits the SOS contact list and the SOS message text. Each time the view is created, a
 * fresh database helper is opened and every stored contact is read into mSOScontactArray, which
 * backs the ListView adapter. Long-pressing a row deletes that contact from the database and then
 * from the list. The add button opens the phone-number picker through the hosting activity. The
 * message field is filled from the "configurations" preferences and written back whenever it loses
 * focus, and the helper opened for the view is closed in onDestroy.
 */
package kr.co.mf.simbadda.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.activity.MainActivity;
import kr.co.mf.simbadda.adapter.sosContactListAdapter;
import kr.co.mf.simbadda.application.simbadda;
import kr.co.mf.simbadda.data.sosContactEntry;
import kr.co.mf.simbadda.database.simbaddaDbOpenHelper;
import kr.co.mf.simbadda.util.OnFragmentInteractionListener;

/**
 * The hosting activity must implement OnFragmentInteractionListener, and addBtnClick also casts it
 * to MainActivity.
 */
public class SOSsettingFragment extends Fragment
{
    private static final String logTag = "sosSettingView";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Request code for the contact picker; because the picker is started on the activity, the
     * activity receives the result under this code.
     */
    public static final int PICK_NUMBER = 1;

    private String mParam1;
    private String mParam2;
    private View mView                               = null;
    private OnFragmentInteractionListener mListener;

    /** UIs **/
    private ListView mListView;
    private sosContactListAdapter mAdapter;
    private EditText mMessage;
    private Button mAddBtn;

    /** sos number list **/
    private simbaddaDbOpenHelper mDbOpenHelper;
    /**
     * Each call to doWhileCursorToArray replaces this with a new list, so anything that holds the
     * old reference must be handed the new one.
     */
    private ArrayList<sosContactEntry> mSOScontactArray;

    /**
     * Both strings go into the argument bundle, so they survive recreation; onCreate reads them
     * back into mParam1 and mParam2.
     */
    public static SOSsettingFragment newInstance(String param1, String param2)
    {
        SOSsettingFragment fragment = new SOSsettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SOSsettingFragment()
    {
        Log.d(logTag, "SOSsettingFragment constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Google Analytics Tracking논리적 화면을 추가한다.
        Tracker t = ((simbadda)getActivity().getApplication()).getTracker(simbadda.TrackerName.APP_TRACKER);
        // Reports one screen view under "SOSsettingScreen" each time the fragment is created.
        t.setScreenName("SOSsettingScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(logTag, "SOSsettingFragment onCreateView");

        mView = inflater.inflate(R.layout.sos_setting_view, container, false);

        // The order matters: setupDB fills mSOScontactArray and setupLayout looks up the views,
        // and only then can setupListener build the adapter from that list and attach listeners to
        // those views.
        setupDB();
        setupLayout();
        setupListener();

        return mView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A host of the wrong type fails here at attach time, with the activity named in the
        // message, instead of at its first listener call.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume()
    {
        Log.d(logTag, "SOSsettingFragment onResume");
        // Hides the activity's tab bar each time this screen comes back to the foreground; no code
        // in this class shows it again.
        super.onResume();

        // 탭바를 숨긴다.
        getActivity().findViewById(R.id.tabBar).setVisibility(View.GONE);
    }

    @Override
    public void onPause()
    {
        Log.d(logTag, "SOSsettingFragment onPause");
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        Log.d(logTag, "SOSsettingFragment onDestroy");
        // Closes the helper created by the most recent setupDB.
        super.onDestroy();

        // DB를 닫는다.
        mDbOpenHelper.close();
    }

    @Override
    public void onLowMemory()
    {
        Log.d(logTag, "SOSsettingFragment onLowMemory");
        super.onLowMemory();
    }

    /**
     * 		내부 DB를 세팅한다.
     * 			DB의 내용을 ArrayList에 넣는다.
     */
    private void setupDB()
    {
        //DB를 열어준다. A view rebuilt from the back stack closes the helper of the one before.
        if (mDbOpenHelper != null)
            mDbOpenHelper.close();
        // A new helper is created for every view, so the delete and insert calls below always use
        // the one opened with the current view.
        mDbOpenHelper = new simbaddaDbOpenHelper(getActivity());
        mDbOpenHelper.open();

        // DB에 등록된 SOS리스트를 가져와 서 리스트를 만든다.
        doWhileCursorToArray();
    }

    /**
     * 		UI를 세팅한다.
     */
    private void setupLayout()
    {
        mListView = (ListView) mView.findViewById(R.id.lv_list);
        mMessage  = (EditText) mView.findViewById(R.id.sosMessage);
        mAddBtn   = (Button)   mView.findViewById(R.id.addBtn);

        // The Korean default text is used only until a message has been saved under "sos_message"
        // by the focus listener below.
        SharedPreferences config = getActivity().getSharedPreferences("configurations", getActivity().MODE_PRIVATE);
        mMessage.setText(config.getString("sos_message", "도와주세요! 위험에 처해있습니다!"));
    }

    /**
     * 		Listener를 등록한다.
     */
    private void setupListener()
    {
        // The adapter starts with the list that setupDB just loaded.
        mAdapter = new sosContactListAdapter(getActivity(), mSOScontactArray);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is copied into a final local so the confirm callback, which runs
                // later, still knows which row was pressed.
                final int deletePosition = position;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Because the dialog is not cancelable, it closes only through one of its two
                // buttons.
                builder.setTitle("주의")
                        .setMessage("선택한 연락처를 삭제 합니다.")
                        .setCancelable(false)
                        .setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // The database row is deleted first, and the list entry is
                                    // removed only when the delete reports success; on failure the
                                    // row stays visible, so the list keeps matching the table.
                                    boolean result = mDbOpenHelper.deleteSoscontactEntry(mSOScontactArray.get(deletePosition));
                                    if (result)
                                    {
                                        mSOScontactArray.remove(deletePosition);
                                        mAdapter.notifyDataSetChanged();
                                        // This refreshes the empty notice, so removing the last
                                        // contact (1 → 0) makes emptyMsg visible again.
                                        checkEmpty();
                                    }
                                }
                            })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();

                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        mAddBtn.setOnClickListener(mBtnListener);
        mMessage.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Gaining focus asks for the keyboard, and losing focus hides it and saves the
                // text.
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mMessage, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);

                    // Losing focus is the only point where the message is stored; apply() writes
                    // the preference asynchronously.
                    SharedPreferences config = getActivity().getSharedPreferences("configurations", getActivity().MODE_PRIVATE);
                    SharedPreferences.Editor edit = config.edit();

                    edit.putString("sos_message", mMessage.getText().toString());
                    edit.apply();
                }
            }
        });
    }

    private View.OnClickListener mBtnListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The listener compares the view against mAddBtn, so only the add button triggers an
            // action.
            if (v == mAddBtn) addBtnClick();
        }
    };

    /**
     * 		DB의 내용을 array에 옮겨 준다.
      */
    private void doWhileCursorToArray()
    {
        //sos number list
        mSOScontactArray = new ArrayList<sosContactEntry>();
        sosContactEntry mContact;

        // Each row's "_id", "name" and "number" columns become one sosContactEntry, in cursor
        // order.
        Cursor cursor = mDbOpenHelper.getAllSoscontactEntries();
        while (cursor.moveToNext())
        {
            mContact = new sosContactEntry(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("number"))
            );

            mSOScontactArray.add(mContact);
        }
        // The empty notice is updated after every reload, including the first load in setupDB.
        checkEmpty();
        cursor.close();

        // Logs every loaded entry's id, name and number.
        for (sosContactEntry e : mSOScontactArray)
        {
            Log.d(logTag, "id           = " + e._id);
            Log.d(logTag, "name         = " + e.name);
            Log.d(logTag, "number       = " + e.number);
            Log.d(logTag, "----------------------------");
        }
    }

    /**
     *      등록된 연락처가 없으면 안내 메시지를 보여주고, 있으면 숨긴다.
      */
    private void checkEmpty()
    {
        // For example, a size of 0 shows emptyMsg and a size of 2 hides it.
        if (mSOScontactArray.size() > 0)
        {
            mView.findViewById(R.id.emptyMsg).setVisibility(View.GONE);
        }
        else
        {
            mView.findViewById(R.id.emptyMsg).setVisibility(View.VISIBLE);
        }
    }

    /**
     *      연락처 열람
      */
    private void addBtnClick()
    {
        // This is the free-version limit. With 0 contacts the picker opens. With 1 or more
        // contacts, if MainActivity.hasItem reports false for productID_item002, a purchase prompt
        // is shown instead; if it reports true, the picker opens.
        if (mSOScontactArray != null && mSOScontactArray.size() >= 1 && !((MainActivity)getActivity()).hasItem(StoreFragment.productID_item002))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("라이트 버전에서는 1개까지만 지정 가능합니다.")
                .setCancelable(true)
                .setPositiveButton("구입",
                        new DialogInterface.OnClickListener() {
                            // The purchase button sends the user to the store through
                            // MainActivity.configStoreBtnClick.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ((MainActivity)getActivity()).configStoreBtnClick(null);
                            }
                        }
                )
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            // Lets the user pick one phone entry from the contacts provider's phone data.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // Started on the activity rather than the fragment, so the result goes to the
            // activity's onActivityResult with PICK_NUMBER.
            getActivity().startActivityForResult(intent, PICK_NUMBER);
        }
    }

    public void addContactNumber(String name, String number)
    {
        Log.d(logTag, name + ": " + number);
        sosContactEntry se = new sosContactEntry(0, name, number);
        long result = mDbOpenHelper.insertSoscontactEntry(se);

        // Only a positive insert result reloads the list from the database, so the new entry
        // appears with its stored id. Any other result leaves the list and adapter unchanged.
        if (result > 0)
        {
            // DB에 등록된 SOS리스트를 가져와서 리스트를 만든다.
            doWhileCursorToArray();
            // The reload replaced mSOScontactArray with a new list, so the adapter is given the
            // new reference before it is told to redraw.
            mAdapter.setArray(mSOScontactArray);
            mAdapter.notifyDataSetChanged();
        }
    }
}
