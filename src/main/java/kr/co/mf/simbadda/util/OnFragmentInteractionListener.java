package kr.co.mf.simbadda.util;

import kr.co.mf.simbadda.data.locationEntry;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {
    /**
     * Callbacks from fragments to their host activity.
     */
    void goBtnClick(locationEntry location);
    void homeCenterBtnClick();
    void homeListBtnClick();

    void selectListItem(int pos);

    void locationSendFromMap();
    void locationAddFromMap();
    /**
     * Takes a boxed Boolean, so implementers may receive null.
     */
    void flashlightOn(Boolean flashLight);

    void purchaseItem(String s);
}
