package tw.melveren.bmk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** The old bookmark database "YaimmTest". */
public class YaimmBmkDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "YaimmTest";
    private static final String TABLE = "bmk";

    public YaimmBmkDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (PID TEXT, CH INTEGER, PP INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Bookmarks of one book, or of every book for "ALL". */
    public ArrayList<YaimmBmk> getBmkList(String pid) {
        ArrayList<YaimmBmk> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = "ALL".equals(pid)
                ? db.rawQuery("SELECT PID, CH, PP FROM " + TABLE, null)
                : db.rawQuery("SELECT PID, CH, PP FROM " + TABLE + " WHERE PID = ?", new String[]{pid});
        while (c.moveToNext()) {
            list.add(new YaimmBmk(c.getString(0), c.getInt(1), c.getInt(2)));
        }
        c.close();
        return list;
    }
}
