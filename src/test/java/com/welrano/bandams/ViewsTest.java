/*
 * Checks AspectRatioImageView's sizing in each calcMode by measuring it around a blank drawable of
 * a chosen intrinsic size, and checks that Glide's first use applies the app's decode format.
 * measure builds the view from an attribute set, so calcMode reaches the constructor as it would
 * from a layout.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    AspectRatioImageView measure(String calcMode, int imageWidth, int imageHeight, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.calcMode, calcMode).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(imageWidth);
        image.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromWidthHeightOrBoth() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int upTo1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // Mode 1 keeps the exact width and derives the height from the image ratio: 300 × 400 /
        // 600 = 200. Mode 2 derives the width from the exact height: 200 × 600 / 400 = 300.
        assertEquals(200, measure("1", 600, 400, exactly300, upTo1000).getMeasuredHeight());
        AspectRatioImageView fromHeight = measure("2", 600, 400, upTo1000, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(300, fromHeight.getMeasuredWidth());
        // Mode 3 fits a 2:1 image into a 400 by 300 box. Using the full height would need a width
        // of 600, so the width limits it, giving 400 by 200.
        AspectRatioImageView fit = measure("3", 200, 100, MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), exactly300);
        assertEquals(400, fit.getMeasuredWidth());
        assertEquals(200, fit.getMeasuredHeight());
    }

    @Test
    public void glideAppliesGlideConfigurationOnFirstUse() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format is reached by reflection with access forced, so this check depends on
        // Glide keeping a method of this name.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
