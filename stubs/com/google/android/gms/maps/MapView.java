// Stand-in for Google Play services' MapView: a renderer is not rebuilt. The view draws a
// plain ground with the markers' icons where the camera puts them; its GoogleMap keeps the state.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8F0D8);
        setWillNotDraw(false);
    }

    public GoogleMap getMap() {
        if (map == null)
            map = new GoogleMap(this);
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null)
            return;
        Projection projection = map.getProjection();
        for (Marker m : map.getMarkers()) {
            if (m.icon == null)
                continue;
            Point p = projection.toScreenLocation(m.getPosition());
            canvas.drawBitmap(m.icon.bitmap(), p.x - m.icon.bitmap().getWidth() / 2f, p.y - m.icon.bitmap().getHeight(), null);
        }
    }
}
