/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. It can derive the height from the
 * width, the width from the height, or fit both, after optionally capping the available space to a
 * fraction of a chosen ancestor's size. The constructor reads the styled attributes once into
 * final fields. onMeasure then walks up the parent chain to apply the cap, builds EXACTLY specs
 * from the padded-out content size and passes them to ImageView's onMeasure. With no drawable, a
 * non-positive intrinsic dimension or neither flag set, the incoming specs are passed through
 * unchanged.
 */
package com.welrano.bandams;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size itself from its width, its height, both, or
 * neither (default ImageView sizing). It can also limit its size to a
 * fraction of the size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView {
   
   /**
    * Set from bit value 1 of the flags attribute; when widthFromHeight is also set, the image is
    * fitted inside both dimensions instead.
    */
   private final boolean heightFromWidth;
   private final boolean widthFromHeight;
   /**
    * -1 when the attribute is absent, which disables the ancestor limit.
    */
   private final int ancestorId;
   /**
    * With both ratios at 1.0 the ancestor search is skipped even if ancestorId is set.
    */
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }
   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      
      // Attributes are read by index: 0 flags, 1 height ratio, 2 ancestor id, 3 width ratio; the
      // TypedArray is recycled once all are copied out.
      TypedArray a = context.obtainStyledAttributes(attrs,
       R.styleable.AspectRatioImageView, defStyle, 0);
      // Bit 1: height from width, bit 2: width from height.
      int calcFlags = a.getInt(0, 0);
      // Example: flags 3 sets both fields, flags 2 sets only widthFromHeight.
      heightFromWidth = (calcFlags & 1) == 1;
      widthFromHeight = (calcFlags & 2) == 2;
      ancestorId = a.getResourceId(2, -1);
      widthRatio = a.getFloat(3, 1.0f);
      heightRatio = a.getFloat(1, 1.0f);
      a.recycle();
   }
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
      int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
      final int horizontalPadding = getPaddingLeft() + getPaddingRight();
      final int verticalPadding = getPaddingTop() + getPaddingBottom();
      // Content sizes exclude padding; padding is added back when the EXACTLY specs are built
      // below.
      double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
      double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
      // Limit the available size to a fraction of the fitting ancestor's size.
      ViewParent wp;
      if (ancestorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
         View parent = null;
         wp = getParent();
         // Stops at the first ancestor whose id matches, or at a parent that is not a View, such
         // as the view root.
         while (wp != null) {
            if (wp instanceof View) {
               parent = (View) wp;
            } else {
               break;
            }
            if (parent.getId() == ancestorId) {
               ViewGroup.LayoutParams lp = parent.getLayoutParams();
               if (lp != null) {
                  // A positive layout width is used as-is; otherwise, as with MATCH_PARENT or
                  // WRAP_CONTENT, the ancestor's last measured width is used. Example: width 400,
                  // ratio 0.5, padding 20 gives 180.
                  double maxW = (lp.width > 0 ? lp.width : 
                   parent.getMeasuredWidth()) * widthRatio - horizontalPadding;
                  double maxH = (lp.height > 0 ? 
                    (lp.height * heightRatio - verticalPadding) : 
                    (parent.getMeasuredHeight() * heightRatio - verticalPadding));
                  // A non-positive limit is ignored, and the limit can only shrink the available
                  // size, never enlarge it.
                  if (maxW > 0 && width > maxW) {
                     width = maxW;
                  }
                  if (maxH > 0 && height > maxH) {
                     height = maxH;
                  }
               }
               break;
            }
            wp = parent.getParent();
         }
      }
      Drawable image = getDrawable();
      if (image != null) {
         // Example: image 200x100 with 300x300 available gives scale min(1.5, 3) = 1.5, so the
         // size is 300x150 plus padding; the +0.5 rounds to the nearest pixel.
         if (heightFromWidth && widthFromHeight) {
           double imgWidth = image.getIntrinsicWidth();
           double imgHeight = image.getIntrinsicHeight();
           // Drawables without a positive intrinsic size fall back to the default measurement.
           if (imgWidth > 0 && imgHeight > 0) {
             double scale = Math.min(Math.abs(width / imgWidth), Math.abs(height / imgHeight));
             super.onMeasure(
               MeasureSpec.makeMeasureSpec(
                 (int) (scale * imgWidth + 0.5) + horizontalPadding, 
                 MeasureSpec.EXACTLY), 
               MeasureSpec.makeMeasureSpec(
                 (int) (scale * imgHeight + 0.5) + verticalPadding, 
                 MeasureSpec.EXACTLY));
           } else {
             super.onMeasure(widthMeasureSpec, heightMeasureSpec);
           }
         } else if (heightFromWidth) {
           double imgWidth = image.getIntrinsicWidth();
           if (imgWidth > 0) {
              // The width spec is passed on unchanged while the height uses the possibly capped
              // width. Example: width 300 with image 200x100 gives 300*100/200 + 0.5 = 150.5,
              // truncated to 150, plus vertical padding.
              super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) 
                ((double) width * (double) image.getIntrinsicHeight()/imgWidth + 
                 0.5) + verticalPadding, MeasureSpec.EXACTLY));
           } else {
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
           }
         } else if (widthFromHeight) {
           double imgHeight = image.getIntrinsicHeight();
           if (imgHeight > 0) {
              double imgWidth = image.getIntrinsicWidth();
              // Example: height 150 with image 200x100 gives a width of 150*200/100 = 300 plus
              // horizontal padding.
              super.onMeasure(MeasureSpec.makeMeasureSpec((int)
                ((double) height * imgWidth/imgHeight + 0.5) + horizontalPadding,
                MeasureSpec.EXACTLY), heightMeasureSpec);
           } else {
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
           }
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
