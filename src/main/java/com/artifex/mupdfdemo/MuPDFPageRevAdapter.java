package com.artifex.mupdfdemo;

import android.content.Context;
import android.os.AsyncTask;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Page adapter that lists pages in reverse order: row p shows page totalPageCount - p - 1.
 */
public class MuPDFPageRevAdapter extends BaseAdapter {
	private final Context mContext;
	private final MuPDFCore mCore;
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();

	private int totalPageCount;

	private String bookIdStr;

	public MuPDFPageRevAdapter(Context c, MuPDFCore core) {
		mContext = c;
		mCore = core;
		totalPageCount = mCore.countPages();
	}

	public MuPDFPageRevAdapter(Context c, MuPDFCore core, String id_str) {
		mContext = c;
		mCore = core;
		totalPageCount = mCore.countPages();
		bookIdStr = id_str;
	}

	public int getCount() {
		return mCore.countPages();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int p, View v, ViewGroup parent) {

		// With 10 pages, row 0 shows page 9 and row 9 shows page 0. totalPageCount is fixed at
		// construction, while getCount asks the core each time.
		int position = totalPageCount - p - 1;	// reversed order for RTL
		final MuPDFPageView pageView;
		if (v == null) {
			pageView = new MuPDFPageView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()));
		} else {
			pageView = (MuPDFPageView) v;
		}

		// Sizes are cached by the reversed page number, not by row.
		PointF pageSize = mPageSizes.get(position);
		if (pageSize != null) {
			// We already know the page size. Set it up
			// immediately
			pageView.setPage(position, pageSize);
			showSaveCustomDrawing(pageView, position);    // 個別書籤需要
		} else {
			// Page size as yet unknown. Blank it for now, and
			// start a background task to find the size
			pageView.blank(position);

			AsyncTask<Void, Void, PointF> sizingTask = new AsyncTask<Void, Void, PointF>() {

				@Override
				protected PointF doInBackground(Void... arg0) {
					return mCore.getPageSize(position);
				}

				@Override
				protected void onPostExecute(PointF result) {
					super.onPostExecute(result);
					// We now know the page size
					mPageSizes.put(position, result);
					// Check that this view hasn't been reused for
					// another page since we started
					if (pageView.getPage() == position) {
						pageView.setPage(position, result);
						showSaveCustomDrawing(pageView, position);    // 個別書籤需要
					}
				}
			};

			sizingTask.execute((Void) null);
		}

		return pageView;
	}
	/**
	 * In single-page display, or for page 0, drawings are keyed to the page itself. Otherwise view
	 * fpos covers pages fpos*2-1 and fpos*2, so fpos 3 maps to 6 and 5.
	 */
	private void showSaveCustomDrawing(MuPDFPageView pageView, int fpos) {
		if (mCore.getDisplayPages() == 1 || fpos == 0) { //single
			pageView.setSaveCustomDrawing(bookIdStr, fpos);
		} else {  //膠裝， 動態切頁
			int countSyn = mCore.countPagesSynchronized();
			// For the last view, when the synchronized count is even, only page countSyn - 1 is
			// used. For example, countSyn 8 gives page 7.
			if ((fpos == mCore.countPages() - 1) && (countSyn % 2 == 0)) { //最底頁, 偶數
				pageView.setSaveCustomDrawing(bookIdStr, countSyn - 1);
			} else {
				pageView.setSaveCustomDrawing(bookIdStr, fpos * 2,	fpos * 2 - 1);
			}
		}
	}

}
