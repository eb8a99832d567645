/*
 * Shows the bookmarks saved for one book in a spinner and, when a usable one is chosen, reopens
 * the reader activity on the same document. onCreate opens the bookmark database helper, reads the
 * book's extras and id from the launching intent, and then fills the spinner from the database, so
 * the helper must exist before setBmkSpinner runs. Choosing a bookmark builds a fresh intent from
 * the launching intent's data and extras, starts the reader and finishes this screen. The helper
 * is closed in onDestroy.
 */
package com.artifex.mupdfdemo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import tw.melveren.bmk.YaimmBmk;
import tw.melveren.bmk.YaimmBmkDbHelper;

public class SettingPdfBookActivity extends AppCompatActivity {
	public String PREFS_NAME = "YaimmPrefsFile";
	/**
	 * 書籤資料庫
	 */
	YaimmBmkDbHelper bmkDbHelper = null;
	private String mViewPagerTitle ;
	/* 電子書相關資料 */
	private String mViewPagerDirection;
	private boolean mViewPagerFirst;

	private SettingPdfBookActivity hostActivity;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdfbook_setting);

		// -------------------- 防遮挡导航栏
		View rootView = findViewById(android.R.id.content);
		if (rootView != null) {
			// Pads the content view's bottom by the navigation bar height, keeps the other sides,
			// and returns the insets unconsumed.
			ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
				Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navInsets.bottom);
				return insets;
			});
		}

		// Must come before setBmkSpinner, which queries bmkDbHelper.
		openDatabase();

		hostActivity = this;   // 取活动本身成员，防在inner class中冲突
		findViewById(R.id.button_dbbook_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hostActivity.finish(); // 结束当前Activity
			}
		});
		/* 讀取電子書相關資料 */
        Intent sintent = getIntent();
		mViewPagerDirection = sintent.getStringExtra("EBOOK_DIRECTION");
		mViewPagerFirst = sintent.getBooleanExtra("EBOOK_PDF_NEW", false);
		mViewPagerTitle = sintent.getStringExtra("EBOOK_NAME");
		if (mViewPagerDirection == null) mViewPagerDirection = "0";

		bmkSpinner = findViewById(R.id.spinner_dbbook_setting_bmk);
        Intent intent = getIntent();
        // Without the EBOOK_PID_STRING extra, bookmarks are looked up under the default id set in
        // the field below.
        if (intent != null && intent.getStringExtra("EBOOK_PID_STRING") != null)
            ebood_id_str = intent.getStringExtra("EBOOK_PID_STRING");
        setBmkSpinner();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means this screen never resumes; leaving it in any way closes it.
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDatabase();
	}
	private void openDatabase() {
		bmkDbHelper = new YaimmBmkDbHelper(this);
	}

	private void closeDatabase() {
		if (bmkDbHelper != null) bmkDbHelper.close();
	}
// -- select BMK
	String TAG = "BmkActivity";
	String ebood_id_str = "25100000999";
	Spinner bmkSpinner;
	ArrayList<YaimmBmk> bmkRefList;
	private void setBmkSpinner() {
		bmkRefList = bmkDbHelper.getBmkList(ebood_id_str);
		List<String> bmkList = new ArrayList<String>();
		// Row 0 is a prompt, or with no bookmarks a placeholder while bmkRefList stays empty. The
		// spinner selects it by itself, so onItemSelected never looks it up, and bookmark i sits at
		// row i + 1.
		if (bmkRefList.size() > 0) {
			bmkList.add("請選擇書籤");
			for (YaimmBmk m : bmkRefList) {
				bmkList.add(m.getBmkTextEpub());
			}
		} else {
			// 尚未加入任何書籤
			bmkList.add("本書尚未加入任何書籤喔");
		}
		ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bmkList);
		bmkSpinner.setAdapter(adp);
		bmkSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
									   long id) {
				if (pos > 0) {
					if (bmkRefList.get(pos - 1) != null) {
						bmkRefList.get(pos - 1).debugLog();
						// A bookmark is used only when both CH and PP are positive; for example,
						// CH 3 with PP 0 shows the toast instead and keeps this screen open.
						if (bmkRefList.get(pos - 1).CH > 0 && bmkRefList.get(pos - 1).PP > 0) {
							Intent intent = getIntent();	// 需要再new sIntent 送回

							// Reopen the reader with the same document
							Intent sIntent = new Intent(SettingPdfBookActivity.this, MuPDFActivity.class);
							sIntent.setAction(Intent.ACTION_VIEW);
							// The same data URI makes the reader open the same document, and the
							// extras below are copied from the launching intent, with
							// EBOOK_PDF_NEW forced to false.
							sIntent.setData(intent.getData());
							try {
								sIntent.putExtra("EBOOK_NAME", intent.getStringExtra("EBOOK_NAME"));
								sIntent.putExtra("EBOOK_DIRECTION", intent.getStringExtra("EBOOK_DIRECTION"));
								sIntent.putExtra("EBOOK_PDF_NEW", false);
								sIntent.putExtra("BOOK_PASSWORD", intent.getStringExtra("BOOK_PASSWORD"));
							} catch (NullPointerException e) {

							}
							startActivity(sIntent);
							finish(); // 结束当前Activity
						} else {
							Toast.makeText(hostActivity, "書籤好像有點問題", Toast.LENGTH_SHORT).show();
						}
					}
				} else { Log.d(TAG, "bmk null in list"); }
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.d(TAG, "bmk nss list");
			}
		});
	}
}
