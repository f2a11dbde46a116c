package kr.co.mf.simbadda.util;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a marker's info window (see MapWrapperLayout). A press that is
 * released inside the view confirms the click. While pressed the view shows pressedBackground;
 * either background may be 0 for none.
 */
public abstract class OnInfoWindowItemTouchListener implements View.OnTouchListener {
    private final View view;
    private final int normalBackground;
    private final int pressedBackground;
    private boolean pressed = false;

    public OnInfoWindowItemTouchListener(View view, int normalBackground, int pressedBackground) {
        this.view = view;
        this.normalBackground = normalBackground;
        this.pressedBackground = pressedBackground;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth()
                && event.getY() >= 0 && event.getY() <= view.getHeight();
        if (inside && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (inside && event.getActionMasked() == MotionEvent.ACTION_UP && pressed) {
            setPressed(false);
            // The window's tag is its marker (MapWrapperLayout.setMarkerWithInfoWindow).
            Object marker = view.getRootView().getTag();
            onClickConfirmed(view, marker instanceof Marker ? (Marker) marker : null);
        } else if (!inside || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        return false;
    }

    private void setPressed(boolean p) {
        pressed = p;
        int background = p ? pressedBackground : normalBackground;
        if (background != 0) {
            view.setBackgroundResource(background);
        }
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
