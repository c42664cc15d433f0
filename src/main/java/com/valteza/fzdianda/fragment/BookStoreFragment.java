/*
 * Builds the store's home screen: a three-page pager and a segment tab bar kept in step with each
 * other, plus back and search buttons. Tab taps move the pager and pager swipes move the tab
 * highlight, so either one can drive the selection.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;

/**
 * Store home: recommended, categories and ranking as pages under segment tabs, a search entry and
 * a back button that closes the store.
 */
public class BookStoreFragment extends Fragment implements View.OnClickListener {

    private ViewPager viewPager;
    private SegmentTabLayout segmentTabLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookstore, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both buttons go through onClick, which tells them apart by view id.
        view.findViewById(R.id.tv_store_back).setOnClickListener(this);
        view.findViewById(R.id.iv_store_search).setOnClickListener(this);
        viewPager = (ViewPager) view.findViewById(R.id.vp_store);
        segmentTabLayout = (SegmentTabLayout) view.findViewById(R.id.tl_store);
        // All three pages stay alive, so switching tabs does not reload them.
        viewPager.setOffscreenPageLimit(2);
        // The child fragment manager ties the pages to this fragment's lifecycle rather than to
        // the activity's.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 and 1 map to the picks and category pages; any other position, here
                // only 2, maps to the ranking page.
                switch (position) {
                    case 0:
                        return new BookChoiceFragment();
                    case 1:
                        return new BookCategoryFragment();
                    default:
                        return new BookRankFragment();
                }
            }

            @Override
            public int getCount() {
                // Must match the three tab labels set below.
                return 3;
            }
        });
        // Label order follows getItem's positions, because the tab index and the page index are
        // used interchangeably.
        segmentTabLayout.setTabData(new String[]{getString(R.string.store_choice),
                getString(R.string.store_category), getString(R.string.store_rank)});
        segmentTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            // Reselecting the current tab does nothing.
            @Override
            public void onTabReselect(int position) {
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step when the user swipes instead of tapping.
                segmentTabLayout.setCurrentTab(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_store_back:
                // Closes the whole hosting activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.iv_store_search:
                // The search screen has its own search bar, and puts its results into its own
                // search_result frame through the activity's fragment manager.
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                // The container builds the fragment named by this class name; its title bar is
                // hidden because the search screen brings its own bar.
                intent.putExtra("className", BookSearchFragment.class.getName());
                intent.putExtra("showTitleBar", false);
                startActivity(intent);
                break;
        }
    }
}
