/*
 * Runs a full-screen search dialog. An AutoCompleteTextView offers a dropdown of past keywords
 * taken from keys, and the search button puts a BookSearchResultFragment for the trimmed text into
 * the search_result container. The history adapter lays out its rows as a header at position 0,
 * one row per keyword, and a clear-history footer last. The item click handler maps positions back
 * to keys with the same offset of one. The result fragment reports its count back through
 * setSearchResultSize.
 */
package com.valteza.fzdianda.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;

import java.util.Arrays;
import java.util.List;

public class BookSearchFragment extends DialogFragment implements View.OnClickListener,
        BookSearchResultFragment.SearchResultSize {

    private AutoCompleteTextView et_content;
    private SearchHistoryAdapter<String> searchHistoryAdapter;
    /**
     * Source of the history rows. The item click handler indexes this array directly, so it has to
     * match what dropdownSearchHistory last gave the adapter.
     */
    String[] keys = new String[]{};
    /**
     * True when the next tap on the text field should open the history dropdown. It is cleared
     * once the dropdown opens, so taps alternate between opening it and not.
     */
    private boolean isDropdown;
    private View mContentView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        // The anonymous subclass supplies deleteHistory, which empties the adapter, refreshes it
        // and closes the dropdown. keys itself is left as it is, so the next dropdownSearchHistory
        // call binds the same entries again.
        searchHistoryAdapter = new SearchHistoryAdapter<String>(getActivity()) {

            @Override
            public void deleteHistory() {
                searchHistoryAdapter.setObjects(null);//点击删除历史记录
                searchHistoryAdapter.notifyDataSetChanged();//刷新数据
                et_content.dismissDropDown();
            }


        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_booksearch, container, false);
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        et_content = (AutoCompleteTextView) view.findViewById(R.id.et_search_content);
        view.findViewById(R.id.iv_search_button).setOnClickListener(this);
        et_content.setOnClickListener(this);

        et_content.setDropDownWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
        dropdownSearchHistory();

        et_content.setOnClickListener(this);
        et_content.setThreshold(1);//调整列表弹出的时机
        et_content.setDropDownVerticalOffset(30);

        et_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example with three keys: positions 1 to 3 map to keys[0] to keys[2], and
                // position 0, the header, is ignored.
                if (position - 1 < keys.length && position > 0) {//position - 1去掉头
                    et_content.setText(keys[position - 1]);
                    et_content.setSelection(keys[position - 1].length());//光标移动到文字末尾
                }
                // With three keys the footer sits at position 4, one past the last keyword.
                if (position - 1 == keys.length) {//最后一项为清除历史记录
                    searchHistoryAdapter.deleteHistory();//点击删除历史记录
                }
            }
        });


    }

    //下拉的搜索记录框
    public void dropdownSearchHistory() {
        isDropdown = true;
        // An empty or null array gives the adapter null, so getCount returns 0 and neither header
        // nor footer is drawn.
        if (keys != null && keys.length > 0) {
            searchHistoryAdapter.setObjects(Arrays.asList(keys));
        } else {
            searchHistoryAdapter.setObjects(null);
        }
        et_content.setAdapter(searchHistoryAdapter);
    }

    @Override
    public void setSearchResultSize(int size) {
        mContentView.findViewById(R.id.tv_search_result).setVisibility(View.VISIBLE);
        ((TextView) mContentView.findViewById(R.id.tv_search_result)).setText(
                "共" + size + "条搜索结果...");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search_button:
                // Input of only whitespace counts as empty, and the same trimmed text is what the
                // result fragment receives.
                if (StringUtils.isEmpty(et_content.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "搜索关键字不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.search_result, BookSearchResultFragment.newInstance(et_content.getText().toString().trim()))
                        .commit();
                break;

            case R.id.et_search_content:
                AutoCompleteTextView view = (AutoCompleteTextView) v;
                // After the list is shown isDropdown is false, so the following tap only sets it
                // back to true without opening the list.
                if (view != null && isDropdown) {
                    dropdownSearchHistory();
                    view.showDropDown();
                    isDropdown = false;
                } else {
                    isDropdown = true;
                }
                break;

            case R.id.titlebar_back:
                dismiss();
                break;
        }
    }


    public abstract class SearchHistoryAdapter<T> extends BaseAdapter implements Filterable {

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

        public abstract void deleteHistory();

        @Override
        public int getCount() {
            if (objects != null && objects.size() != 0) {
                // Example: three keywords give a count of 5, which is one header, three entries
                // and one footer.
                return objects.size() + 2;//头部和底部各占一项，所以长度要+2
            } else {
                return 0;
            }
        }

        @Override
        public T getItem(int position) {
            return position - 1 < objects.size() && position > 0 ? objects.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return types.length;
        }

        @Override
        public int getItemViewType(int position) {
            // With three objects, position 0 is the header, 1 to 3 are entries, and 4 is the
            // footer because 3 is less than 4.
            return position == 0 ? TYPE_1 : objects.size() < position ? TYPE_3 : TYPE_2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row and ignores convertView.
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_1:
                    convertView = inflater.inflate(R.layout.top_search_history, null);
                    break;

                case TYPE_2:
                    convertView = inflater.inflate(R.layout.search_hsitory_item, null);
                    TextView tv_key = (TextView) convertView.findViewById(R.id.tv_history_content);
                    T item = getItem(position);
                    tv_key.setText((String) item);
                    break;
                case TYPE_3:
                    convertView = inflater.inflate(R.layout.bottom_search_history, null);
                    TextView tv_clearHistory = (TextView) convertView.findViewById(R.id.tv_clear_search_history);
                    break;
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new myFilter();
            }
            return mFilter;
        }

        private class myFilter extends Filter {

            /**
             * The constraint is not used: all history entries are returned whatever the user
             * types, so the dropdown shows the full history.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.count = objects.size();
                results.values = objects;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }

    }

    /**
     * View types for header, entry and footer; getViewTypeCount reports how many there are through
     * types.
     */
    private final int TYPE_1 = 0;
    private final int TYPE_2 = 1;
    private final int TYPE_3 = 2;
    /**
     * 存储listview对应的类型常量
     */
    private int[] types = new int[]{TYPE_1, TYPE_2, TYPE_3};


}
