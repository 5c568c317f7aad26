/*
 * Picasso transformation that blurs a bitmap with RenderScript's intrinsic blur and then dims it
 * with a lighting filter, returning a new bitmap and recycling the source.
 */
package com.cyrelor.base.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurDarkenTransformation implements Transformation {
    private final RenderScript renderScript;

    public BlurDarkenTransformation(Context context) {
        renderScript = RenderScript.create(context);
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        //Create mutable Bitmap
        Bitmap bmpMutable = bitmap.copy(Bitmap.Config.ARGB_8888,true);
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        final int radius = 25;

        //Define Allocations
        Allocation allocationA = Allocation.createFromBitmap(renderScript, bmpMutable, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation allocationB = Allocation.createTyped(renderScript, allocationA.getType());

        //Execute RS intrinsic
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setInput(allocationA);
        theIntrinsic.setRadius(radius);
        theIntrinsic.forEach(allocationB);

        //Transfer the blurred allocation B to the bitmap
        allocationB.copyTo(bmpMutable);
        allocationA.destroy();
        allocationB.destroy();
        theIntrinsic.destroy();

        //Darken
        Paint paint = new Paint();
        // Each color channel is multiplied by 0x44/0xff, then 0x88 is added and the result clamped
        // to 255: a channel of 255 becomes 68 + 136 = 204, and 0 becomes 136.
        paint.setColorFilter(new LightingColorFilter(0xff444444, 0x88888888));
        new Canvas(bmpMutable).drawBitmap(bmpMutable, 0f, 0f, paint);

        //Destroy bitmap
        bitmap.recycle();

        return bmpMutable;
    }


    @Override
    public String key() {
        // The constant key makes Picasso's cache treat every instance as the same transformation.
        return "BlurDarkenTransformation";
    }
}
