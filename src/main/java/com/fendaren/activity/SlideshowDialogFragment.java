/*
 * Shows a list of images in a swipeable full-screen pager, starting at a given position, with the
 * current image's name as a title. The caller must set the arguments before showing it: "images",
 * a serializable list whose every element is an Image, and "position", the index to open on.
 * onCreateView reads both and builds a pager adapter over the list. It also keeps the title in
 * step with the selected page.
 */
package com.fendaren.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.fendaren.R;
import com.fendaren.helper.RequestQueueService;
import com.fendaren.model.Image;

import java.util.List;

/**
 * Shows the images of a grid full size, one a page, opening on the tapped one, with its name.
 * Ad slots come as empty Image placeholders, so their pages show no image and no name.
 */
public class SlideshowDialogFragment extends DialogFragment {

    private List<Object> images;
    private TextView title;

    public static SlideshowDialogFragment newInstance() {
        return new SlideshowDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when called before the dialog is created, so it sits in
        // onCreate rather than onCreateView.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slideshow, container, false);
        images = (List<Object>) getArguments().getSerializable("images");
        title = view.findViewById(R.id.title);

        ViewPager viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a fresh NetworkImageView that loads the full image link through the
                // shared ImageLoader. The view itself is the page key, which isViewFromObject
                // compares by identity and destroyItem removes from the container.
                NetworkImageView image = (NetworkImageView) inflater.inflate(R.layout.item_slide, container, false);
                image.setImageUrl(((Image) images.get(position)).getImageLink(),
                        RequestQueueService.getImageLoader(getContext()));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                // One page per list element, ad placeholders included.
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        int position = getArguments().getInt("position");
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(position, false);
        // onPageSelected only fires when the page changes, so opening on position 0 would leave
        // the title unset without this direct call.
        showTitle(position);
        return view;
    }

    private void showTitle(int position) {
        // The cast fails if an element is not an Image.
        title.setText(((Image) images.get(position)).getImageName());
    }
}
