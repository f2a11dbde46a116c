/*
 * Tests the two database helpers. Inserts return increasing ids, and listings are sorted by
 * displayorder rather than insert order. An update changes title and order but never latitude, and
 * a delete reports whether a row went. Title lookups match the current title exactly. SOS contacts
 * may repeat, are deleted by id one row at a time, and an insert without a name is refused with a
 * negative id.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;

import kr.co.mf.simbadda.data.locationEntry;
import kr.co.mf.simbadda.data.sosContactEntry;
import kr.co.mf.simbadda.database.locationDbOpenHelper;
import kr.co.mf.simbadda.database.simbaddaDbOpenHelper;

/** locationDbOpenHelper (locations.db) and the rules both database helpers keep. */
@RunWith(AppRunner.class)
public class DatabaseTest {
    /**
     * Formats each row as order followed by title, for example "1a 2b", and closes the cursor.
     */
    private static String titles(Cursor c) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getInt(c.getColumnIndex("displayorder"))).append(c.getString(c.getColumnIndex("title"))).append(' ');
        c.close();
        return sb.toString().trim();
    }

    @Test
    public void locationsDbInsertsUpdatesDeletesListsInOrderAndMatchesTitles() {
        locationDbOpenHelper db = new locationDbOpenHelper(AppRun.app()).open();
        // b is inserted first with order 2 and a second with order 1. The listing "1a 2b"
        // therefore shows sorting by displayorder, not by id.
        locationEntry b = new locationEntry(0, 2, 37.0, 127.0, null, 1, "b");
        b._id = (int) db.insertLocationEntry(b);
        locationEntry a = new locationEntry(0, 1, 38.0, 128.0, "memo", 0, "a");
        a._id = (int) db.insertLocationEntry(a);
        assertTrue(a._id > b._id);
        assertEquals("1a 2b", titles(db.getAllLocationEntries()));

        // Both the latitude and the title are changed. The update reports success, yet the stored
        // latitude stays 37.0 while the title becomes "B".
        b.latitude = 10;
        b.title = "B";
        assertTrue(db.updateLocationEntry(b));
        Cursor c = db.getMatchName("B");
        assertTrue(c.moveToFirst());
        assertEquals("an update never moves a place", 37.0, c.getDouble(c.getColumnIndex("latitude")), 0);
        c.close();
        // The old title no longer matches, which proves the title did change.
        assertFalse(db.getMatchName("b").moveToFirst());

        assertTrue(db.deleteLocationEntry(a));
        // Deleting the same entry a second time returns false.
        assertFalse(db.deleteLocationEntry(a));
        assertEquals("2B", titles(db.getAllLocationEntries()));
        db.close();
    }

    @Test
    public void appDbKeepsOrderNeverMovesAndDeletesById() {
        simbaddaDbOpenHelper db = new simbaddaDbOpenHelper(AppRun.app()).open();
        // Inserted first, with order 3, behind the later "a" with order 1.
        locationEntry late = new locationEntry(0, 3, 37.0, 127.0, null, 0, "c");
        late._id = (int) db.insertLocationEntry(late);
        db.insertLocationEntry(new locationEntry(0, 1, 37.1, 127.1, null, 0, "a"));
        assertEquals("1a 3c", titles(db.getAllLocationEntries()));
        // After the update the first row has latitude 37.0, so it is "c" with its new order 0
        // ahead of "a" (37.1). The order was updated; the latitude was not.
        late.latitude = 0;
        late.displayOrder = 0;
        assertTrue(db.updateLocationEntry(late));
        Cursor c = db.getAllLocationEntries();
        c.moveToFirst();
        assertEquals(37.0, c.getDouble(c.getColumnIndex("latitude")), 0);
        c.close();
        assertTrue(db.deleteLocationEntry(late));
        assertEquals("1a", titles(db.getAllLocationEntries()));

        sosContactEntry x = new sosContactEntry(0, "x", "1");
        // Two identical contacts are inserted. Deleting x by its id leaves the other one, so the
        // count is 1.
        x._id = (int) db.insertSoscontactEntry(x);
        db.insertSoscontactEntry(new sosContactEntry(0, "x", "1"));
        assertTrue(db.deleteSoscontactEntry(x));
        c = db.getAllSoscontactEntries();
        assertEquals(1, c.getCount());
        c.close();
        // A null name makes the insert return a negative id.
        assertTrue("a missing name is refused", db.insertSoscontactEntry(new sosContactEntry(0, null, "2")) < 0);
        db.close();
    }
}
