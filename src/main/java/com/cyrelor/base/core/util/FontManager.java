/*
 * Loads the app's primary and secondary typefaces once and exposes them as static fields, along
 * with spans that apply the primary normal and bold faces to text. init must run before boldText
 * or normalText, because only the private constructor it calls fills the static typefaces and
 * spans. Each face comes from a font family name in the app properties when one is configured.
 * Otherwise the primary faces come from a bundled asset and the secondary ones from the system
 * default.
 */
package com.cyrelor.base.core.util;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.cyrelor.base.Application;

import timber.log.Timber;

public class FontManager {

    // Public Attributes

    public static Typeface primaryNormalTypeface;
    public static Typeface primaryBoldTypeface;
    public static Typeface secondaryNormalTypeface;
    public static Typeface secondaryBoldTypeface;

    // Private Attributes

    private static FontSpan primaryBoldSpan;
    private static FontSpan primaryNormalSpan;

    // Public Static

    public static synchronized void init(Application application) {
        // The instance is discarded; its constructor is called only to assign the static fields.
        new FontManager(application);
    }

    public static SpannableString boldText(CharSequence text) {
        SpannableString boldStr = new SpannableString(text);
        // The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge outside it.
        boldStr.setSpan(primaryBoldSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return boldStr;
    }

    public static SpannableString normalText(CharSequence text) {
        SpannableString normalStr = new SpannableString(text);
        normalStr.setSpan(primaryNormalSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return normalStr;
    }

    // Private Constructor

    private FontManager(Application application) {
        String primaryNormal = Application.appProperties.getFontPrimaryNormal();
        String primaryBold = Application.appProperties.getFontPrimaryBold();

        String secondaryNormal = Application.appProperties.getFontSecondaryNormal();
        String secondaryBold = Application.appProperties.getFontSecondaryBold();

        AssetManager assets = application.getResources().getAssets();

        // Try to load the custom fonts
        try {
            // Loads run in order inside one try, so a failure leaves that face and every later one
            // unassigned. The failure is logged as a warning rather than thrown.
            primaryNormalTypeface = loadTypeface(assets, "americantypewriter-medium-webfont.ttf", primaryNormal, Typeface.NORMAL);
            primaryNormalSpan = new FontSpan(primaryNormalTypeface);
            primaryBoldTypeface = loadTypeface(assets, "americantypewriter-bold-webfont.ttf", primaryBold, Typeface.BOLD);
            primaryBoldSpan = new FontSpan(primaryBoldTypeface);

            secondaryNormalTypeface = loadTypeface(assets, "default", secondaryNormal, Typeface.NORMAL);
            new FontSpan(secondaryNormalTypeface);
            secondaryBoldTypeface = loadTypeface(assets, "default", secondaryBold, Typeface.BOLD);
            new FontSpan(secondaryBoldTypeface);
        } catch (Exception ex) {
            Timber.w(ex, "failed to load fonts");
        }
    }

    private Typeface loadTypeface(AssetManager assets, String name, String resourceName, int style) {
        // A configured font family name takes precedence over the bundled asset
        if (resourceName != null) {
            return Typeface.create(resourceName, style);
        } else if (name.equalsIgnoreCase("default")) {
            // The asset name "default" means the platform default typeface in the requested style,
            // not a bundled file.
            return Typeface.defaultFromStyle(style);
        } else {
            // The style argument is not used here; the asset file itself fixes the weight.
            return Typeface.createFromAsset(assets, name);
        }
    }

    // Private Class

    private static final class FontSpan extends MetricAffectingSpan {

        // Public Methods

        public FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint p) {
            // Setting the typeface in both the draw and measure passes keeps measured widths in
            // step with the drawn glyphs. Subpixel positioning is added without clearing other
            // paint flags.
            p.setTypeface(typeface);
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(typeface);
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        // Private Attributes

        private final Typeface typeface;
    }
}
