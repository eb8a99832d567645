/*
 * Drives DBAdapter against a Robolectric database to check book search keys, category filters,
 * in-place updates of books, and order products scoped to the device's licence id. Results are
 * read as column 1 (number), 2 (name) and 3 (the third addBook argument), with column 0 as the row
 * id.
 */
package tw.melveren.yaimm;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBAdapter db = new DBAdapter(app).open();

    @After
    public void close() {
        db.close();
    }

    private List<String> nos(int type, String key) {
        List<String> l = new ArrayList<>();
        Cursor c = db.getBook(type, key);
        // There is no moveToFirst call, so this relies on getBook returning a cursor already on
        // its first row, or past the end when it is empty.
        for (; !c.isAfterLast(); c.moveToNext()) l.add(c.getString(1));
        c.close();
        return l;
    }

    @Test
    public void bookSearchStringsAndCategories() {
        db.addBook("0117-1", "聖經一", 0);
        db.addBook("600-1", "詩歌一", 0);
        db.addBook("5068-1", "O'Neil", 0);
        db.addBook("4013-1", "生命讀經", 0);
        // A "recent:" key returns the listed numbers in the order given, not in table order.
        assertEquals(asList("600-1", "0117-1"), nos(0, "recent:600-1:0117-1"));
        assertEquals(asList("0117-1", "600-1"), nos(0, "recent:0117-1:600-1"));
        // A quote inside the key must return no rows rather than break the query, and "O'Neil"
        // below must still match.
        assertEquals(asList(), nos(0, "recent:x'y"));
        assertEquals(asList("600-1"), nos(0, "詩歌"));
        assertEquals(asList("0117-1"), nos(0, "0117"));
        assertEquals(asList("5068-1"), nos(0, "O'Neil"));
        // Type codes 1, 2, 4 and 5 each pick out one of the four numbers, and type 7 returns all
        // of them sorted by number.
        assertEquals(asList("0117-1"), nos(1, ""));
        assertEquals(asList("600-1"), nos(2, ""));
        assertEquals(asList("4013-1"), nos(4, ""));
        assertEquals(asList("5068-1"), nos(5, ""));
        assertEquals(asList("0117-1", "4013-1", "5068-1", "600-1"), nos(7, ""));
    }

    @Test
    public void addBookUpdatesExistingNumberInPlace() {
        assertFalse(db.IsBookExist("600-1"));
        db.addBook("600-1", "詩歌一", 2);
        Cursor c = db.getBook(0, "600-1");
        long id = c.getLong(0);
        c.close();
        // Adding an existing number replaces its name and third value while keeping the same row
        // id and a single row.
        db.addBook("600-1", "詩歌'新", 3);
        assertTrue(db.IsBookExist("600-1"));
        c = db.getBook(0, "600-1");
        assertEquals(1, c.getCount());
        assertEquals(id, c.getLong(0));
        assertEquals("詩歌'新", c.getString(2));
        assertEquals(3, c.getInt(3));
        c.close();
    }

    @Test
    public void orderProductsBoundToLicenceId() {
        // Order products are keyed by the licence id, which needs READ_PHONE_STATE and the
        // ANDROID_ID set here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        db.addOrderProduct("5068-1", "001");
        // The duplicate insert yields one row, as the single-element list below shows.
        db.addOrderProduct("5068-1", "001");
        db.addOrderProduct("800", "000");
        assertTrue(db.IsOrderProductExist("5068-1", "001"));
        assertFalse(db.IsOrderProductExist("5068-1", "000"));
        assertEquals(asList("5068-1"), db.getOrderProduct("001"));
        // After the device id changes, the "001" product is no longer visible, but the "800"
        // product under "000" still is.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        assertFalse(db.IsOrderProductExist("5068-1", "001"));
        assertEquals(asList(), db.getOrderProduct("001"));
        assertEquals(asList("800"), db.getOrderProduct("000"));
    }
}
