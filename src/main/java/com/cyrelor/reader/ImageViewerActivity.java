/*
 * Builds its views in code: a vertical column inside a ScrollView gets one ImageView per map in
 * the ImageMapList passed as an extra. Each view is loaded by Picasso from the URL that
 * ClosestSizeFinder picks for the screen width, and the scroll then keeps the chosen image in
 * view.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrelor.base.core.util.ClosestSizeFinder;
import com.cyrelor.base.net.models.ImageMapList;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * Shows a list of images, each at the size closest to the screen width, one under another,
 * scrolled to the image at the given index.
 */
public class ImageViewerActivity extends AppCompatActivity {
    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_INDEX = "index";

    public static Intent createIntent(Activity activity, ImageMapList images, int index) {
        return new Intent(activity, ImageViewerActivity.class).putExtra(EXTRA_IMAGES, images)
                .putExtra(EXTRA_INDEX, index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);
        setContentView(scroll);
        // Screen width in pixels, the size each image's URL is matched against.
        int width = getResources().getDisplayMetrics().widthPixels;
        ImageMapList images = (ImageMapList) getIntent().getSerializableExtra(EXTRA_IMAGES);
        for (Map<String, String> image : images) {
            ImageView view = new ImageView(this);
            // The view fills the column's width and takes its height from the image's aspect
            // ratio.
            view.setAdjustViewBounds(true);
            column.addView(view);
            String url = ClosestSizeFinder.pickClosestValue(image, 1, width);
            // A map with no usable URL leaves its view empty but still in the column, so the child
            // at index matches the list position index.
            if (url != null) Picasso.get().load(url).into(view);
        }
        // Images above the chosen one grow as they load, so each layout scrolls to it again.
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        column.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                oldBottom) -> scroll.scrollTo(0, column.getChildAt(index).getTop()));
    }
}
