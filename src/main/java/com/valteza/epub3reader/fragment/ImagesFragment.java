/*
 * newInstance packs the URL array and start index into arguments; onCreateView builds a ViewPager
 * whose adapter makes one ImageView per URL, loaded through the shared ImageLoader, and removes it
 * when the pager drops the page.
 */
package com.valteza.epub3reader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Full-screen gallery of the page's images, swiped with a ViewPager and opened at a given
 * position.
 */
public class ImagesFragment extends DialogFragment {
    private static final String URLS = "urls";
    private static final String POS = "pos";

    /**
     * urls must be non-null: getCount reads its length.
     */
    public static DialogFragment newInstance(String[] urls, int pos) {
        ImagesFragment fragment = new ImagesFragment();
        Bundle args = new Bundle();
        args.putStringArray(URLS, urls);
        args.putInt(POS, pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fullscreen black theme with no title bar, so the pager fills the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String[] urls = getArguments().getStringArray(URLS);
        ViewPager viewPager = new ViewPager(getActivity());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The load is asynchronous; the view is added at once and filled later.
                ImageLoader.getInstance().displayImage(urls[position], imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Undoes the addView in instantiateItem when the pager discards a page far from
                // the current one.
                container.removeView((View) object);
            }
        });
        // Set after the adapter so the count is known; with three URLs and pos 1 the middle image
        // shows first.
        viewPager.setCurrentItem(getArguments().getInt(POS));
        return viewPager;
    }
}
