package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.melveren.bmk.YaimmBmk;
import tw.melveren.bmk.YaimmBmkDbHelper;

/**
 * This screen shows the book's bookmarks and notes in two tabs. Choosing one saves the 0-based
 * target page, returns it as the "page" result and finishes.
 */
public class BMKpdfActivity extends AppCompatActivity {

    public String PREFS_NAME = "YaimmPrefsFile";

    ArrayList<YaimmBmk> bmkRefList;
    Spinner bmkSpinner;
    YaimmBmkDbHelper bmkDbHelper = null;
    String TAG = "BmkActivity";
    String ebood_id_str = "25100000999";
    String mFileName = ebood_id_str + ".pdf";
    DriveStoreHelper dshelper = null;
    private String mViewPagerDirection = "0";
    private int mViewPagerMaxPage = 150;
    private BMKpdfActivity hostActivity;

    //儲存共能
    private int mOrientation;
    private MuPDFCore core;


    private ArrayList<ArrayList<String>> mOutline;


    /**
     * This is a process-wide holder, and totalPages stays 0 until set. Only getInstance is
     * synchronized, so the setter and getter are not.
     */
    public static class PdfDataHolder {
        private static PdfDataHolder instance;
        private int totalPages = 0;

        private PdfDataHolder() {}

        public static synchronized PdfDataHolder getInstance() {
            if (instance == null) {
                instance = new PdfDataHolder();
            }
            return instance;
        }

        public void setTotalPages(int pages) {
            this.totalPages = pages;
        }

        public int getTotalPages() {
            return totalPages;
        }
    }

    @SuppressLint("SuspiciousIndentation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // On Android 15 and later the status bar is transparent over the edge-to-edge layout.
        // Earlier versions get a solid colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        } else {
            window.setStatusBarColor(android.graphics.Color.parseColor("#996633"));
        }

        // Content now draws under the status and navigation bars. The two inset listeners below
        // add that space back as padding.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bmktoolbaractivity);


