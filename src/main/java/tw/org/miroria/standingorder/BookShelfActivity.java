/*
 * Shows the locally stored books as a list, opens a tapped book in MuPDFActivity and deletes or
 * unlists a book on long press. The list order, category and search filter live in the fields
 * book_order_type and SearchData. setupData turns them into a list by building a new BookAdapter,
 * which queries DBAdapter.getBook in its constructor. Every handler that changes those two fields
 * must therefore call setupData before the change shows. At start the activity also runs one-time
 * migrations of annotation and bookmark data, copies a stroke database out of assets and wires a
 * Google Drive backup button.
 */
package tw.org.miroria.standingorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.cache.CouponHelper;
import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.artifex.mupdfdemo.utils.Utility;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.miroria.standingorder.util.NewGoogleDriveHelper;
import tw.melveren.bmk.YaimmBmk;
import tw.melveren.bmk.YaimmBmkDbHelper;
import tw.melveren.yaimm.DBAdapter;
import tw.melveren.yaimm.PublicFunction;

/**
 * Listens to the default SharedPreferences, registered in onCreate, so that changes made in the
 * Preferences screen for font size, language or theme redraw the list while this activity still
 * exists.
 */
public class BookShelfActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared by both row kinds. In book rows textView1 holds the title, textView2 the book number
     * and iconView the cover. In the header row textView1 holds the summary and textView2 is the
     * clickable sort toggle, while iconView stays null.
     */
    public static class ViewHolder {
        public ImageView iconView;
        public TextView textView1;
        public TextView textView2;
    }
    private final String TAG = "BookShelfActivity";

    //Title設定
    private TextView titleTv;
    private TextView marketTv;
    private TextView recentTv;
    private TextView searchTv;
    private ImageView searchIv;
    private ImageView settingIv;
    private RelativeLayout titleBackgroundLl;
    private RelativeLayout bookLayout;

    //排序設定
    private int book_order_type = 6;
    /**
     * initAdapter reruns the query with this value instead of book_order_type only when it equals
     * 20. getView sets it back to 0 each time it inflates a header row.
     */
    private int book_order_type_by_name = 0;
    private RadioGroup radioGroup;
    private ImageButton uploadButton;
    /**
     * The filter text passed to DBAdapter.getBook together with book_order_type. getRecentBooks
     * fills it with "recent" followed by ":"-separated book numbers. The exact value "recent"
     * means no recent books were found, and onResume and recentClickListener test for it.
     */
    private String SearchData = "";

    //Google Drive
    private NewGoogleDriveHelper googleDriveHelper;

    /**
     * Theme index parsed from the "theme" preference. It picks the title and list backgrounds and
     * the row text colour.
     */
    private int theme;
    /**
     * Base text size in the units PublicFunction.getSP returns for 16. Rows multiply it by
     * fontsize, so the default fontsize of 1.0 leaves it unchanged.
     */
    private float text_size;
    private float fontsize = 1.0f;
    /**
     * Replaced on every setupData call. The click handlers read paths, numbers and ids from
     * whichever adapter is current, by row position.
     */
    private BookAdapter mAdapter;
    /**
     * Row position saved on long press, so that the confirm button of the later dialog deletes the
     * same row even though the dialog callback has no position of its own.
     */
    private int select_book;
    private ListView lv;
    private ArrayList<String> bookNumList = new ArrayList<String>();
    private String mBookNumber = "zpk800_01";
    /**
     * Root folder of the books. Each book has its own subfolder named by its full book number, and
     * initAdapter builds each row's path from it.
     */
    private String book_path;
    /**
     * Indexed directly by book_order_type when the header text is built. Entries 0 to 19 line up
     * with the order values used in this class, so any new order value needs an entry here too.
     */
    private String[] book_order_type_name;

    /**
     * Static, so the list and helper filled by splitDBDataByBook outlive this activity instance.
     */
    static ArrayList<YaimmBmk> bmkRefList;
    static YaimmBmkDbHelper bmkDbHelper;
    /**
     * Created in onCreate before the Drive helper, which receives it to show progress.
     */
    ProgressDialog progressDialog;
    Spinner bmkSpinner;
    List<String> localData;
    Disposable checkFileDisposable;

    /**
     * Writes every entry of ANNOTATION_PREFS as one JSON object into a timestamped file in the
     * public Downloads folder. If those preferences are empty, nothing is written. An entry that
     * JSONObject rejects is logged and left out, and the rest are still written.
     */
    public static void exportSharedPrefsToDownloads(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ANNOTATION_PREFS", Context.MODE_PRIVATE);
        Map<String, ?> allData = sharedPreferences.getAll();
        if (!allData.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, ?> entry : allData.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 文件名稱包含時間戳
            String fileName = "annotation_prefs_backup_" + System.currentTimeMillis() + ".json";
            String jsonString = jsonObject.toString();

            // Android 10+ 使用 MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The row is inserted with IS_PENDING set to 1, written, and then set back to 0,
                // so other apps only see the file once its content is complete. If insert returns
                // null, nothing is written.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri != null) {
                    try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                        if (outputStream != null) {
                            outputStream.write(jsonString.getBytes());
                        }
                        // The values are cleared first so that the update changes only IS_PENDING
                        // and does not send the name and MIME type again. If writing throws, this
                        // update is skipped and the entry stays pending.
                        values.clear();
                        values.put(MediaStore.Downloads.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else { // Android 10 以下使用傳統 File API
                String state = Environment.getExternalStorageState();
                // When external storage is not mounted, the backup is skipped without any message.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloadsDir, fileName);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(jsonString.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 依最近閱讀時間（新到舊）組出最近看過書籍的查詢字串
     */
    public void getRecentBooks() {
        // Reset first, because the loop below appends to this field.
        SearchData = "";
        SharedPreferences sharedPreferences = getSharedPreferences("SoPrefs", MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPreferences.getAll();
        // Keeps only the keys that contain "recent". The long-press delete removes keys of the
        // form "recent" + number + ".dcs", and only Long values, taken as read times, are used
        // below.
        allEntries.entrySet().removeIf(data -> !data.getKey().contains("recent"));
        List<Map.Entry<String, Long>> entries = new ArrayList<>();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getValue() instanceof Long) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), (Long) entry.getValue()));
            }
        }
        // Sorts by the stored value, largest first, so the most recently read book leads the
        // string.
        entries.sort((entry1, entry2) -> Long.compare(entry2.getValue(), entry1.getValue()));
        for (Map.Entry<String, Long> entry : entries) {
            // Keys containing "8886" are never added to the recent list.
            if (!entry.getKey().contains("8886")) {
                SearchData += entry.getKey().replace(".dcs", "");
            }
        }
        // Trace: keys "recentA.dcs"=300 and "recentB.dcs"=200 build "recentArecentB". Replacing
        // each "recent" with ":" gives ":A:B", and the prefix makes "recent:A:B". With no matching
        // keys the result is just "recent".
        SearchData = "recent" + SearchData.replace("recent", ":");
    }

    public void showCenteredItemsDialog(Context context) {
        // The 13 choices map to book_order_type 7 to 19 through which + 7, matching the commented
        // entries 7 to 19 of book_order_type_name. Their order must stay in step with that array.
        String[] items = {
                getString(R.string.listALL),
                getString(R.string.listBI),
                getString(R.string.listHY),
                getString(R.string.listSB1),
                getString(R.string.listSB2),
                getString(R.string.listSB3),
                getString(R.string.listSB4),
                getString(R.string.listSB5),
                getString(R.string.listSB6),
                getString(R.string.listSB7),
                getString(R.string.listMR),
                getString(R.string.listMD),
                getString(R.string.listCH)
        };
        // The anonymous subclass only restyles each row of the default list: left-aligned text at
        // 22, which setTextSize reads as sp.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1,
                items
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the base view
                View view = super.getView(position, convertView, parent);

                // Set gravity to left
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setGravity(Gravity.LEFT);

                textView.setTextSize(22);

                return view;
            }
        };
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.CustomDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);
        // Set up the positive button (closes the dialog)
        builder.setPositiveButton(getString(R.string.g_close), (dialog, which) -> {
        });
        // Set up the adapter for the list
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index of the selected item
                // For example, listSB1 at index 3 gives type 10.
                book_order_type = which + 7;
                setupData(false);
            }
        });
        // Create and show the dialog
        AlertDialog dialog = builder.create();
        // The dialog window exists once create() has returned, so its background is replaced here,
        // before show().
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);

        dialog.show();
        // Customize the divider
        ListView listView = dialog.getListView();
        // Replaces the list's default divider with a custom drawable one pixel high, applied to
        // the dialog's list once it is shown.
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.divider_line2);
        listView.setDivider(divider);
        listView.setDividerHeight(1); // 1 pixel
    }

    private void doSearch() {
        // Keeps the previous filter so the query runs again only when the typed text differs.
        // Entering the same term twice does not reload, but any term differs from a recent-list
        // string such as "recent:A:B".
        String SearchData_bak = SearchData;
        SearchData = searchTv.getText().toString();
        if (SearchData.compareTo(SearchData_bak) != 0) {
            // A search always switches to number order, without the category dialog that the
            // number radio button opens.
            book_order_type = 6;
            setupData(false);
        }
        // The box is cleared after each search. The active filter stays in SearchData until a
        // radio button or the recent list replaces it.
        searchTv.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booklist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.book_title);
        if (getActionBar() != null)
            getActionBar().hide();
        // The listener is registered on the same default preferences that the theme and font size
        // are read from below.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        text_size = PublicFunction.getSP(getResources(), getWindowManager(), 16);
        // Both preferences are stored as strings, hence the parsing. The defaults "2" and "1.0"
        // apply until the user picks other values.
        theme = Integer.parseInt(sharedPreferences.getString("theme", "2"));
        fontsize = Float.parseFloat(sharedPreferences.getString("book_fontsize", "1.0"));
        String downloadPath = YaimmStatic.getStorageDirectory(this);
        book_path = downloadPath + "/book/";
        // Index = book_order_type. 0 is the recent list, 1 to 5 the radio orders, 6 number order
        // and 7 to 19 the categories from showCenteredItemsDialog.
        book_order_type_name = new String[]{getString(R.string.listRead),
                getString(R.string.listBI),
                getString(R.string.listHY),
                getString(R.string.listSB),
                getString(R.string.listLS),
                getString(R.string.listNEE),
                getString(R.string.listCat), //6
                getString(R.string.listALL), //7
                getString(R.string.listBI),  //8
                getString(R.string.listHY),  //9
                getString(R.string.listSB1), //10
                getString(R.string.listSB2), //11
                getString(R.string.listSB3), //12
                getString(R.string.listSB4), //13
                getString(R.string.listSB5), //14
                getString(R.string.listSB6), //15
                getString(R.string.listSB7), //16
                getString(R.string.listMR), //17
                getString(R.string.listMD), //18
                getString(R.string.listCH), //19
        };

        lv = findViewById(R.id.list);
        // lv must be looked up first, because setupData attaches the new adapter to it. The first
        // build skips notifyDataSetChanged.
        setupData(true);

        lv.setOnItemClickListener(onItemClickListener);
        lv.setOnItemLongClickListener(onItemLongClickListener);

        bookLayout = findViewById(R.id.book_ll);
        bookLayout.setBackgroundDrawable(PublicFunction.GetListBackgroup(getResources(), this.theme));

        titleTv = findViewById(R.id.title);
        titleTv.setText(getString(R.string.pdf_app_name));
        marketTv = findViewById(R.id.market);
        marketTv.setText(getString(R.string.title_market));
        marketTv.setOnClickListener(marketClickListener);
        recentTv = findViewById(R.id.recent);
        recentTv.setText(" " + getString(R.string.title_recent));
        recentTv.setOnClickListener(recentClickListener);
        searchTv = findViewById(R.id.search_data);
        searchIv = findViewById(R.id.search);
        searchIv.setOnClickListener(searchClickListener);
        settingIv = findViewById(R.id.setting);
        settingIv.setOnClickListener(settingClickListener);
        searchTv.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Runs the search on the keyboard's Search or Done action, or on a hardware Enter
                // key-down. Returning true consumes the event, and any other action falls through
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event
                        .getAction() == KeyEvent.ACTION_DOWN))) {
                    doSearch();
                    InputMethodManager imm = (InputMethodManager) v
                            .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }

        });

        // 處理一般 Android 設備的標題背景
        final View mainLayout = findViewById(R.id.book_title_layout);
        // The title background may be absent from the loaded layout, so the inset handling is
        // attached only when it is found.
        titleBackgroundLl = findViewById(R.id.title_background);

        if (titleBackgroundLl != null) {
            titleBackgroundLl.setBackgroundDrawable(PublicFunction.GetTitleBackgroup(getResources(), this.theme));

            titleBackgroundLl.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // 獲取狀態欄的高度（即 inset 的 top）
                    int statusBarHeight = insets.getSystemWindowInsetTop();

                    // 標題高度為 48dp
                    int titleHeightInDp = 48;
                    // Trace: at density 2.0 the 48 dp title is 96 px, so with a 48 px status bar
                    // the background becomes 144 px tall, with 48 px of top padding that keeps its
                    // children below the status bar.
                    int titleHeightInPx = (int) (titleHeightInDp * getResources().getDisplayMetrics().density);

                    // 設置標題背景的高度為狀態欄高度 + 標題高度
                    v.getLayoutParams().height = statusBarHeight + titleHeightInPx;

                    // 確保內容不會被狀態欄覆蓋
                    v.setPadding(v.getPaddingLeft(), statusBarHeight, v.getPaddingRight(), v.getPaddingBottom());

                    // 更新子視圖
                    RelativeLayout titleBackground = (RelativeLayout) v;
                    for (int i = 0; i < titleBackground.getChildCount(); i++) {
                        View childView = titleBackground.getChildAt(i);
                        if (childView.getLayoutParams() != null) {
                            // Children are stretched to the parent height, so that after the
                            // padding they fill the 48 dp band under the status bar.
                            childView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                    }

                    // Update the height of the mainLayout directly
                    if (mainLayout != null) {
                        // The outer title layout gets the same total height, so the enlarged
                        // background is not clipped.
                        mainLayout.getLayoutParams().height = statusBarHeight + titleHeightInPx;
                        mainLayout.requestLayout();
                    }

                    // Reapply the layout
                    v.requestLayout();
                    // The insets are returned unconsumed, so other views still receive them.
                    return insets;
                }
            });

        }

        if (bookLayout != null) {
            // The list area is padded at the bottom by the navigation bar height, so the last rows
            // are not hidden behind it.
            ViewCompat.setOnApplyWindowInsetsListener(bookLayout, (v, windowInsets) -> {
                Insets navigationBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

                // Apply bottom padding for navigation bar height
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navigationBarsInsets.bottom);

                return windowInsets;
            });
        }

        radioGroup = findViewById(R.id.rdogrp);
        radioGroup.setOnCheckedChangeListener(orderCheckedChangeListener);
        uploadButton = findViewById(R.id.upload);
        uploadButton.setImageResource(R.drawable.no_update);
        uploadButton.setOnClickListener(new OnUploadListener());

        /**********************************   依書籍拆分資料，執行一次後，就不再執行  ****************************************/
        SharedPreferences setting = getSharedPreferences("split_prefs_once", MODE_PRIVATE);
        // Each migration sets its own flag when it completes. onStart repeats the same check, so a
        // migration that has not set its flag is attempted again on later starts.
        int splitOnce = setting.getInt("split_once", 0);
        int splitDbOnce = setting.getInt("splitdb_once", 0);

        if (splitOnce == 0) {
            splitAnnotationDataByBook(this);
        }
        if (splitDbOnce == 0) {
            splitDBDataByBook(this);
        }

        /**
         * 把 assets 內的筆畫 DB 複製到手機內部的資料庫路徑
         */
        // 定義目標資料庫檔案名稱
        String dbName = "strokes_6792.db";
        // getDatabasePath gives the path in the app's private databases folder, the location where
        // SQLiteDatabase opens files by name.
        File dbFile = this.getDatabasePath(dbName);

        // 檢查資料庫檔案是否存在
        if (!dbFile.exists() || dbFile.length() == 0) {
            // 確保資料庫目錄存在
            dbFile.getParentFile().mkdirs();

            // 將資料庫檔案從 assets 複製到內部存儲
            try (InputStream is = this.getAssets().open(dbName);
                 OutputStream os = new FileOutputStream(dbFile)) {

                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KB chunks until read reports end of stream. Any failure is rethrown
                // as a RuntimeException, which stops onCreate.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } catch (FileNotFoundException e) {
                throw new RuntimeException("DB file not found in assets", e);
            } catch (IOException e) {
                throw new RuntimeException("Error copying DB file", e);
            }
        }

        progressDialog = Utility.newProgressDialog(this);
        // The Drive helper keeps this activity and the dialog. Sign-in results reach it through
        // onActivityResult below.
        googleDriveHelper = new NewGoogleDriveHelper(this, progressDialog);

    }

    public void splitDBDataByBook(Context context) {
        // Both results go into static fields. getBmkList is called with "ALL" to get every
        // bookmark.
        bmkDbHelper = new YaimmBmkDbHelper(this);
        bmkRefList = bmkDbHelper.getBmkList("ALL");

        for (int i = 0; i < bmkRefList.size(); i++) {
            // Each bookmark is re-saved through DriveStoreHelper by its PID and CH with the value
            // "1". Any that were already saved are simply written again.
            DriveStoreHelper.saveBmk(this, bmkRefList.get(i).PID, bmkRefList.get(i).CH, "1");
        }
        // The flag is set even when the list was empty, so this migration runs at most once after
        // it completes.
        context.getSharedPreferences("split_prefs_once", MODE_PRIVATE)
                .edit()
                .putInt("splitdb_once", 1)
                .apply();
    }

    /**
     * 依書名拆解 annotationData，存到各書專屬的 SharedPreferences
     */
    public static void splitAnnotationDataByBook(Context context) {
        // Reads the combined annotation JSON. When the key is missing, nothing happens and
        // split_once stays 0.
        SharedPreferences prefs = context.getSharedPreferences("ANNOTATION_PREFS", MODE_PRIVATE);
        String annotations = prefs.getString("ANNOTATION_DATA", null);

        if (annotations != null) {
            try {
                JSONObject oldData = new JSONObject(annotations);
                JSONArray currentBookDataArray = oldData.optJSONArray("book_data");
                String lastPencilColor = prefs.getString("LAST_PENCIL_COLOR", "PENCIL_COLOR_RED");
                String lastPencilSize = prefs.getString("LAST_PENCIL_SIZE", "PENCIL_SIZE_MEDIUM");
                Boolean lastUploadIsSuccess = prefs.getBoolean("LAST_UPLOAD_IS_SUCCESS", false);

                // 保存到指定書籍的 SharedPreferences
                if (currentBookDataArray != null) {
                    for (int i = 0; i < currentBookDataArray.length(); i++) {
                        JSONObject annotationDataForBook = currentBookDataArray.getJSONObject(i);

                        // 獲取書籍名稱
                        String bookName = annotationDataForBook.optString("book_name", "unknown_book").replace(".dcs", "");
                        // 獲取書籍專屬的 SharedPreferences
                        SharedPreferences bookPrefs = context.getSharedPreferences(
                                "ANNOTATION_PREFS_" + bookName,
                                MODE_PRIVATE
                        );
                        // A book that already has its own ANNOTATION_DATA is never overwritten, so
                        // a run cut short and started again does not replace data saved in
                        // between.
                        if (bookPrefs.contains("ANNOTATION_DATA")) {
                            continue;
                        }
                        // 構建包含當前書籍資料的 JSON 結構
                        JSONArray bookDataArray = new JSONArray();
                        bookDataArray.put(annotationDataForBook);

                        JSONObject singleBookData = new JSONObject();
                        singleBookData.put("book_data", bookDataArray);

                        // 保存到書籍專屬的 SharedPreferences
                        SharedPreferences.Editor bookEditor = bookPrefs.edit();
                        bookEditor.putString("ANNOTATION_DATA", singleBookData.toString());
                        bookEditor.apply();
                    }

                    // 修正舊資料（移除 "book_data" 陣列）
                    oldData.remove("book_data");

                    // 保存修正後的舊資料
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ANNOTATION_DATA", oldData.toString());
                    editor.apply();

                    // 統一處理 "split_once" 的寫入
                    context.getSharedPreferences("split_prefs_once", MODE_PRIVATE)
                            .edit()
                            .putInt("split_once", 1)
                            .apply();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        // Only these three keys reload the list; any other key returns early. The theme branch
        // re-reads the theme before it repaints.
        if (key.equals("book_fontsize")) {
            fontsize = Float.parseFloat(sharedPreferences.getString("book_fontsize", "1.0"));
        } else if (key.equals("book_language")) {
            // getString resolves the name in the resources' current locale, so this relabels the
            // title for the new language.
            titleTv.setText(getString(R.string.pdf_app_name));
        } else if (key.equals("theme")){
            // The theme branch redraws the title, the list and the market backgrounds right away.
            // The rows get their theme colours when setupData rebuilds the list below.
            theme = Integer.parseInt(sharedPreferences.getString("theme", "2"));
            titleBackgroundLl.setBackgroundDrawable(PublicFunction.GetTitleBackgroup(getResources(), this.theme));
            bookLayout.setBackgroundDrawable(PublicFunction.GetListBackgroup(getResources(), this.theme));
            marketTv.setBackgroundDrawable(PublicFunction.GetTitleBackgroup(getResources(), this.theme));
        } else {
            return;
        }
        // Rebuilding gives the list a new adapter, whose rows are inflated with the current
        // fontsize and theme.
        setupData(false);
    }

    public void setupData(boolean first_launch) {
        // The BookAdapter constructor runs the database query, so this call is what applies a new
        // book_order_type or SearchData.
        mAdapter = new BookAdapter(this);
        lv.setAdapter(mAdapter);
        if (!first_launch)
            mAdapter.notifyDataSetChanged();
    }

    public void onRadioButtonClick(View view) {
        searchTv.setText("");
        SearchData = "";
        int viewId = view.getId();
        // Maps each order button to 1 to 6 and clears any search. An id not listed here leaves the
        // previous order unchanged.
        if (viewId == R.id.orderbybible) {
            book_order_type = 1;
        } else if (viewId == R.id.orderbyhy) {
            book_order_type = 2;
        } else if (viewId == R.id.orderbysb) {
            book_order_type = 3;
        } else if (viewId == R.id.orderbytype) {
            book_order_type = 4;
        } else if (viewId == R.id.orderbyname) {
            book_order_type = 5;
        } else if (viewId == R.id.orderbynumber) {
            book_order_type = 6;
        }
        // 依號碼排序時，先讓使用者選擇分類
        if (book_order_type == 6) {
            showCenteredItemsDialog(this);
            return;
        }
        setupData(false);
        if (book_order_type == 4) {
            // For order 4, the rows from the query are reordered by the prefix list once the new
            // adapter is filled.
            mAdapter.sortByLSName();
        }
    }

    private View.OnClickListener OCL = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    private RadioGroup.OnCheckedChangeListener orderCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only records the order and clears the search text. The list is not reloaded here, so
            // the value takes effect at the next setupData. An unlisted id sets 0, the value used
            // for the recent list.
            searchTv.setText("");
            SearchData = "";
            if (checkedId == R.id.orderbybible) {
                book_order_type = 1;
            } else if (checkedId == R.id.orderbyhy) {
                book_order_type = 2;
            } else if (checkedId == R.id.orderbysb) {
                book_order_type = 3;
            } else if (checkedId == R.id.orderbytype) {
                book_order_type = 4;
            } else if (checkedId == R.id.orderbyname) {
                book_order_type = 5;
            } else if (checkedId == R.id.orderbynumber) {
                book_order_type = 6;
            } else {
                book_order_type = 0;
            }
        }

        private void handleMenuAction(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.option1) {
                return;
            } else if (itemId == R.id.option2) {
                return;
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row id 0 is the header row added by initAdapter, so taps on it are ignored.
            if (id == 0) {
                return;
            }
            // Every "z" is removed from the number to form the file name, while the folder keeps
            // it. Trace: number "z12" with path book_path + "z12/" opens ".../book/z12/12.dcs".
            String FullPath = mAdapter.path.get(position) + mAdapter.bookNumbers.get(position).replaceAll("z", "") + ".dcs";
            PublicFunction.encryptPdf(BookShelfActivity.this, FullPath);
            final String url = "file://" + FullPath;
            Log.d(TAG, "GOTO MUPDF : " + url);
            // The password comes from the same stripped number and is passed in an extra for the
            // viewer.
            final String password = PublicFunction.getDecodePassWord(mAdapter.bookNumbers.get(position).replaceAll("z", ""));
            Log.d(TAG, "Use Password");
            Uri uri = Uri.parse(url);

            Intent intent = new Intent(BookShelfActivity.this, MuPDFActivity.class);
            intent.putExtra("BOOK_DB_PATH", url);
            intent.putExtra("BOOK_PASSWORD", password);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                // Reads the book's property list next to the PDF. Any failure in this block is
                // caught, and the viewer still starts with the extras set so far.
                String plist_file = mAdapter.path.get(position) + mAdapter.bookNumbers.get(position).replaceAll("z", "") + ".plist";
                Log.d(TAG, "plist_file:" + plist_file);

                NSDictionary rootDict;
                try (InputStream inputStream = new FileInputStream(plist_file)) {
                    rootDict = (NSDictionary) PropertyListParser.parse(inputStream);
                }
                //取值的方法
                String str_book_name = rootDict.objectForKey("bookName").toString();
                Log.d(TAG, "bookName:" + str_book_name);
                intent.putExtra("EBOOK_NAME", str_book_name);

                String pdf_direction = rootDict.objectForKey("pdfDirection").toString();
                Log.d(TAG, "Direction:" + pdf_direction);
                intent.putExtra("EBOOK_DIRECTION", pdf_direction);
                SharedPreferences sp = getSharedPreferences("SoPrefs", MODE_PRIVATE); //私有数据
                SharedPreferences.Editor editor = sp.edit();
                // The direction string is parsed to an int and stored back as text, so a
                // non-numeric value throws here and skips the outline extras.
                editor.putString("pdfDirection", String.valueOf(Integer.parseInt(pdf_direction)));
                editor.apply();

                ArrayList list = new ArrayList();
                // Builds the outline as a list of two-item lists, page number then title, for each
                // entry of the Index array.
                NSArray arr = (NSArray) rootDict.objectForKey("Index");
                NSObject[] nsObjectS = arr.getArray();
                for (NSObject nsObject : nsObjectS) {
                    NSDictionary dict = (NSDictionary) nsObject;
                    ArrayList item = new ArrayList();
                    item.add(dict.objectForKey("PageNum").toString());
                    item.add(dict.objectForKey("Title").toString());
                    list.add(item);
                }
                PublicFunction.GoogleAnaly(BookShelfActivity.this.getBaseContext());
                intent.putExtra("EBOOK_OUTLINE", list);
            } catch (Exception e) {
                Log.d(TAG, "Exception");
            }

            startActivity(intent);

            // Logged after the viewer starts, with the full book number as action and the row
            // title as label.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BookShelfActivity.this);
            Bundle bundle = new Bundle();
            bundle.putString("category", getString(R.string.ga_book_opened_category));
            bundle.putString("action", String.valueOf(mAdapter.bookNumbers.get(position)));
            bundle.putString("label", mAdapter.titles.get(position));
            firebaseAnalytics.logEvent("book_opened", bundle);

        }

    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
            // Returning false for the header row lets the long press pass through without a
            // dialog.
            if (id == 0) {
                return false;
            }
            select_book = position;
            String del_book = mAdapter.bookNumbers.get(position);
            Log.d(TAG, "delete book : " + del_book);
            AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
            builder.setTitle(getString(R.string.hint));
            // Outside the recent list a long press deletes the book itself. In the recent list
            // (order 0) it only unlists the book.
            if (book_order_type != 0) {
                builder.setMessage(getString(R.string.delBook) + del_book + "］");
            } else {
                builder.setMessage(getString(R.string.checkdel1) + del_book + getString(R.string.checkdel2));
            }
            builder.setPositiveButton(getString(R.string.g_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (book_order_type != 0) {
                        String path = mAdapter.path.get(select_book);
                        Log.d(TAG, "Delete Path: " + path);
                        File dir = new File(path);
                        // Deletes every entry directly inside the book folder, then the folder. If
                        // path is not a directory, only the database row is removed.
                        if (dir.isDirectory()) {
                            String[] file_list = dir.list();
                            for (int i = 0; i < file_list.length; i++) {
                                Log.d(TAG, "Delete file: " + file_list[i]);
                                File bookfile = new File(dir, file_list[i]);
                                bookfile.delete();
                            }
                            dir.delete();
                        }
                        //Delete table data
                        DBAdapter dbAdapter = new DBAdapter(BookShelfActivity.this);
                        dbAdapter.open();
                        // The database row is removed by the id stored in item_id for the same
                        // row.
                        dbAdapter.delBook(mAdapter.item_id.get(select_book).longValue());
                        dbAdapter.close();
                        Toast.makeText(getBaseContext(), getString(R.string.delBookHint), Toast.LENGTH_SHORT).show();
                    }
                    if (book_order_type == 0) {
                        // Removes the book's recent and page keys from SoPrefs, then rebuilds
                        // SearchData so the reload below no longer lists it. The files stay on
                        // disk.
                        SharedPreferences sp = getSharedPreferences("SoPrefs", MODE_PRIVATE); //私有数据
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("recent" + del_book + ".dcs"); //string型
                        editor.remove("page" + del_book + ".dcs"); //string型
                        editor.apply();
                        getRecentBooks();
                        Toast.makeText(BookShelfActivity.this, "書號：［" + del_book + "］已從本清單刪除", Toast.LENGTH_SHORT).show();
                    }
                    // Reloads for both modes, so the removed row disappears.
                    setupData(false);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getString(R.string.g_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create();
            builder.show();
            return true;
        }
    };

    private View.OnClickListener marketClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(BookShelfActivity.this, WebLoginActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener recentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // SearchData equal to "recent" means no entries. The filter is then cleared and the
            // list left unchanged, so order 0 is entered only when there is something to show.
            getRecentBooks();
            if (SearchData.equals("recent")) {
                Toast.makeText(BookShelfActivity.this, getString(R.string.noRecent), Toast.LENGTH_SHORT).show();
                SearchData = "";
                return;
            }
            book_order_type = 0;
            setupData(false);
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(BookShelfActivity.this, Preferences.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            doSearch();
        }
    };


    /**
     * A snapshot of one row across the adapter's five parallel lists. The sort methods reorder
     * these snapshots so that all five lists move together.
     */
    static class Entry {
        long id;
        String name;
        String no;
        String path;
        int type;

        Entry(long id, String name, String no, String path, int type) {
            this.id = id;
            this.name = name;
            this.no = no;
            this.path = path;
            this.type = type;
        }

    }

    /**
     * The five lists item_id, item_type, path, titles and bookNumbers are parallel and must stay
     * index-aligned. Every add, set or clear has to touch all five. Position 0 is always a
     * TYPE_SEPARATOR header with id 0, even when the query returns no books.
     */
    private class BookAdapter extends BaseAdapter {
        Context context;

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        /**
         * Holds the database _id of each book, used by getItemId and by the delete handler. The
         * header row holds 0.
         */
        private ArrayList<Long> item_id = new ArrayList<Long>();
        private ArrayList<Integer> item_type = new ArrayList<Integer>();
        private ArrayList<String> path = new ArrayList<String>();
        private ArrayList<String> titles = new ArrayList<String>();
        private ArrayList<String> bookNumbers = new ArrayList<String>();

        private LayoutInflater mInflater;

        public BookAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
            initAdapter();
        }

        public void initAdapter() {
            DBAdapter dbAdapter = new DBAdapter(this.context);
            dbAdapter.open();
            // The query uses the activity's current order and filter.
            Cursor cursor = dbAdapter.getBook(book_order_type, SearchData);
            // When book_order_type_by_name equals 20, the first cursor is replaced by a query
            // using that value.
            if (book_order_type_by_name == 20) {
                cursor = dbAdapter.getBook(book_order_type_by_name, SearchData);
            }

            int sitem_id = cursor.getColumnIndexOrThrow("_id");
            int sitem_book_no = cursor.getColumnIndexOrThrow("book_no");
            int sitem_book_name = cursor.getColumnIndexOrThrow("book_name");
            int sitem_book_type = cursor.getColumnIndexOrThrow("book_type");
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                // The header is inserted before the first book. Trace: three matching books under
                // order 5 give a count of 4, header first, and the header text ends "共 3 本".
                if (i == 0) {
                    item_id.add(0L);
                    // book_order_type must be within 0 to 19 here, or the name lookup throws.
                    titles.add(book_order_type_name[book_order_type] + "排序：共 " + cursor.getCount() + " 本");
                    bookNumbers.add("");
                    path.add("");
                    item_type.add(TYPE_SEPARATOR);
                }
                item_id.add(cursor.getLong(sitem_id));
                titles.add(cursor.getString(sitem_book_name));
                bookNumbers.add(cursor.getString(sitem_book_no));
                // The folder path keeps the full book number, including any "z" that onItemClick
                // strips from file names.
                path.add(book_path + cursor.getString(sitem_book_no) + "/");
                item_type.add(TYPE_ITEM);

                cursor.moveToNext();
            }
            // When the query returns no rows the loop never runs, so the header is added here with
            // a count of 0.
            if (titles.size() == 0) {
                item_id.add(0L);
                titles.add(book_order_type_name[book_order_type] + "排序：共 " + cursor.getCount() + " 本");
                bookNumbers.add("");
                path.add("");
                item_type.add(TYPE_SEPARATOR);
            }
            cursor.close();
            dbAdapter.close();
        }



        /**
         * ✅ 依 `item_id` 從大到小排序（保留最上方 separator）
         */
        public void sortByItemIdDesc() {
            // A size of 2 or less means the header and at most one book, so there is nothing to
            // reorder.
            int itemCount = item_id.size(); // 總長度

            // 如果數量太少，直接不處理
            if (itemCount <= 2) return;

            // ✅ 抓出第一個項目（完整保留）
            String firstId = String.valueOf(this.item_id.get(0));
            String firstTitle = this.titles.get(0);
            String firstBookNumber = this.bookNumbers.get(0);
            String firstPath = this.path.get(0);
            String firstType = String.valueOf(this.item_type.get(0));

            // 準備第二組排序的資料
            List<Entry> sortList = new ArrayList<>();
                    // Rows from index 1 onward are copied into snapshots, so the header never
                    // takes part in the sort.
                    for (int i = 1; i < itemCount; i++) {
                        sortList.add(new Entry(this.item_id.get(i),
                                this.titles.get(i),
                                this.bookNumbers.get(i),
                                this.path.get(i),
                                this.item_type.get(i)));
                    }

            // ✅ id 從大到小排序
            Collections.sort(sortList, (a, b) -> {
                // Ids are compared as ints after a string round trip, in descending order, so
                // larger ids come first.
                String aValue = String.valueOf(a.id);
                String bValue = String.valueOf(b.id);
                int aValInt = Integer.parseInt(aValue);
                int bValInt = Integer.parseInt(bValue);
                return Integer.compare(bValInt, aValInt);  // 降冪排序
            });

            // ✅ 清空並重繪 item_id, titles, bookNumbers, path, item_type
            this.item_id.clear();
            this.titles.clear();
            this.bookNumbers.clear();
            this.path.clear();
            this.item_type.clear();

            // ✅ 首個元素還原
            this.item_id.add(Long.valueOf(firstId));
            this.titles.add(firstTitle);
            this.bookNumbers.add(firstBookNumber);
            this.path.add(firstPath);
            this.item_type.add(Integer.valueOf(firstType));

            // ✅ 排序後資料塞回
            for (Entry entry : sortList) {
                this.item_id.add(entry.id);
                this.titles.add(entry.name);
                this.bookNumbers.add(entry.no);
                this.path.add(entry.path);
                this.item_type.add(entry.type);
            }

            // ✅ 通知 UI 刷新
            ((BaseAdapter) BookShelfActivity.this.lv.getAdapter()).notifyDataSetChanged();
        }


        /**
         * ✅ 依指定書號前綴順序排序（保留最上方 separator）
         */
        public void sortByLSName() {
            // Books whose number starts with a prefix in ZNOList come first, in the order of that
            // list. Books sharing a prefix are ordered by the text after the first "-". All
            // remaining books follow, ordered by the full number string.
            int itemCount = this.item_id.size(); // 總長度

            // 如果數量太少，直接不處理
            if (itemCount <= 2) return;

            // ✅ 準備第二組排序的資料
            List<Entry> sortList = new ArrayList<>();
            // Index 0, the header, is left out, and the sorted rows are written back from index 1
            // on.
            for (int i = 1; i < itemCount; i++) {
                sortList.add(new Entry(this.item_id.get(i),
                        this.titles.get(i),
                        this.bookNumbers.get(i),
                        this.path.get(i),
                        this.item_type.get(i)));
            }

            // ✅ bookNumbers 前面的數字篩選即可 注意注意 XXX-ZZZ
            List<String> ZNOList = Arrays.asList("4013", "4018", "4055", "4185", "4186", "4113",
                    "4078", "4119", "4137", "4123", "4127", "4131", "4068", "4085", "4144", "4073");

            sortList.sort((a, b) -> {
                // 判斷 bookNumbers 是否包含 pattern 中的 ZNO
                String aItemPrefix = a.no.substring(0, Math.min(4, a.no.length()));
                String bItemPrefix = b.no.substring(0, Math.min(4, b.no.length()));
                int aMatchIndex = ZNOList.indexOf(aItemPrefix);
                int bMatchIndex = ZNOList.indexOf(bItemPrefix);

                // 如果兩個 item 都"有"包含 pattern 中的 ZNO
                if (aMatchIndex >= 0 && bMatchIndex >= 0) {
                    if (aMatchIndex != bMatchIndex) {
                        return Integer.compare(aMatchIndex, bMatchIndex);  // 以 pattern 中的位置排序
                    } else {
                        // 如果 ZNO 相同，再比較 "X" 部分
                        String aXPart = a.no.contains("-") ? a.no.split("-", 2)[1] : "";
                        String bXPart = b.no.contains("-") ? b.no.split("-", 2)[1] : "";
                        return aXPart.compareTo(bXPart);
                    }
                }
                // 如果只有 a 包含 ZNO
                else if (aMatchIndex >= 0) {
                    return -1;  // 包含 pattern 的優先
                }
                // 如果只有 b 包含 ZNO
                else if (bMatchIndex >= 0) {
                    return 1;
                }
                // 如果都不包含，走預設排序 "X-ZZZ"
                else {
                    return a.no.compareTo(b.no);
                }
            });

            // ✅ 排序後資料塞回
            for (int i = 1; i < itemCount; i++) {
                // Writing back with set at indices 1 and up keeps the header at 0 and the list
                // sizes unchanged.
                this.item_id.set(i, sortList.get(i -  1).id);
                this.titles.set(i, sortList.get(i -  1).name);
                this.bookNumbers.set(i, sortList.get(i -  1).no);
                this.path.set(i, sortList.get(i -  1).path);
                this.item_type.set(i, sortList.get(i -  1).type);
            }

            // ✅ 通知 UI 刷新
            ((BaseAdapter) BookShelfActivity.this.lv.getAdapter()).notifyDataSetChanged();
        }

        /**
         * ✅ 依 `bookNumbers` 欄位做 asc 排序（保留最上方 separator）
         */
        public void sortByBookNoAsc() {
            // Sorts the rows by their number segments in ascending order.
            int itemCount = this.item_id.size(); // 總長度

            // 如果數量太少，直接不處理
            if (itemCount <=  2) return;

            // ✅ 準備第二組排序的資料
            List<Entry> sortList = new ArrayList<>();
            for (int i =  1; i < itemCount; i++) {
                sortList.add(new Entry(this.item_id.get(i),
                        this.titles.get(i),
                        this.bookNumbers.get(i),
                        this.path.get(i),
                        this.item_type.get(i)));
            }

            // ✅ 自訂三層排序邏輯（X-ZZZ-YYYY）


            Collections.sort(sortList, (a, b) -> {
                String aValue = a.no;
                String bValue = b.no;

                // 自定義排序判斷0120-XXX-YYYY的格式
                if (aValue.startsWith("0120-") && aValue.length() >= 7) {
                    aValue = aValue.substring(0, 7);
                }
                if (bValue.startsWith("0120-") && bValue.length() >= 7) {
                    bValue = bValue.substring(0, 7);
                }

                // 根據 '-' 將 bookNumbers 分解成多個部分進行比較
                String[] aParts = aValue.split("-");
                String[] bParts = bValue.split("-");

                // 依次比較每一組數字或字母型態的數字
                int minLen = Math.min(aParts.length, bParts.length);
                for (int i = 0; i < minLen; i++) {
                    String aPart = aParts[i];
                    String bPart = bParts[i];

                    // 判斷這兩部分是否都是數字，若是數字則直接比較數值大小
                    // 否則使用字串比較
                    int compare;
                    boolean aIsNumeric = aPart.matches("\\d+"); // 判斷是否為數字
                    boolean bIsNumeric = bPart.matches("\\d+"); // 判斷是否為數字

                    // Segments that are all digits compare by value, others by text. Trace: "5-9"
                    // comes before "5-10" because 9 < 10, although text order would put "10"
                    // first.
                    if (aIsNumeric && bIsNumeric) {
                        compare = Integer.parseInt(aPart) - Integer.parseInt(bPart); // 數字排序
                    } else {
                        compare = aPart.compareTo(bPart); // 文字排序
                    }

                    if (compare != 0) return compare;
                }

                // 如果前面的部分都一樣，則根據長度排序，短的排前面
                return aParts.length - bParts.length;
            });



            // ✅ 排序後資料塞回
            for (int i = 1; i < itemCount; i++) {
                this.item_id.set(i, sortList.get(i -  1).id);
                this.titles.set(i, sortList.get(i -  1).name);
                this.bookNumbers.set(i, sortList.get(i -  1).no);
                this.path.set(i, sortList.get(i -  1).path);
                this.item_type.set(i, sortList.get(i -  1).type);
            }

            // ✅ 通知 UI 刷新
            ((BaseAdapter) BookShelfActivity.this.lv.getAdapter()).notifyDataSetChanged();
        }

        /**
         * ✅ 依 `bookNumbers` 欄位做 desc 排序（保留最上方 separator）
         */
        public void sortByBookNoDesc() {
            // This mirrors sortByBookNoAsc with every comparison reversed, including the tie on
            // segment count, where longer numbers come first. Ties left by the "0120-" cut keep
            // their prior order in both directions, so the result is not an exact reversal of the
            // ascending list.
            int itemCount = this.item_id.size(); // 總長度

            // 如果數量太少，直接不處理
            if (itemCount <=  2) return;

            // ✅ 準備第二組排序的資料
            List<Entry> sortList = new ArrayList<>();
            for (int i =  1; i < itemCount; i++) {
                sortList.add(new Entry(this.item_id.get(i),
                        this.titles.get(i),
                        this.bookNumbers.get(i),
                        this.path.get(i),
                        this.item_type.get(i)));
            }

            // ✅ 自訂三層排序邏輯（X-ZZZ-YYYY）


            Collections.sort(sortList, (a, b) -> {
                String aValue = a.no;
                String bValue = b.no;

                // 自定義排序判斷0120-XXX-YYYY的格式
                if (aValue.startsWith("0120-") && aValue.length() >= 7) {
                    aValue = aValue.substring(0, 7);
                }
                if (bValue.startsWith("0120-") && bValue.length() >= 7) {
                    bValue = bValue.substring(0, 7);
                }

                // 根據 '-' 將 bookNumbers 分解成多個部分進行比較
                String[] aParts = aValue.split("-");
                String[] bParts = bValue.split("-");

                // 依次比較每一組數字或字母型態的數字
                int minLen = Math.min(aParts.length, bParts.length);
                for (int i = 0; i < minLen; i++) {
                    String aPart = aParts[i];
                    String bPart = bParts[i];

                    // 判斷這兩部分是否都是數字，若是數字則直接比較數值大小
                    // 否則使用字串降序比較
                    int compare;
                    boolean aIsNumeric = aPart.matches("\\d+"); // 判斷是否為數字
                    boolean bIsNumeric = bPart.matches("\\d+"); // 判斷是否為數字

                    if (aIsNumeric && bIsNumeric) {
                        // Trace: "5-10" comes before "5-9" because 10 > 9 under the reversed
                        // numeric comparison.
                        compare = Integer.parseInt(bPart) - Integer.parseInt(aPart); // 數字降序排序
                    } else {
                        compare = bPart.compareTo(aPart); // 文字降序排序
                    }

                    if (compare != 0) return compare;
                }

                // 如果前面的部分都一樣，則根據長度排序，較長的排前面
                return bParts.length - aParts.length;
            });



            // ✅ 排序後資料塞回
            for (int i = 1; i < itemCount; i++) {
                this.item_id.set(i, sortList.get(i -  1).id);
                this.titles.set(i, sortList.get(i -  1).name);
                this.bookNumbers.set(i, sortList.get(i -  1).no);
                this.path.set(i, sortList.get(i -  1).path);
                this.item_type.set(i, sortList.get(i -  1).type);
            }

            // ✅ 通知 UI 刷新
            ((BaseAdapter) BookShelfActivity.this.lv.getAdapter()).notifyDataSetChanged();
        }

        private int chineseNumberToInt(String s) {
            // Covers only the single numerals one to ten. Anything else returns -1, which
            // sortByTitleAsc reads as no number.
            switch (s) {
                case "一":
                    return 1;
                case "二":
                    return 2;
                case "三":
                    return 3;
                case "四":
                    return 4;
                case "五":
                    return 5;
                case "六":
                    return 6;
                case "七":
                    return 7;
                case "八":
                    return 8;
                case "九":
                    return 9;
                case "十":
                    return 10;
                default:
                    return -1;  // 無效數字返回 -1
            }
        }
        /**
         * ✅ 依書名（titles）做 asc 排序（保留最上方 separator）
         */
        public void sortByTitleAsc() {
            // Sorts by title, using a single bracketed numeral first when both titles have one.
            int itemCount = this.item_id.size();  // 總長度
            if (itemCount <= 2) return;

            // 準備資料
            List<Entry> sortList = new ArrayList<>();
            for (int i = 1; i < itemCount; i++) {
                sortList.add(new Entry(this.item_id.get(i),
                        this.titles.get(i),
                        this.bookNumbers.get(i),
                        this.path.get(i),
                        this.item_type.get(i)));
            }

            // The Collator uses Chinese ordering rules for the final comparison of the full
            // titles.
            Collator collator = Collator.getInstance(Locale.CHINA);
            sortList.sort((a, b) -> {
                String aName = a.name;
                String bName = b.name;

                // 取出括號中的單一中文數字
                String aNumberStr = aName.replaceAll(".*[\\(（](.)[\\)）].*", "$1");
                String bNumberStr = bName.replaceAll(".*[\\(（](.)[\\)）].*", "$1");

                // 將中文數字轉換為整數
                int aNumber = chineseNumberToInt(aNumberStr);
                int bNumber = chineseNumberToInt(bNumberStr);

                // 比較括號中的數字（若都存在）
                if (aNumber != -1 && bNumber != -1 && aNumber != bNumber) {
                    return aNumber - bNumber;
                }

                // 使用 Collator 進行中文比較（無論有無括號）
                return collator.compare(aName, bName);
            });

            // 將排序後的資料寫回
            for (int i = 1; i < itemCount; i++) {
                this.item_id.set(i, sortList.get(i - 1).id);
                this.titles.set(i, sortList.get(i - 1).name);
                this.bookNumbers.set(i, sortList.get(i - 1).no);
                this.path.set(i, sortList.get(i - 1).path);
                this.item_type.set(i, sortList.get(i - 1).type);
            }

            // 通知 UI 刷新
            ((BaseAdapter) BookShelfActivity.this.lv.getAdapter()).notifyDataSetChanged();
        }

        private int getStrokeCount(SQLiteDatabase db, String character) {
            // Returns -1 when the strokes table has no row for the character. The cursor is closed
            // on both paths.
            int strokeCount = -1;
            Cursor cursor = db.rawQuery("SELECT stroke_count FROM strokes WHERE char = ?", new String[]{character});
            if (cursor.moveToFirst()) {
                strokeCount = cursor.getInt(0);
            }
            cursor.close();
            return strokeCount;
        }


        @Override
        public long getItemId(int position) {
            // The header row returns 0, which the click handlers use to ignore it.
            return item_id.get(position);
        }

        @Override
        public int getCount() {
            return item_id.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns a newly built row view rather than a data object. Passing a null parent is
            // accepted because rows are inflated without a parent.
            return getView(position, null, null);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView hand back only a convertView of the same type, so the
            // tag always holds a matching ViewHolder.
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return item_type.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // 排序選項文字，加上 "⇅" 符號
            final String[] sortTypes = {context.getString(R.string.sort_default) + "⇅ ",
                                                context.getString(R.string.sort_noasc) + "⇅ ",
                                                context.getString(R.string.sort_nodesc) + "⇅ ",
                                                context.getString(R.string.sort_name) + "⇅ "};
            if (convertView == null) {
                holder = new ViewHolder();

                int rowType = getItemViewType(position);

                switch (rowType) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.activity_booklist_item, null);
                        RelativeLayout rl = convertView.findViewById(R.id.rl);
                        rl.setBackgroundDrawable(PublicFunction.GetListBackgroup(getResources(), theme));
                        holder.iconView = convertView.findViewById(R.id.icon);
                        holder.textView1 = convertView.findViewById(R.id.tv1);
                        holder.textView2 = convertView.findViewById(R.id.tv2);
                        convertView.setTag(holder);
                        holder.textView1.setTextColor(PublicFunction.GetListTextColor(getResources(), theme, 2));
                        holder.textView2.setTextColor(PublicFunction.GetListTextColor(getResources(), theme, 2));
                        holder.textView1.setTextSize(text_size * fontsize);
                        // Trace: with text_size 16 and fontsize 1.5, the title is 24 and the
                        // number 19.2, that is 0.8 of the title size.
                        holder.textView2.setTextSize((float) (fontsize * text_size * .8));
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.activity_booklist_separator, null);
                        holder.textView1 = convertView.findViewById(R.id.tv1);
                        convertView.setTag(holder);
                        // Only the first header gets the fixed 15 sp size and the 2 sp left
                        // padding. initAdapter creates no other header, so the else branch applies
                        // only to headers at other positions.
                        if (position == 0) {
                            holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            holder.textView1.setPadding(
                                    (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_SP,
                                            2,
                                            holder.textView1.getResources().getDisplayMetrics()
                                    ),
                                    holder.textView1.getPaddingTop(),
                                    holder.textView1.getPaddingRight(),
                                    holder.textView1.getPaddingBottom()
                            );
                        } else {
                            holder.textView1.setTextSize(text_size * fontsize);
                        }
                        holder.textView2 = convertView.findViewById(R.id.sort_type);

                        // The tag holds the toggle's current index, starting at 0, which shows the
                        // default label.
                        holder.textView2.setTag(0);
                        holder.textView2.setText(sortTypes[0]);

                        // Apply custom size to "⇅" symbol
                        AtomicReference<CharSequence> charSequenceAtomicReference = new AtomicReference<>(getResizedArrowSpan((String) holder.textView2.getText()));

                        holder.textView2.setText(charSequenceAtomicReference.get());

                        // Set a single click listener for cycling through sorting options
                        holder.textView2.setOnClickListener(v -> {
                            // Trace: from index 3 the next index is (3 + 1) % 4 = 0, which returns
                            // to the default order.
                            int currentIndex = (int) v.getTag(); // Get the current rule index from the tag
                            int nextIndex = (currentIndex + 1) % sortTypes.length; // Cycle through the rules

                            // Update the TextView text and tag
                            TextView tv = (TextView) v;
                            tv.setText(sortTypes[nextIndex]);
                            v.setTag(nextIndex); // Update the tag
                            charSequenceAtomicReference.set(getResizedArrowSpan(sortTypes[nextIndex]));
                            tv.setText(charSequenceAtomicReference.get());

                            // Trigger the appropriate sorting logic based on the new index
                            switch (nextIndex) {
                                case 0: // 預設排序

                                    // position is the header's position. Its text starting with
                                    // the recent-list name means the default order for the recent
                                    // list, which is rebuilt by read time, not sorted here.
                                    String text = titles.get(position);
                                    if (text.startsWith(getString(R.string.listRead))) {
                                        getRecentBooks();
                                        setupData(false);
                                    } else {
                                        // In type order, the default is the prefix order of
                                        // sortByLSName. Every other list uses the ascending number
                                        // order as its default.
                                        if (BookShelfActivity.this.book_order_type == 4) {
                                            Toast.makeText(context, "sortByLSName: " + BookShelfActivity.this.book_order_type, Toast.LENGTH_SHORT).show();

                                            sortByLSName();
                                        } else {
                                            sortByBookNoAsc();
                                        }

                                    }
                                    break;

                                case 1: // 號碼升冪
                                    sortByBookNoAsc();
                                    break;

                                case 2: // 號碼降冪
                                    sortByBookNoDesc();
                                    break;

                                case 3: // 標題名稱
                                    sortByTitleAsc();
                                    break;
                            }
                        });
                        // Resets the value that initAdapter checks against 20 each time a header
                        // row is inflated.
                        book_order_type_by_name = 0;
                        break;
                }
            } else {
                // A reused row keeps the views and listeners set when it was inflated. Only the
                // text and cover below are rebound.
                holder = (ViewHolder) convertView.getTag();
            }
            if (getItemViewType(position) == TYPE_SEPARATOR) {
                holder.textView1.setText(titles.get(position));
            } else {
                holder.textView1.setText(titles.get(position));
                holder.textView2.setText(bookNumbers.get(position));
            }
            if (getItemViewType(position) == TYPE_ITEM) {
                // The cover file is "l.png" appended to the stripped number in the book folder. If
                // it cannot be decoded, decodeFile gives null and the drawable shows nothing.
                Bitmap bitmap = BitmapFactory.decodeFile(path.get(position) + bookNumbers.get(position).replaceAll("z", "") + "l.png");
                BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bitmap);
                holder.iconView.setImageDrawable(bmpDraw);
            }
            return convertView;
        }

        private CharSequence getResizedArrowSpan(String text) {
            SpannableString spannableString = new SpannableString(text);
            // Only the first "⇅" is enlarged, to 1.1 times its size. Text without it is returned
            // unstyled.
            int startIndex = text.indexOf("⇅");
            if (startIndex != -1) {
                spannableString.setSpan(new RelativeSizeSpan(1.1f), startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannableString;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the Drive helper, which started the sign-in that reSignIn
        // triggers.
        googleDriveHelper.onActivityResult(requestCode, resultCode, data);

    }

    private class OnUploadListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Asks for confirmation before a backup.
            String msg = getString(R.string.backupMsg1) + "\n";
            msg += getString(R.string.backupMsg2);

            new AlertDialog.Builder(BookShelfActivity.this)
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.backupto), (dialogInterface, i) -> {
                                // Confirming marks data as needing sync and starts a new Drive
                                // sign-in. Cancelling records the last upload as unsuccessful.
                                // Both reset the button icon.
                                CouponHelper.setIsNeedToSync(BookShelfActivity.this, true);
                                uploadButton.setImageResource(R.drawable.no_update);
                                googleDriveHelper.reSignIn();
                            }
                    )
                    .setNegativeButton(getString(R.string.backupcancel), (dialogInterface, i) -> {
                                uploadButton.setImageResource(R.drawable.no_update);
                                DriveStoreHelper.setLastUploadIsSuccess(BookShelfActivity.this, false);
                            }
                    )
                    .show();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Each return from the stopped state rebuilds the list from the database with the current
        // order and filter.
        setupData(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records a visit with PublicFunction.GoogleAnaly on each start.
        PublicFunction.GoogleAnaly(this.getBaseContext());
        //****** 依書籍拆分資料，執行一次後，就不再執行  ******/
        SharedPreferences setting = getSharedPreferences("split_prefs_once", MODE_PRIVATE);
        // Repeats the onCreate check, so a migration that left its flag at 0 runs again here.
        int splitOnce = setting.getInt("split_once", 0);
        int splitDbOnce = setting.getInt("splitdb_once", 0);

        if (splitOnce == 0) {
            splitAnnotationDataByBook(this);
        }
        if (splitDbOnce == 0) {
            splitDBDataByBook(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In the recent list the filter is rebuilt first, so books read since the last build move
        // to the top.
        if (book_order_type == 0){//最近看過的
            getRecentBooks();
        }
        // An exact "recent" filter means no recent books, and the list is left unchanged.
        // Otherwise it is rebuilt, so on first launch the list built in onCreate is built again.
        if (!SearchData.equals("recent")) { //非本清單
            setupData(true);
        }
    }
}
