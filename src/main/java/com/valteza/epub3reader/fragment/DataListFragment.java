/*
 * Shows a full dialog with a segmented tab bar and a ViewPager that hosts the table of contents,
 * bookmarks, optional highlights and comments. Whether the highlights page exists depends on the
 * menu_open string resource being "true": then there are four pages, otherwise three. The page
 * factory, the page count and the tab titles all test this same flag, so their order and length
 * stay in step. Selecting a tab moves the pager, and swiping the pager moves the selected tab. The
 * back icon closes the dialog.
 */
package com.valteza.epub3reader.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.valteza.epub3reader.Platform;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.Setting;

public class DataListFragment extends DialogFragment implements View.OnClickListener {

    private SegmentTabLayout segmentTabLayout;
    private ViewPager viewPager;

    public DataListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the reader's dialog theme before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.EPUBReader_DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_datalist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PorterShapeImageView porterShapeImageView = (PorterShapeImageView) view.findViewById(R.id.porterShapeImageView);
        // The shape image is filled with a solid color taken from the current background setting.
        porterShapeImageView.setImageDrawable(new ColorDrawable(Setting.getInstance().getBackground()));

        view.findViewById(R.id.iv_menu_back).setOnClickListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.vp);
        // With at most four pages, a limit of 4 keeps every page fragment alive while switching
        // tabs.
        viewPager.setOffscreenPageLimit(4);

        segmentTabLayout = (SegmentTabLayout) view.findViewById(R.id.tl);

        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                // With menu_open "true", index 2 is highlights and comments move to 3. Otherwise
                // comments are at 2.
                if ("true".equals(getString(R.string.menu_open))) {
                    switch (position) {
                        case 0:
                            fragment = new TocFragment();
                            break;
                        case 1:
                            fragment = new BookmarkFragment();
                            break;
                        case 2:
                            fragment = new HighlightFragment();
                            break;
                        case 3:
                            fragment = new CommentListFragment();
                            break;

                        // Any index outside the known pages falls back to the table of contents.
                        default:
                            fragment = new TocFragment();
                    }
                } else {
                    switch (position) {
                        case 0:
                            fragment = new TocFragment();
                            break;
                        case 1:
                            fragment = new BookmarkFragment();
                            break;
                        case 2:
                            fragment = new CommentListFragment();
                            break;
                        default:
                            fragment = new TocFragment();
                    }
                }
                return fragment;
            }

            @Override
            public int getCount() {
                // The count must match the cases in getItem, or the pager would ask for a page
                // that falls back to the table of contents.
                if ("true".equals(getString(R.string.menu_open))) {
                    return 4;
                }
                return 3;
            }
        });

        int platformType = Platform.getPlatformType(getActivity());
        String[] titles = null;
        // The title arrays must match the page order and count produced by getItem.
        if (platformType == Platform.PLATFORM_PAD && segmentTabLayout != null) {
            if ("true".equals(getString(R.string.menu_open))) {
                titles = new String[]{
                        getString(R.string.toc),
                        getString(R.string.bookmarkList),
                        getString(R.string.highlightList),
                        getString(R.string.commentList)};
            } else {
                titles = new String[]{
                        getString(R.string.toc),
                        getString(R.string.bookmarkList),
                        getString(R.string.commentList)};
            }
        } else {
            if ("true".equals(getString(R.string.menu_open))) {
                titles = new String[]{
                        getString(R.string.toc),
                        getString(R.string.bookmarkList),
                        getString(R.string.highlightList),
                        getString(R.string.commentList)};
            } else {
                titles = new String[]{
                        getString(R.string.toc),
                        getString(R.string.bookmarkList),
                        getString(R.string.commentList)};
            }
        }
        segmentTabLayout.setTabData(titles);
        // Selecting a tab shows the pager page at the same index.
        segmentTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);

            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step when the user swipes between pages.
                segmentTabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * Holds a title and selected and unselected icon ids for the CustomTabEntity interface.
     */
    class TabEntity implements CustomTabEntity {
        public String title;
        public int selectedIcon;
        public int unSelectedIcon;

        public TabEntity(String title, int selectedIcon, int unSelectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unSelectedIcon = unSelectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unSelectedIcon;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the back icon is handled; it dismisses the dialog.
        if (viewId == R.id.iv_menu_back) {
            dismiss();
        }
    }
}
