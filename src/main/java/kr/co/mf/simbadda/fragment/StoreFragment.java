/*
 * Shows the in-app products with their prices and turns a tap on a product row into a purchase
 * request to the host activity. When the view is built, each JSON string in the "itemList"
 * argument is parsed for "productId" and "price". The price is written into the row whose product
 * ID matches. The five rows then share one click listener, which maps the tapped row back to its
 * product ID and calls purchaseItem on the OnFragmentInteractionListener that onAttach obtained
 * from the host.
 */
package kr.co.mf.simbadda.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.application.simbadda;
import kr.co.mf.simbadda.util.OnFragmentInteractionListener;

import org.json.JSONObject;

public class StoreFragment extends Fragment
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String logTag = "storeView";

    /** Product ID **/
    public static final String productID_item001 = "kr.co.mf.simbadda.item001";
    /**
     * A price appears only when an itemList entry's productId equals one of these strings exactly.
     * productID_item002 is also what SOSsettingFragment checks to allow more than one SOS contact.
     */
    public static final String productID_item002 = "kr.co.mf.simbadda.item002";
    public static final String productID_item003 = "kr.co.mf.simbadda.item003";
    public static final String productID_item004 = "kr.co.mf.simbadda.item004";
    public static final String productID_item999 = "kr.co.mf.simbadda.item999";

    /** IAP **/
    public static final int REQUEST_PURCHASE=1001;

    private String mParam1;
    private String mParam2;

    private View mView;

    /** UIs **/
    private RelativeLayout item001;
    private RelativeLayout item002;
    private RelativeLayout item003;
    private RelativeLayout item004;
    private RelativeLayout item999;

    private OnFragmentInteractionListener mListener;

    /**
     * The strings are kept in the argument bundle and read back in onCreate.
     */
    public static StoreFragment newInstance(String param1, String param2)
    {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public StoreFragment()
    {
        Log.d(logTag, "StoreFragment constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(logTag, "StoreFragment onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Google Analytics Tracking논리적 화면을 추가한다.
        Tracker t = ((simbadda)getActivity().getApplication()).getTracker(simbadda.TrackerName.APP_TRACKER);
        // Reports one screen view under "storeScreen" each time the fragment is created.
        t.setScreenName("storeScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(logTag, "StoreFragment onCreateView");

        mView = inflater.inflate(R.layout.store_view, container, false);

        // setupLayout must run first because it assigns the row fields that setupListenter
        // attaches the listener to.
        setupLayout();
        setupListenter();

        return mView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time.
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
        Log.d(logTag, "StoreFragment onResume");
        // Hides the activity's tab bar whenever the store comes back to the foreground.
        super.onResume();

        // 탭바를 숨긴다.
        getActivity().findViewById(R.id.tabBar).setVisibility(View.GONE);
    }

    @Override
    public void onPause()
    {
        Log.d(logTag, "StoreFragment onPause");
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        Log.d(logTag, "StoreFragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        Log.d(logTag, "StoreFragment onLowMemory");
        super.onLowMemory();
    }

    private void setupLayout()
    {
        item001 = (RelativeLayout) mView.findViewById(R.id.item001);
        item002 = (RelativeLayout) mView.findViewById(R.id.item002);
        item003 = (RelativeLayout) mView.findViewById(R.id.item003);
        item004 = (RelativeLayout) mView.findViewById(R.id.item004);
        item999 = (RelativeLayout) mView.findViewById(R.id.item999);

        // Without an "itemList" argument, every price text keeps whatever the layout defines.
        if (getArguments() != null && getArguments().getStringArrayList("itemList") != null)
        {
            // One try block covers the whole loop. A malformed string or a missing "productId" or
            // "price" key throws and ends the loop, so prices already set stay and later items
            // keep their layout text.
            try
            {
                // For example, an entry with "productId" "kr.co.mf.simbadda.item003" and "price"
                // "1,000" sets priceItem003 to "1,000". An entry with any other productId matches
                // no branch and is skipped.
                for (String item : getArguments().getStringArrayList("itemList"))
                {
                    JSONObject object = new JSONObject(item);
                    String sku = object.getString("productId");
                    String price = object.getString("price");

                    if (sku.equals(productID_item001))
                    {
                        ((TextView) mView.findViewById(R.id.priceItem001)).setText(price);
                    } else if (sku.equals(productID_item002)) {
                        ((TextView) mView.findViewById(R.id.priceItem002)).setText(price);
                    } else if (sku.equals(productID_item003)) {
                        ((TextView) mView.findViewById(R.id.priceItem003)).setText(price);
                    } else if (sku.equals(productID_item004)) {
                        ((TextView) mView.findViewById(R.id.priceItem004)).setText(price);
                    } else if (sku.equals(productID_item999)) {
                        ((TextView) mView.findViewById(R.id.priceItem999)).setText(price);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void setupListenter()
    {
        // All five rows share one listener, which tells them apart by view identity.
        item001.setOnClickListener(btnClickLisnter);
        item002.setOnClickListener(btnClickLisnter);
        item003.setOnClickListener(btnClickLisnter);
        item004.setOnClickListener(btnClickLisnter);
        item999.setOnClickListener(btnClickLisnter);
    }

    /**
     * 		UI버튼 이벤트 리스너
     */
    private View.OnClickListener btnClickLisnter = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tapped view is compared against the stored row fields, and the matching product
            // ID is passed to purchaseItem on the listener obtained in onAttach.
            if (v == item001)
            {
                mListener.purchaseItem(productID_item001);
            }
            else if (v == item002)
            {
                mListener.purchaseItem(productID_item002);
            }
            else if (v == item003)
            {
                mListener.purchaseItem(productID_item003);
            }
            else if (v == item004)
            {
                mListener.purchaseItem(productID_item004);
            }
            else if (v == item999)
            {
                mListener.purchaseItem(productID_item999);
            }
        }
    };
}
