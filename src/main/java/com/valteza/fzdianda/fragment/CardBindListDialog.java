/*
 * Shows an untitled list dialog of the CardBindQueryResult.Bean names given through setData. When
 * an entry is tapped the dialog closes. If setTextWhich gave a target of zero or more and the
 * parent fragment is a CardBindingFragment, that target, the bean's id and its name go to the
 * parent's setTextContent.
 */
package com.valteza.fzdianda.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.bean.user.CardBindQueryResult;

import java.util.List;

public class CardBindListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private PullToRefreshListView pullToRefreshListView;
    private ListAdapter listAdapter;
    private int textWhich = -1;//回填目标，小于0时不回填
    /**
     * Should be set before the list is tapped: the adapter's count treats null as empty, but
     * getItem and the click handler read it directly.
     */
    public List<CardBindQueryResult.Bean> data;

    public void setTextWhich(int type) {
        this.textWhich = type;
    }

    public void setData(List<CardBindQueryResult.Bean> data) {
        this.data = data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_card_dialog, null);
        pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.listView);
        listAdapter = new ListAdapter();
        // Pull gestures are switched off, so the pull-to-refresh view works only as a plain list.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshListView.setOnItemClickListener(this);
        pullToRefreshListView.setAdapter(listAdapter);
        return contentView;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is closed on every tap, whether or not a target is set.
        this.dismiss();
        if (textWhich >= 0) {
            // List positions include header views. Subtracting them gives the index into data,
            // clamped at 0. Example: one header and position 3 give index 2.
            int counts = pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
            int i = position - counts < 0 ? 0 : position - counts;
            CardBindQueryResult.Bean item = data.get(i);
           // Nothing is filled in unless the parent fragment is a CardBindingFragment.
           Fragment fragment = getParentFragment();
          if(fragment != null && fragment instanceof CardBindingFragment) {
              ((CardBindingFragment) fragment).setTextContent(textWhich, item.id, item.name);
          }

        }
    }

    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public CardBindQueryResult.Bean getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids come from the bean's id field, not from the position.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row is inflated once and then reused through the ViewHolder kept in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item, null);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CardBindQueryResult.Bean item = getItem(position);
            holder.tv_name.setText(item.name);
            return convertView;
        }

        class ViewHolder {
            TextView tv_name;
        }
    }
}
