/*
 * Drives the saved-places list screen through the shared AppRun helpers. Each test starts the app
 * and opens the list, then acts on rows of the TouchListView and checks what storedPlaces reports.
 * addByDecimal fills the add dialog by typed coordinates, and grabber turns a row's drag handle
 * into list coordinates so drags land where a finger would. Order matters: layout() must run
 * before row children or handle positions are read, and again after each change that rebuilds the
 * rows.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import kr.co.mf.simbadda.util.TouchListView;

/** The list of saved places. */
@RunWith(AppRunner.class)
public class ListTest extends AppRun {

    /**
     * Adds one place: pick(1) takes the second add-menu entry, which opens the dialog with title,
     * latitude and longitude fields, and applyBtn saves it.
     */
    private void addByDecimal(String title, String lat, String lng) {
        click(R.id.addBtn);
        pick(1);
        ((EditText) dialog().findViewById(R.id.titleEdit)).setText(title);
        ((EditText) dialog().findViewById(R.id.latitude)).setText(lat);
        ((EditText) dialog().findViewById(R.id.longitude)).setText(lng);
        click(dialog().findViewById(R.id.applyBtn));
    }

    private Rect grabber(TouchListView list, int row) {
        // getDrawingRect gives the handle's bounds in its own coordinates, and
        // offsetDescendantRectToMyCoords shifts them into the list's coordinates, the same frame
        // as the list the drags are sent to; row 2's rect sits two row heights below row 0's.
        View g = list.getChildAt(row).findViewById(R.id.listRowGrabber);
        Rect r = new Rect();
        g.getDrawingRect(r);
        list.offsetDescendantRectToMyCoords(g, r);
        return r;
    }

    @Test
    public void reorderByDragAndDeleteByRemoveGesture() {
        start();
        click(R.id.listBtn);
        // The empty message shows until the first place is added.
        assertEquals(View.VISIBLE, view(R.id.emptyMsg).getVisibility());
        addByDecimal("a", "37.5", "127.0");
        addByDecimal("b", "37.6", "127.1");
        addByDecimal("c", "37.7", "127.2");
        assertEquals(View.GONE, view(R.id.emptyMsg).getVisibility());
        // Stored titles carry a 1-based order prefix, so the order of adding is the list order.
        assertEquals(Arrays.asList("1. a", "2. b", "3. c"), storedPlaces());

        // Edit mode shows the drag handles, and layout() must run before their visibility or
        // position can be read.
        click(R.id.editBtn);
        layout();
        TouchListView list = (TouchListView) view(R.id.lv_list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.listRowGrabber).getVisibility());
        Rect from = grabber(list, 0);
        Rect to = grabber(list, 2);
        // Dragging row 0's handle onto row 2 moves a to the end, so a, b, c becomes b, c, a.
        drag(list, from.centerX(), from.centerY(), to.centerX(), to.centerY());
        assertEquals(Arrays.asList("1. b", "2. c", "3. a"), storedPlaces());
        // The earlier rects are reused for the way back, which holds only while rows keep their
        // positions after relayout.
        layout();
        drag(list, to.centerX(), to.centerY(), from.centerX(), from.centerY());
        assertEquals(Arrays.asList("1. a", "2. b", "3. c"), storedPlaces());

        layout();
        from = grabber(list, 0);
        // A leftward drag of 60% of the list width is the remove gesture, and it asks for
        // confirmation before deleting.
        drag(list, from.centerX(), from.centerY(), from.centerX() - list.getWidth() * 0.6f, from.centerY());
        assertEquals("선택한 아이템을 삭제 합니다.", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("1. b", "2. c"), storedPlaces());
        layout();
        // After deletion the rows are rebuilt and renumbered, so the first row now shows b as 1.
        assertEquals("1. b", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void tapOpensTheMapAtThePinAndAddFromMapPicksAPosition() {
        savedPlace(1, "a", 37.5, 127.0, 0);
        savedPlace(2, "b", 37.6, 127.1, 1);
        start();
        click(R.id.listBtn);
        layout();
        TouchListView list = (TouchListView) view(R.id.lv_list);
        // performItemClick stands in for a tap on the second row, b.
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        assertEquals(37.6, map().getCameraPosition().target.latitude, 1e-9);
        // Index 1 holds b because the places were saved in that order before start.
        assertEquals("b", map().getMarkers().get(1).getTitle());
        assertTrue(map().getMarkers().get(1).isInfoWindowShown());

        click(R.id.tabList);
        click(R.id.addBtn);
        // pick(0) is the add-from-map choice, which leaves the map's save button in selection
        // mode.
        pick(0);
        assertEquals("선택", text(R.id.saveBtn));
    }

    @Test
    public void placeAddedInThisRunCanBeDeletedByLongPress() {
        start();
        click(R.id.listBtn);
        addByDecimal("new", "37.5", "127.0");
        layout();
        TouchListView list = (TouchListView) view(R.id.lv_list);
        // The long-click listener is called directly; it must find the entry to delete even though
        // the place was added in this same run.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(storedPlaces().isEmpty());
        // Deleting the only place brings the empty message back.
        assertEquals(View.VISIBLE, view(R.id.emptyMsg).getVisibility());
    }
}
