/*
 * Search dialog for the reader: the typed keyword goes to the hosting activity, which must
 * implement MenuPanelFragment.CallBack, and the activity hands the hits back through
 * returnSearchResult for display in a list. Tapping a hit passes the keyword and the hit's
 * position back to the activity and closes the dialog. A separate history dropdown on the input
 * field is fed from the keys array through SearchHistoryAdapter, whose rows are a header, one row
 * per key and a clear-history footer. When created with a word, the dialog fills it in and runs
 * the search at once.
 */
package com.valteza.epub3reader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valteza.epub3reader.R;

import java.util.Arrays;
import java.util.List;

import nl.siegmann.epublib.util.StringUtil;

public class SearchFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * History shown in the dropdown; dropdownSearchHistory copies it into the adapter, and the
     * dropdown click listener indexes it with position - 1 to skip the header.
     */
    String[] keys = new String[]{};
    AutoCompleteTextView et_content;
    private InputMethodManager imm;
    private MyAdapter resultAdapter;
    private ListView lv_result;
    private List<SearchResult> results;
    private SearchHistoryAdapter<String> searchHistoryAdapter;
    /**
     * Argument key for a word to search as soon as the view is created.
     */
    public static final String WORD = "word";
    /**
     * View types for the history header, a history entry and the clear footer, in that order;
     * getViewTypeCount reports all three.
     */
    private final int TYPE_1 = 0,
            TYPE_2 = 1,
            TYPE_3 = 2;

    public static SearchFragment newInstance(String word) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(WORD, word);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called by the activity after a search, and it needs the views from onCreateView and
     * onViewCreated. MyAdapter reads the results field directly, so replacing the field and
     * notifying is enough, and the first call creates and attaches the adapter. A null list is
     * shown as 0 results.
     */
    public void returnSearchResult(String word, List<SearchResult> searchResult) {
        this.results = searchResult;
        mContentView.findViewById(R.id.tv_search_result).setVisibility(View.VISIBLE);
        ((TextView) mContentView.findViewById(R.id.tv_search_result)).setText("共" + (results != null ? results.size() : 0) + "条搜索结果...");
        if (resultAdapter == null) {
            resultAdapter = new MyAdapter();
            lv_result.setAdapter(resultAdapter);
        } else {
            resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.EPUBReader_DialogTheme);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // deleteHistory empties the adapter but not keys, so the count drops to 0 and the dropdown
        // closes; the next dropdownSearchHistory call fills it again from keys.
        searchHistoryAdapter = new SearchHistoryAdapter<String>(getActivity()) {
            @Override
            public void deleteHistory() {

                searchHistoryAdapter.setObjects(null);
                searchHistoryAdapter.notifyDataSetChanged();
                et_content.dismissDropDown();
            }
        };
    }


    private View mContentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_search, container, false);
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View titleBar = view.findViewById(R.id.titlebar);
        titleBar.findViewById(R.id.titlebar_back).setOnClickListener(this);
        titleBar.findViewById(R.id.titlebar_rightbutton).setVisibility(View.GONE);
        ((TextView) titleBar.findViewById(R.id.titlebar_title)).setText(getString(R.string.search));
        et_content = (AutoCompleteTextView) view.findViewById(R.id.et_search_content);
        lv_result = (ListView) view.findViewById(R.id.lv_search_result);

        view.findViewById(R.id.iv_search_button).setOnClickListener(this);
        et_content.setOnClickListener(this);
        // The dropdown spans the full display width.
        et_content.setDropDownWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());

        dropdownSearchHistory();
        et_content.setOnClickListener(this);
        // A threshold of 1 starts filtering after one typed character; the filter always returns
        // the whole history.
        et_content.setThreshold(1);

        et_content.setDropDownVerticalOffset(30);
        et_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the history adapter: 0 is the header, 1..n are keys and n+1 is
                // the footer. With three keys, positions 1 to 3 put keys[0..2] in the field with
                // the cursor at the end, position 4 clears the history, and position 0 does
                // nothing.
                if (position - 1 < keys.length && position > 0) {
                    et_content.setText(keys[position - 1]);
                    et_content.setSelection(keys[position - 1].length());
                }
                if (position - 1 == keys.length) {
                    searchHistoryAdapter.deleteHistory();
                }
            }
        });
        lv_result.setOnItemClickListener(this);

        // A preset word is typed in and the search button is clicked in code, so it goes through
        // the same blank check and callback as a user tap.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String word = bundle.getString(WORD);
            if (!TextUtils.isEmpty(word)) {
                et_content.setText(word);
                view.findViewById(R.id.iv_search_button).performClick();
            }
        }
    }


    private boolean isDropdown = false;

    /**
     * 显示搜索历史
     */
    public void dropdownSearchHistory() {
        // Arms the flag so the next tap on the input field opens the dropdown.
        isDropdown = true;
        // An empty keys array gives the adapter null, which getCount reports as 0 rows, so no
        // header and footer appear on their own.
        if (keys != null && keys.length > 0) {
            searchHistoryAdapter.setObjects(Arrays.asList(keys));
        } else {
            searchHistoryAdapter.setObjects(null);
        }
        et_content.setAdapter(searchHistoryAdapter);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_search_button) {
            // A blank keyword only shows a short toast and returns without calling the activity.
            if (StringUtil.isEmpty(et_content.getText().toString().trim())) {
                Toast.makeText(getActivity(), "搜索关键字不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            ((MenuPanelFragment.CallBack) getActivity()).search(et_content.getText().toString().trim());
        } else if (i == R.id.et_search_content) {
            AutoCompleteTextView view = (AutoCompleteTextView) v;
            // The flag alternates on each tap: a tap while it is set opens the history and clears
            // it, and the next tap only sets it again, so the history opens on every other tap.
            if (view != null && isDropdown) {
                dropdownSearchHistory();
                view.showDropDown();
                isDropdown = false;
            } else {
                isDropdown = true;
            }
        } else if (i == R.id.titlebar_back) {
            dismiss();
        }
    }


    /**
     * The list position is passed as the hit index together with the current trimmed keyword, then
     * the dialog closes.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ((MenuPanelFragment.CallBack) getActivity()).locationSearch(et_content.getText().toString().trim(), i);
        dismiss();
    }


    public class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // results stays null until the first returnSearchResult and counts as empty until
            // then.
            return results == null ? 0 : results.size();
        }

        @Override
        public SearchResult getItem(int i) {
            return results.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            viewHolder holder;
            if (view == null) {
                holder = new viewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.search_list_item, null);
                holder.tv_title = (TextView) view.findViewById(R.id.tv_search_title);
                holder.tv_page = (TextView) view.findViewById(R.id.tv_search_page);
                holder.tv_content = (TextView) view.findViewById(R.id.tv_search_content);
                view.setTag(holder);
            } else {
                holder = (viewHolder) view.getTag();
            }
            SearchResult dataItem = getItem(i);
            holder.tv_title.setText(dataItem.title);
            holder.tv_page.setText(dataItem.page);
            // Content is parsed as HTML, so markup in the hit text is rendered, and the eight
            // non-breaking spaces indent its first line.
            holder.tv_content.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + dataItem.content));
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        class viewHolder {
            TextView tv_title;
            TextView tv_page;
            TextView tv_content;
        }
    }

    /**
     * Plain holder filled by the searching side; page is shown as text, not as a number.
     */
    public static class SearchResult {
        public String title;
        public String page;
        public String content;
    }

    /**
     * 搜索历史列表项中的搜索选项
     *
     * @param <T>
     */
    public abstract class SearchHistoryAdapter<T> extends BaseAdapter implements Filterable {
        /**
         * Null or empty means no rows at all; otherwise two extra rows wrap the entries.
         */
        private List<T> objects;
        private SearchHistoryAdapter<T>.myFilter mFilter;
        private LayoutInflater inflater;

        public SearchHistoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public List<T> getObjects() {
            return objects;
        }

        public void setObjects(List<T> objects) {
            this.objects = objects;
        }

        @Override
        public int getCount() {
            // Example: three keys give 5 rows, with the header at 0, the keys at 1 to 3 and the
            // footer at 4.
            return objects == null || objects.size() == 0 ? 0 : objects.size() + 2;
        }

        @Override
        public T getItem(int position) {
            // Header and footer positions return null; the index shift matches the one in the
            // dropdown click listener.
            return position - 1 < objects.size() && position > 0 ? objects.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private int[] types = {TYPE_1, TYPE_2, TYPE_3};

        @Override
        public int getViewTypeCount() {
            return types.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header, any position past the last key (size + 1) is the footer,
            // and the rest are entries.
            return position == 0 ? TYPE_1 : (objects.size() < position ? TYPE_3 : TYPE_2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_1:
                    convertView = inflater.inflate(R.layout.top_search_history, null);
                    break;
                case TYPE_2:
                    convertView = inflater.inflate(R.layout.search_hsitory_item, null);
                    TextView tv_key = (TextView) convertView.findViewById(R.id.tv_history_content);
                    // The cast relies on T being String, as in the instance created in onCreate.
                    String item = (String) getItem(position);
                    tv_key.setText(item);
                    break;
                case TYPE_3:
                    convertView = inflater.inflate(R.layout.bottom_search_history, null);
                    convertView.findViewById(R.id.tv_clear_search_history);
                    break;
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One filter per adapter, created on first request.
            if (mFilter == null) {
                mFilter = new myFilter();
            }
            return mFilter;
        }

        public abstract void deleteHistory();

        private class myFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint is ignored: every pass reports the full objects list, so the
                // dropdown never narrows to the typed text.
                FilterResults results = new FilterResults();
                results.count = objects == null ? 0 : objects.size();
                results.values = objects;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A non-empty result redraws the rows; an empty one invalidates the adapter so the
                // dropdown can hide.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

    }
}
