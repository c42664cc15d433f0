package com.valteza.epub3reader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valteza.epub3reader.Epub3Book;
import com.valteza.epub3reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the book's table of contents. A tap jumps to the entry's spine resource and closes the
 * dialog tagged R.string.toc. The host activity must implement MenuPanelFragment.CallBack.
 */
public class TocFragment extends Fragment implements AdapterView.OnItemClickListener {
    private List<Epub3Book.TOCReferenceWrap> tocs;

    public TocFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tocs = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getTocReferenceWraps();
        List<CharSequence> titles = new ArrayList<>();
        for (Epub3Book.TOCReferenceWrap toc : tocs) {
            // Titles are HTML built by Epub3Book; a flat TOC can hold a null title.
            titles.add(Html.fromHtml(toc.title == null ? "" : toc.title));
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // jumpToc looks the id up among the spine references.
        ((MenuPanelFragment.CallBack) getActivity()).jumpToc(tocs.get(position).tocReference.getResourceId());
        ((DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(getString(R.string.toc))).dismiss();
    }
}
