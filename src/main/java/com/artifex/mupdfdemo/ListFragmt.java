/*
 * Shows a list of strings, optionally with a search box above it, and reports a tapped row as its
 * string and its index in the full list. The constructor keeps the given list and fills two
 * parallel lists: the rows currently shown and their original indices. onCreateView builds the
 * views and an adapter over a copy of those rows. Each change to the query reruns filterList,
 * which rebuilds both lists and reloads the adapter; the click handler maps a row back through
 * filteredPositions.
 */
package com.artifex.mupdfdemo;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ListFragmt extends Fragment {
    public interface OnItemClickListener {
        void onItemClicked(String item, int position);
    }

    private List<String> data;
    /**
     * filtered and filteredPositions always have the same length: entry k of filteredPositions is
     * the index in data of filtered row k.
     */
    private List<String> filtered = new ArrayList<>();
    private List<Integer> filteredPositions = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private OnItemClickListener listener;

    /**
     * For the system, which re-creates a fragment after rotation or process death. The list then
     * starts empty; the host builds fresh fragments with their items and listener.
     */
    public ListFragmt() {
        this(new ArrayList<>());
    }

    public ListFragmt(List<String> items) {
        this.data = items;
        // Must follow the assignment, since it copies every item of data into filtered along with
        // its own index.
        resetFilter();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // 版面配置
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // SearchView
        SearchView searchView = new SearchView(getContext());
        searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        searchView.setQueryHint(getString(R.string.searchlist));
        searchView.setIconifiedByDefault(false);

        // -------------------- 空清單、label = 「尚未加入任何書籤」或頁碼清單 不顯示 searchView
        if ( !data.isEmpty() &&
                !data.get(0).contains("尚未加入任何書籤") &&
                        !data.get(0).endsWith("頁") ) {
            // Outside this branch the SearchView is still configured below but never attached, so
            // the list is never filtered.
            layout.addView(searchView);
        }

        // The framework's search icon id is looked up by name at runtime; if nothing matches,
        // magIcon is null and the icon is left as it is.
        int magIconId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magIcon = searchView.findViewById(magIconId);
        if (magIcon != null) {
            magIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0)); // 隱藏放大鏡
            magIcon.setVisibility(View.GONE); // 也可強制隱藏
        }


        // ListView
        ListView listView = new ListView(getContext());
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(listView);

        // Adapter
        adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_1, new ArrayList<>(filtered)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);

                // 將 dp 轉成 px，例如 12dp
                int paddingDp = 12;
                // applyDimension scales dp by display density: 12 dp at density 2.0 gives 24 px,
                // and the cast drops any fraction.
                int paddingPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        paddingDp,
                        getContext().getResources().getDisplayMetrics()
                );

                // 設定垂直 padding，水平保留原值
                textView.setPadding(
                        textView.getPaddingLeft(),
                        paddingPx,
                        textView.getPaddingRight(),
                        paddingPx
                );

                return view;
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // Maps the visible row back to data. For data [Apple, Banana, Cherry] and query
                // "an", row 0 maps to index 1, so the listener receives Banana and 1. Out-of-range
                // rows give -1, and no callback is made.
                int originalIndex = (position >= 0 && position < filteredPositions.size())
                        ? filteredPositions.get(position) : -1;
                if (originalIndex >= 0 && originalIndex < data.size()) {
                    listener.onItemClicked(data.get(originalIndex), originalIndex);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterList(newText);
                return true;
            }
        });

        return layout;
    }

    private void resetFilter() {
        filtered.clear();
        filteredPositions.clear();
        for (int i = 0; i < data.size(); i++) {
            filtered.add(data.get(i));
            filteredPositions.add(i);
        }
    }

    private void filterList(String query) {
        // A null or whitespace-only query shows everything; the trim is used only for this test,
        // so a non-blank query keeps its spaces when it is matched.
        if (query == null || query.trim().isEmpty()) {
            resetFilter();
        } else {
            // Matching is a case-insensitive substring test in the default locale, and null items
            // never match.
            query = query.toLowerCase();
            filtered.clear();
            filteredPositions.clear();
            for (int i = 0; i < data.size(); i++) {
                String item = data.get(i);
                if (item != null && item.toLowerCase().contains(query)) {
                    filtered.add(item);
                    filteredPositions.add(i);
                }
            }
        }
        // Both branches end here because the adapter holds its own copy; clear and addAll replace
        // its rows with the new filtered list.
        adapter.clear();
        adapter.addAll(filtered);
        adapter.notifyDataSetChanged();
    }
}
