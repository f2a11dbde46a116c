/*
 * Binds a list of locationEntry items to rows of the location_list_row layout. Each row shows the
 * entry's display order and title, its coordinates as formatted by latlngUtil, and a go button
 * whose background depends on pinColor. Tapping the go button hands that row's entry to the
 * hosting context, which must implement OnFragmentInteractionListener. An edit-mode flag switches
 * every row between a more-info area and a drag grabber. setEditMode only changes the flag, so
 * rows take the new mode the next time getView runs for them.
 */
package kr.co.mf.simbadda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.data.locationEntry;
import kr.co.mf.simbadda.util.OnFragmentInteractionListener;
import kr.co.mf.simbadda.util.latlngUtil;

public class locationListAdapter extends ArrayAdapter<locationEntry>{

	private OnFragmentInteractionListener mListener;
	private LayoutInflater inflater;
	private Boolean bEditMode;

	private ViewHolder viewHolder;
	
	public locationListAdapter(Context context, ArrayList<locationEntry> array) {
		super(context, R.layout.location_list_row, array);
		// The cast throws ClassCastException if the context does not implement the listener.
		mListener = (OnFragmentInteractionListener) context;
		inflater = LayoutInflater.from(context);
		bEditMode = false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Recycled rows carry their ViewHolder in the tag, so the three child lookups run only
        // once per inflated row.
        if(v == null){
            viewHolder = new ViewHolder();
            v = inflater.inflate(R.layout.location_list_row, null);
            viewHolder.goBtn = (Button)v.findViewById(R.id.goBtn);
            viewHolder.title = (TextView)v.findViewById(R.id.tv_title);
            viewHolder.coordinate = (TextView)v.findViewById(R.id.tv_coordinate);
            v.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)v.getTag();
        }

        locationEntry le = getItem(position);
        
        setGoBtnType(viewHolder.goBtn,le.pinColor);
        // Storing the entry on the button lets the click listener read it back from the clicked
        // view instead of relying on a position that may have changed.
        viewHolder.goBtn.setTag(le);
        // For example, displayOrder 3 and title "Home" show as "3. Home".
        viewHolder.title.setText(le.displayOrder+". "+le.title);
        viewHolder.coordinate.setText(latlngUtil.convertToSexagesimal(le.latitude,le.longitude));
        
        if (bEditMode) {
        	v.findViewById(R.id.listRowMoreInfo).setVisibility(View.GONE);
            v.findViewById(R.id.listRowGrabber).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.listRowMoreInfo).setVisibility(View.VISIBLE);
            v.findViewById(R.id.listRowGrabber).setVisibility(View.GONE);
        }
        
        viewHolder.goBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mListener.goBtnClick((locationEntry)v.getTag());
			}
		});

		return v;
	}
	
    private void setGoBtnType(Button btn, int pinColor) {
    	// Codes 0 to 4 pick red, yellow, green, blue and purple; any other value falls back to
    	// red.
    	switch (pinColor) {
    		case 0 :
    			btn.setBackgroundResource(R.drawable.go_btn_red);
        		break;
    		case 1 : 
    			btn.setBackgroundResource(R.drawable.go_btn_yellow);
    			break;
    		case 2 : 
    			btn.setBackgroundResource(R.drawable.go_btn_green);
    			break;
    		case 3 : 
    			btn.setBackgroundResource(R.drawable.go_btn_blue);
    			break;
    		case 4 : 
    			btn.setBackgroundResource(R.drawable.go_btn_purple);
    			break;
    		default : 
    			btn.setBackgroundResource(R.drawable.go_btn_red);
    	}
    }
	
	public void setEditMode(Boolean m) {
		bEditMode = m;
	}
	

	class ViewHolder {
		Button goBtn;
		TextView title;
		TextView coordinate;
	}
}