        // 取得指定 ID 的 Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 隱藏標題文字
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed(); // 根據需求自訂返回動作
            }
        });

        // 使用 ViewCompat 方法監聽狀態列 insets
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            // 取得狀態列的 High (px)
            int statusBarHeight =
                    insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            // 定義 Toolbar 原始高度（dp 轉換為 px）
            int actionBarHeight =
                    (int) (48 * getResources().getDisplayMetrics().density);
            // 計算新的 Toolbar 高度 = 原始高度 + statusBarHeight
            int newToolbarHeight = actionBarHeight + statusBarHeight;
            // 更新 Toolbar 的高度
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // The height is 48dp plus the status bar inset. For example, density 2.0 with a 48px
            // status bar gives 96 + 48 = 144px. Top padding equal to the inset keeps the toolbar's
            // contents below the status bar while its background extends behind it.
            lp.height = newToolbarHeight;
            // 設定 Toolbar 頂部 padding，這樣背景色及內部內容會延伸到狀態列區域
            v.setPadding(v.getPaddingLeft(), statusBarHeight, v.getPaddingRight(), v.getPaddingBottom());
            v.requestLayout();
            // The insets are returned unconsumed so they still reach other views.
            return insets;
        });


        // 使用 ViewCompat 監聽 content 的 WindowInsets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            // 只取出底部 inset
            Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // 在這裡更新 layout 的 padding，增加底部的高度
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBarInsets.bottom);
            // Only the navigation bar inset is applied, as bottom padding. The top is covered by
            // the toolbar's own padding.
            return insets;
        });


        openDatabase();
        hostActivity = this;

        // Initialize variable for "save to" shared preference
        mOrientation =
                getResources().getConfiguration().orientation;

        // get filename of pdf file from the intent
        Intent pdf_intent = this.getIntent();
        // EBOOK_FILENAME sets the file name, and the id is that name without ".pdf".
        // EBOOK_PID_STRING is read later, so when present it overrides this id.
        if (pdf_intent != null) {
            if (pdf_intent.getStringExtra("EBOOK_FILENAME") != null) {
                mFileName = pdf_intent.getStringExtra("EBOOK_FILENAME");
                ebood_id_str = mFileName.replace(".pdf", "");
            }

            // This is null when the extra is absent. It is only passed on to MuPDFActivity in
            // gogoPDF.
            mOutline = (ArrayList<ArrayList<String>>) pdf_intent.getSerializableExtra("EBOOK_OUTLINE");
        }

        Intent intent = this.getIntent();
        if (intent != null) {

            // ebook id for query
            if (intent.getStringExtra("EBOOK_PID_STRING") != null) {
                ebood_id_str = intent.getStringExtra("EBOOK_PID_STRING");
            }

            // ebook view direction
            if (intent.getStringExtra("EBOOK_DIRECTION") != null) {
                mViewPagerDirection = intent.getStringExtra("EBOOK_DIRECTION");
            }

            // ebook max pages
            mViewPagerMaxPage =
                    intent.getIntExtra("EBOOK_PDF_MAX_PAGE", 150);

        }

        PdfDataHolder.getInstance().getTotalPages();

        //创建标签布局和内容布局
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.viewPager);

        //创建内容由片段页（Fragment）组成的集合，这些片段页将显示在ViewPager控件中
        String noteList;
        String[] nonote = new String[]{getString(R.string.nonote)};
        List<String> nonoteList = Arrays.asList(nonote);

        List<String> listBmk = new ArrayList<String>();

        //於此讀入書籤
        String bookMarkers = DriveStoreHelper.getBookMarkers(this, this.ebood_id_str, mViewPagerMaxPage, mViewPagerDirection);
        // Bookmarks arrive as one ";"-separated string. A trailing ";" leaves empty entries, and
        // these must go before sorting.
        List<String> bookMarkList = new ArrayList<>(Arrays.asList(bookMarkers.split(";")));
        bookMarkList.removeIf(item -> item.isEmpty()); // Remove empty items

        // Sort in descending order
        bookMarkList.sort((a, b) -> {
            // The sort key is every digit in the entry joined together, so "第12頁" gives 12. Each
            // entry must hold at least one digit, because parseInt throws on the empty string that
            // is left otherwise.
            int numA = Integer.parseInt(a.replaceAll("\\D+", ""));
            int numB = Integer.parseInt(b.replaceAll("\\D+", ""));
            return Integer.compare(numB, numA); // Descending order
        });
        // When there are no bookmarks, a single placeholder row is shown instead.
        if (bookMarkList.size() > 0) {
            listBmk.addAll(bookMarkList);
        } else {
            listBmk.add(getString(R.string.nobmk));
        }

        //於此讀入筆記
        noteList = DriveStoreHelper.getNotes(this, this.ebood_id_str, mViewPagerMaxPage, mViewPagerDirection);
        // This split keeps empty entries for now. getPageNumber sends notes without "（p.<digits>）"
        // to the end.
        List<String> note = new ArrayList<>(Arrays.asList(noteList.split(";")));
        // Sort in ascending order
        note.sort(Comparator.comparingInt(a -> getPageNumber(a)));


        // Empty notes are removed here. The sort below replaces the
        // order set by getPageNumber. Collections.sort is stable, so notes with equal "第…頁"
        // numbers keep their earlier "p." order.
        note.removeIf(item -> item.isEmpty()); // Remove empty items
        // Sort in ascending order by the number between "第" and "頁"
        Collections.sort(note, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return Integer.compare(extractPageNumber(s1), extractPageNumber(s2));
            }

            private int extractPageNumber(String text) {
                try {
                    // If "第" is absent, indexOf returns -1, so start becomes 0 and the number is
                    // read from the start of the text. Text between the markers that is not a
                    // number falls through to MAX_VALUE.
                    int start = text.indexOf("第") + 1;
                    int end = text.indexOf("頁");
                    if (start >= 0 && end > start) {
                        return Integer.parseInt(text.substring(start, end));
                    }
                } catch (Exception e) {
                    // Ignore
                }
                return Integer.MAX_VALUE; // Put items without a page number at the end
            }
        });

        // An empty notes string shows the nonote placeholder instead of the list.
        ListFragmt noteFragmt = new ListFragmt(!Objects.equals(noteList, "") ? note : nonoteList);


        ListFragmt bmkFragmt = new ListFragmt(listBmk);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listBmk);
        // item is the first bookmark row, or the placeholder, captured once. The click handler
        // tests this value rather than the clicked row.
        String item = adapter.getItem(0);


        //setOnItemClickListener 是 Activity 主動告訴 Fragment 要執行什麼動作。
        bmkFragmt.setOnItemClickListener(new ListFragmt.OnItemClickListener() {
            @Override
            public void onItemClicked(String clickedItem, int position) {
                if (!item.contains("本書尚未加入")) {
                    if (listBmk.get(position) != null) {
                        String bookmark = listBmk.get(position);
                        Log.d("BMK_CLICK", "選到書籤: " + bookmark);

                        // The page is built from all digits in the bookmark and then lowered by
                        // one. For example, "第12頁" gives 12 and then index 11. A bookmark with no
                        // digits ends up in the NumberFormatException catch, so the click does
                        // nothing.
                        String numericPart = bookmark.replaceAll("\\D+", ""); // 移除非數字部分
                        try {
                            int targetPageNumber = Integer.parseInt(numericPart);
                            targetPageNumber--; // PDF page index is usually 0-based internally

                            // Only a digit string of "0" reaches this check below zero.
                            if (targetPageNumber >= 0) { // 檢查頁碼是否在有效範圍內

                                //捲到指定頁數
                                SharedPreferences settings = getSharedPreferences("SoPrefs", MODE_PRIVATE);
                                SharedPreferences.Editor prefEditor = settings.edit();
                                prefEditor.putInt("page" + mFileName, targetPageNumber);
                                prefEditor.putInt("orientation", mOrientation);
                                Log.d("SAVEPAGES", "savePages " + targetPageNumber);

                                prefEditor.commit();
                                Log.d("commit", "commit page" + mFileName + " in bmk");

                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("page", targetPageNumber);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            } else {
                                Toast.makeText(hostActivity, "本頁暫無法橫向跳轉", Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {
                            // Bookmark without a page number: ignore the click
                        }
                    }
                } else {
                    Log.d(TAG, "bmk null in list");
                }
            }
        });

        noteFragmt.setOnItemClickListener(new ListFragmt.OnItemClickListener() {
            @Override
            public void onItemClicked(String item, int position) {
                // Clicks on the placeholder row, or on a note without its "（p.…）" page, are ignored.
                int targetpage = getPageNumber(item);
                if (!item.equals(getString(R.string.nonote)) && targetpage != Integer.MAX_VALUE) {
                    //implement for jumping to the corresponded page with number in note format
                    System.out.println(targetpage);


                    //捲到指定頁數
                    SharedPreferences settings = getSharedPreferences("SoPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = settings.edit();
                    // This is the same 1-based to 0-based step as for bookmarks, so "p.12" stores
                    // 11.
                    int targetPageIndex = targetpage - 1; // Assuming metadata page is 1-based

                    prefEditor.putInt("page" + mFileName, targetPageIndex);
                    prefEditor.putInt("orientation", mOrientation);
                    prefEditor.commit();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("page", targetPageIndex);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }

        });

        // The order is bookmarks tab first, notes tab second, and it must match the title order.
        List<Fragment> fragments = Arrays.asList(bmkFragmt, noteFragmt);

        List<String> title = Arrays.asList(
                " " + getString(R.string.bmk) + " ",
                " " + getString(R.string.note) + " ");

        // Lists the system restored after rotation or process death hold no items and no listener,
        // so they are removed and the adapter adds the two built above.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        }
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments, title);
        viewPager.setAdapter(pagerAdapter);


        //将布局和内容关联起来
        tabLayout.setupWithViewPager(viewPager);

    }


    // Helper function to extract page number
    private static int getPageNumber(String text) {
        // The page is the "（p.<digits>）" that getNotes appends, so a "p.5" in the note's own text
        // is not taken. Null text and text without it return MAX_VALUE so they sort last.
        if (text == null) return Integer.MAX_VALUE; // Move null items to end

        Pattern pattern = Pattern.compile("（p\\.(\\d+)）$");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return Integer.MAX_VALUE; // Move items without a page number to end
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the helper opened in onCreate.
        closeDatabase();
    }


    private void openDatabase() {
        bmkDbHelper = new YaimmBmkDbHelper(this);
    }

    private void closeDatabase() {
        if (bmkDbHelper != null)
            bmkDbHelper.close();
    }

    /**
     * Opens MuPDFActivity on the same data Uri with the name, direction, outline and password
     * extras and EBOOK_PDF_NEW false, then finishes this screen.
     */
    void gogoPDF() {
        Intent pdf_intent = this.getIntent();
        Intent intent = new Intent(this, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = pdf_intent.getData();
        intent.setData(uri);

        try {
            intent.putExtra("EBOOK_NAME", pdf_intent.getStringExtra("EBOOK_NAME"));
            intent.putExtra("EBOOK_DIRECTION", pdf_intent.getStringExtra("EBOOK_DIRECTION"));
            intent.putExtra("EBOOK_PDF_NEW", false);

            intent.putExtra("EBOOK_OUTLINE", mOutline);

            intent.putExtra("BOOK_PASSWORD", pdf_intent.getStringExtra("BOOK_PASSWORD"));

        } catch (NullPointerException npe) {

        }
        startActivity(intent);
        finish();
    }


    /**
     * The toolbar home item finishes the activity, the same as going back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back button click, you can handle any additional logic here before calling finish()
                finish(); // Calling finish() will perform the back action
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



}
