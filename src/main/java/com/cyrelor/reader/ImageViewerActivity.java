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

/** Shows a list of images, each at the size closest to the screen width, one under another. */
public class ImageViewerActivity extends AppCompatActivity {
    private static final String EXTRA_IMAGES = "images";

    public static Intent createIntent(Activity activity, ImageMapList images) {
        return new Intent(activity, ImageViewerActivity.class).putExtra(EXTRA_IMAGES, images);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);
        setContentView(scroll);
        int width = getResources().getDisplayMetrics().widthPixels;
        ImageMapList images = (ImageMapList) getIntent().getSerializableExtra(EXTRA_IMAGES);
        for (Map<String, String> image : images) {
            ImageView view = new ImageView(this);
            view.setAdjustViewBounds(true);
            column.addView(view);
            String url = ClosestSizeFinder.pickClosestValue(image, 1, width);
            if (url != null) Picasso.get().load(url).into(view);
        }
    }
}
