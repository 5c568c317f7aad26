/*
 * Opened by newIntent with a bundle id, the activity adds a BundleFragment for that id, typed as a
 * bundle, to its content view and takes the fragment's price callbacks.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;


import java.util.Map;

/** The bundle screen: hosts BundleFragment for the bundle id in "extra_id". */
public class BundleActivity extends AppCompatActivity implements BundleFragment.PricesListener {

    public static Intent newIntent(Activity activity, String id) {
        return new Intent(activity, BundleActivity.class).putExtra("extra_id", id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    BundleFragment.newInstance(getIntent().getStringExtra("extra_id"), "bundle")).commit();
        }
    }

    /** The header shows the bundle's price itself; the screen has nothing more to show. */
    @Override
    public void onPricesLoaded(Map<String, String> pricesMap) {
    }
}
