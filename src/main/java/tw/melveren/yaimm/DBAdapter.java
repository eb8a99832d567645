/*
 * Stores a book catalogue and a list of purchased products in a local SQLite database. Callers
 * must call open() before any query, because the db field stays null until then. open() gets a
 * writable database from a second DBAdapter instance and keeps it in db. getBook builds its SQL
 * from either a search key or a numeric type code. addBook and addOrderProduct first run their
 * existence checks, and the product check also recomputes an authentication value and deletes
 * stale rows. The transaction wrappers do nothing while db is null.
 */
package tw.melveren.yaimm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.artifex.mupdfdemo.cache.CouponHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/*************************************************************************
 *
 *Class Name · DBAdapter.java
 *Content	 · 取得目錄快捷資料庫相關
 *
 ************************************************************************/

public class DBAdapter extends SQLiteOpenHelper{
	private static final String TAG = "DBAdapter";
	private final Context context;
	public static final String DATABASE_NAME = "standorder.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Shared by every query method. Those methods use it directly, so calling them before open()
	 * throws a NullPointerException.
	 */
	private SQLiteDatabase db;
	
	public DBAdapter(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Reopens only when there is no handle or the handle was closed. It returns this so calls can
	 * be chained, as in new DBAdapter(ctx).open().
	 */
	public DBAdapter open() {
		if (db == null || !db.isOpen())
			db = new DBAdapter(context).getWritableDatabase();
		return this;
	}
	
	public void close() {
		if (db != null && db.isOpen())
			db.close();
	}
	
	/**
	 * Call beginTransaction, then setTransactionSuccessful, then endTransaction. If endTransaction
	 * is reached without the success call, the work is rolled back.
	 */
	public void beginTransaction() {
		if (db != null) {
			db.beginTransaction();
		}
	}

	public void setTransactionSuccessful() {
		if (db != null) {
			db.setTransactionSuccessful();
		}
	}
		
	public void endTransaction() {
		if (db != null) {
			db.endTransaction();
		}
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal
	private static String escape(String value) {
		// String.valueOf turns a null argument into the text "null" instead of throwing. For
		// example, O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * A non-empty key overrides type. A plain key searches both columns by substring. A key of the
	 * form "recent:X:Y" fetches exact book numbers. An empty key picks a fixed filter by type. The
	 * returned cursor is already on its first row, and the caller must close it.
	 */
	public Cursor getBook(int type, String key) {
		StringBuilder sb = new StringBuilder("SELECT _id,book_no,book_name,book_type FROM book ");
		
		if (key.length() > 0) {
			if (!key.contains("recent:")) {
				sb.append(" where book_no like '%").append(escape(key)).append("%' ").append("or book_name like '%").append(escape(key)).append("%' ");
			} else if (!key.equals("recent:")) {
				StringBuilder sb_temp = new StringBuilder();
				String[] split = key.split(":");

				for (int i = 1; i < split.length; i++) {
					String str = "SELECT _id,book_no,book_name,book_type FROM book ";
					str += " where book_no ='" + escape(split[i]) + "'";
					// Putting union all only between queries keeps it from dangling after the last
					// SELECT.
					if(i != split.length-1) str += " union all ";
					sb_temp.append(str);
				}
				sb = new StringBuilder(sb_temp);					
			}
		}
		else {
			// A type with no branch here, for example 0, adds no WHERE clause, so every book is
			// returned unordered.
			if (type == 1) {
				sb.append("where book_no like '%0117%'").append(" or book_no like '%0120%'  order by book_no");
			} else if (type == 2) {
				sb.append("where book_no like '%600%' order by book_no");
			} else if (type == 3) {
				sb.append("where book_name NOT like '%生命讀經%'")
						.append(" and book_name NOT like '%倪柝聲文集%'")
						.append(" and book_no NOT like '%0120%'")
						.append(" and book_no NOT like '%600%'")
						.append(" and book_name NOT like '兒童教材%'")
						.append(" and book_name NOT like '當我是個小小%'")
						.append(" and book_name NOT like '聖靈的果子%'")
						.append(" and book_name NOT like '親子手冊%'")
						.append(" and book_no NOT like '2371%'")
						.append(" and book_no NOT like '1501%'")
						.append(" AND book_no <> '8886'")
						.append(" order by book_no");
			} else if (type == 4) {
				sb.append("where book_name like '%生命讀經%' order by book_no");
			} else if (type == 5) {
				sb.append("where book_no like '5068%' order by book_no");
			} else if (type == 7) {
				sb.append("order by book_no");
			} else if (type == 8) {
				sb.append("where book_no like '%0117%'").append(" or book_no like '%0120%'  order by book_no");
			} else if (type == 9) {
				sb.append("where book_no like '%600%' order by book_no");
			} else if (type == 10) {
				sb.append("where book_no like '10%' order by book_no");
			} else if (type == 11) {
				sb.append("where book_no like '2%'").append(" and book_no NOT like '%0120%'")
						.append(" and book_no NOT like '%600%'")
						.append(" and book_name NOT like '兒童教材%'")
						.append(" and book_name NOT like '當我是個小小%'")
						.append(" and book_name NOT like '聖靈的果子%'")
						.append(" and book_name NOT like '親子手冊%'")
						.append(" and book_no NOT like '2371%'")
						.append(" and book_no NOT like '1501%'")
						.append(" order by book_no");
			} else if (type == 12) {
				sb.append("where book_no like '3%' order by book_no");
			} else if (type == 13) {
				// The CASE sorts 13xx numbers first, then 4xxx numbers, then the rest. DESC
				// applies only to the book_no tiebreak inside each group.
				sb.append("where (book_no like '4%' OR book_no like '1320-%' OR book_no like '1322-%' OR book_no like '1324-%'")
						.append("  OR book_no like '1317-%'")
						.append("  OR book_no like '1318-%' )")
						.append(" AND book_name not like '%晨興聖言%' and ")
						.append(" book_name NOT like '%生命讀經%' order by CASE ")
						.append(" WHEN book_no LIKE '13%' THEN 0 WHEN book_no LIKE '4%' THEN 1 ELSE 2 END,book_no DESC");
			} else if (type == 14) {
				sb.append("where book_no like '5%'").append(" and book_no not like '5068%' order by book_no");
			} else if (type == 15) {
				// In SQL, AND binds tighter than OR. So the <> '8886' condition limits only the 8%
				// branch, and every 7% number is still included.
				sb.append("where book_no like '7%'")
						.append(" OR book_no like '8%'")
						.append(" AND book_no <> '8886'")
						.append(" order by book_no");
			} else if (type == 16) {
				sb.append("where book_no like '12%'")
						.append(" or book_no like 'z12%'")
						.append(" order by book_no DESC");
			} else if (type == 17) {
				sb.append("where book_name like '晨興聖言%' order by book_no DESC");
			} else if (type == 18) {
				sb.append("where book_no like '8026%' order by book_no DESC");
			} else if (type == 19) {
				sb.append("where book_name like '兒童教材%'")
				.append(" OR book_name like '當我是個小小%'")
				.append(" OR book_name like '聖靈的果子%'")
				.append(" OR book_name like '親子手冊%'")
				.append(" OR book_no like '2371%'")
				.append(" OR book_no like '1501%' ")
				.append(" order by book_no");
			} else if (type == 6) {
				sb.append("ORDER BY book_no ASC");
			} else if (type == 20) {
				// COLLATE LOCALIZED is Android's SQLite collation that sorts names by the device
				// locale.
				sb.append("ORDER BY book_name COLLATE LOCALIZED");					
			}
			Log.d(TAG, "getBook SQL:[" + sb + "]");
		}

		Cursor c = db.rawQuery(sb.toString(), null);
		if (c != null)
			c.moveToFirst();
		return c;
	}
	
	public void delBook(long index) {
		// Deletes by the row's _id primary key, not by book_no.
		db.execSQL("delete from book where _id=" + index);
	}
	
	/**
	 * Works as an upsert. If book_no already exists, the name and type are updated in place;
	 * otherwise a new row is inserted.
	 */
	public void addBook(String book_no, String book_name, int type) {
		String sql = "insert into book (book_no,book_name,book_type) values('"
				+ escape(book_no) + "','" + escape(book_name) + "'," + type + ")";
		if (IsBookExist(book_no)) {
			sql = "update book set book_name='" + escape(book_name)
					+ "',book_type=" + type + " where book_no='" + escape(book_no) + "'";
		}
		Log.d(TAG, "addBook SQL:[" + sql + "]");
		db.execSQL(sql);
	}
	
	public boolean IsBookExist(String book_no) {
		boolean isExist = false;
		// If book_no is existed ,just update its content , if not , add it .
		String sql_check = "SELECT count(*) FROM book where book_no='" + escape(book_no) + "'";
        Log.d(TAG, "IsBookExist SQL:[" + sql_check + "]");
        Cursor c_check_count = db.rawQuery(sql_check, null);
        
        if (c_check_count != null) {
        	c_check_count.moveToFirst();
        	int col_index_count = c_check_count.getInt(0);
        	Log.d(TAG, "IsBookExist Count:[" + col_index_count + "]");
        	
            c_check_count.close();
    	    // Only a count of exactly 1 counts as existing. A count of 0 or 2+ returns false, so
    	    // addBook inserts another row in that case.
    	    if (col_index_count == 1) {
    	    	isExist = true;
    	    } 
        }
		return isExist;
	}
	
	/**
	 * Checks only the first row matching product and type. It returns true only when that row's
	 * stored authentication equals a freshly computed one. On a mismatch it deletes the row and
	 * returns false, so addOrderProduct inserts a replacement.
	 */
	public boolean IsOrderProductExist(String product, String type) {
		boolean isExist = false;
		String sql_check = "SELECT _id,authentication FROM order_product where product='" + escape(product) + "' and type='" + escape(type) + "'";
        Log.d(TAG, "IsOrderProductExist SQL:[" + sql_check + "]");
        Cursor c_check_count = db.rawQuery(sql_check, null);
        
        if (c_check_count != null) {
        	c_check_count.moveToFirst();
        	if(c_check_count.getCount() <= 0){
        		c_check_count.close();
        		return isExist;
        	}	        	
        	int col_id = c_check_count.getColumnIndexOrThrow("_id");
        	int col_auth = c_check_count.getColumnIndexOrThrow("authentication");
        	int col_index_id = c_check_count.getInt(col_id);
        	String col_index_auth = c_check_count.getString(col_auth);
        	Log.d(TAG, "IsOrderProductExist id:" + col_index_id);
            c_check_count.close();
    	    
    	    String check_auth = getProductAuthentication(product, type);
    	    
    	    // The schema declares authentication NOT NULL, so col_index_auth is never null here
    	    // and compareTo can be called on it.
    	    if (check_auth.compareTo(col_index_auth) == 0){
    	    	isExist = true;
    	    }else{
    	    	String str = "delete from order_product where _id=" + col_index_id;
    	    	Log.d(TAG, "delete order_product: " + str);
    	    	db.execSQL(str);
    	    }
        }
		return isExist;
	}
	
	/**
	 * Returns the product strings for one type and skips null values. If no rows match, it returns
	 * an empty list and the cursor is left unclosed.
	 */
	public List<String> getOrderProduct(String type){
		List<String> arrayList = new ArrayList<String>();
		
		String sql_check = "SELECT _id,authentication,product FROM order_product where type='" + escape(type) + "'";
        Log.d(TAG, "getOrderProduct SQL:[" + sql_check + "]");
        Cursor c_check_count = db.rawQuery(sql_check, null);
        
        if (c_check_count != null && c_check_count.getCount() > 0) { 
        	c_check_count.moveToFirst();
        	do{
	        	int col_product = c_check_count.getColumnIndexOrThrow("product");
	        	if(!c_check_count.isNull(col_product)) arrayList.add(c_check_count.getString(col_product));
        	}while(c_check_count.moveToNext());
            c_check_count.close();
        }
        Gson gson = new Gson();
        // Gson is used here only to format the list for the debug log.
        Log.d(TAG, "getOrderProduct " + gson.toJson(arrayList));
        return arrayList;
	}

	public void addOrderProduct(String product, String type) {
		if(IsOrderProductExist(product, type)) return;
		
		String sql = "insert into order_product (product,type,authentication) values('"
				+ escape(product) + "','" + escape(type) + "','" + escape(getProductAuthentication(product, type)) + "')";
		Log.d(TAG, "addOrderProduct product:[" + product + "] type:[" + type + "]");
		db.execSQL(sql);
		// Reached only when a row is actually inserted, so an already valid product does not raise
		// the sync flag.
		CouponHelper.setIsNeedToSync(context, true);	// 當有資料庫產生時，同步server
	}
	
	/**
	 * The result depends on Product and the license ID read from context. The product's decoded
	 * password is encrypted with that ID, so a different license yields a different value and
	 * makes earlier rows fail the check.
	 */
	private String getProductAuthentication(String Product, String Type){
		String res = "";
		String LicenseID = PublicFunction.getLicenseID(context);
		String PassWord = PublicFunction.getDecodePassWord(Product);
		Log.d(TAG, "getProductAuthentication LicenseID: " + LicenseID);
		res = PublicFunction.EncryptAES(PassWord, LicenseID);
		return res;		
	}
	
	public void clearBook(){
		String str = "delete from book ";
		Log.d(TAG, "clear book: " + str);
		db.execSQL(str);
	}
	
	public void clearOrderProduct(){
		String str = "delete from order_product ";
		Log.d(TAG, "clear order_product: " + str);
		db.execSQL(str);
	}
	
	/**
	 * Runs only when the database file is first created. It builds both tables that the other
	 * methods query.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "";
		Log.d(TAG, "onCreate");
		sql = "CREATE TABLE 'book' ('_id' integer PRIMARY KEY ,'book_no' text DEFAULT (null) ,'book_name' text DEFAULT (null) ,'book_type' integer DEFAULT (null) )";
		Log.d(TAG, "Create book: " + sql);
		db.execSQL(sql);

		
		// Unlike book, every column here is NOT NULL, so an insert with a missing value fails.
		sql = "CREATE TABLE 'order_product' ('_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'type' TEXT NOT NULL , 'product' TEXT NOT NULL, 'authentication' TEXT NOT NULL )";
		Log.d(TAG, "Create order_product: " + sql);
		db.execSQL(sql);
	}

	/**
	 * Schema version 1 with an empty body, so a version bump would leave the existing tables
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade");
	}
	
}
