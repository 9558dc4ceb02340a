/*
 * Feeds a ViewPager one page per image URL. Each page is an ImageView inflated from image_view,
 * filled by Glide and added to the container, and that same view object is returned as the page
 * key. destroyItem removes the view, and isViewFromObject matches by identity because the key is
 * the view itself.
 */
package com.miletix.shopmodule.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.miletix.shopmodule.GlideApp;
import com.miletix.shopmodule.R;

import java.util.List;

public class ImageSliderAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private List<String> images;

    public ImageSliderAdapter(Context context,List<String> images){
        inflater = LayoutInflater.from(context);
        this.images = images;
    }


    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.image_view,container,false);
        GlideApp.with(imageView.getContext())
                .load(images.get(position))
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Reads the list passed to the constructor directly, so that list must not be null.
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
