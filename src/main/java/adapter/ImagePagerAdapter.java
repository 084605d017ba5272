/*
 * Shows each pothole's stored image full size in a ViewPager, one page for each entry of the list
 * it is given, and Glide does the loading. instantiateItem builds a page and adds it to the
 * container. The page itself is the key that the pager later passes to isViewFromObject and
 * destroyItem.
 */
package adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.lanrino.rb.pothole.guard.R;

import java.io.File;
import java.util.ArrayList;

import model.PotholeRecord;

/**
 * One page per pothole of a trip, showing its saved image. Page i is pothole i.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<PotholeRecord> potholes;

    public ImagePagerAdapter(Context context, ArrayList<PotholeRecord> potholes) {
        this.context = context;
        this.potholes = potholes;
    }

    @Override
    public int getCount() {
        return potholes.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned by instantiateItem is the page view itself, so comparing identity is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page is inflated unattached so that it is added exactly once, by the addView below.
        View page = LayoutInflater.from(context).inflate(R.layout.item_image_page, container, false);
        ImageView imageView = page.findViewById(R.id.iv_pothole_image);
        // The stored image is a content URI from API 29 on, a file path before
        String imagePath = potholes.get(position).getImagePath();
        // A path without the content scheme, such as an absolute file path, is wrapped as a file
        // URI.
        Uri imageUri = imagePath.startsWith("content://") ? Uri.parse(imagePath) : Uri.fromFile(new File(imagePath));
        Glide.with(context).load(imageUri).into(imageView);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
