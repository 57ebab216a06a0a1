/*
 * Builds a text view whose four compound drawables come from custom XML attributes and are resized
 * to a configured size. Every constructor passes its attributes to loadDrawables. It reads the
 * styleable, inflates the drawables by a path chosen by API level and gives them their intrinsic
 * bounds. It then rescales each drawable with scaleDrawable and sets them on the view again.
 */
package com.lannorel.lannorel_902x_android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lannorel.lannorel_902x_android.R;

/**
 * This class handles setting compound drawables from XML attributes directly on
 * the TextView element. Additionally it scales those drawables to the configured
 * drawable width and height attributes.
 */
public class VectorDrawableTextView extends AppCompatTextView
{

    public VectorDrawableTextView(Context context)
    {
        super(context);
        loadDrawables(context, null);
    }

    public VectorDrawableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadDrawables(context, attrs);
    }

    public VectorDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadDrawables(context, attrs);
    }

    /**
     * The styleable's attributes give the left, right, top and bottom drawables and the width and
     * height. Width and height default to 24 px each. With null attrs no drawable is set.
     */
    private void loadDrawables(Context context, AttributeSet attrs)
    {

        if (attrs != null)
        {
            Drawable left = null;
            Drawable right = null;
            Drawable bottom = null;
            Drawable top = null;

            // Covers only the VectorDrawableTextView styleable; recycle returns it after all
            // values are read.
            TypedArray attributes =
                    context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableTextView);

            int width = attributes.getDimensionPixelSize(R.styleable.VectorDrawableTextView_drawableWidthVector, 24);
            int height = attributes.getDimensionPixelSize(R.styleable.VectorDrawableTextView_drawableHeightVector, 24);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                left = attributes.getDrawable(R.styleable.VectorDrawableTextView_drawableLeftVector);
                right = attributes.getDrawable(R.styleable.VectorDrawableTextView_drawableRightVector);
                bottom = attributes.getDrawable(R.styleable.VectorDrawableTextView_drawableBottomVector);
                top = attributes.getDrawable(R.styleable.VectorDrawableTextView_drawableTopVector);
            }
            else
            {
                // Older platforms cannot inflate vector drawables from attributes, so load them through AppCompat
                int leftId = attributes.getResourceId(R.styleable.VectorDrawableTextView_drawableLeftVector, -1);
                int rightId = attributes.getResourceId(R.styleable.VectorDrawableTextView_drawableRightVector, -1);
                int bottomId = attributes.getResourceId(R.styleable.VectorDrawableTextView_drawableBottomVector, -1);
                int topId = attributes.getResourceId(R.styleable.VectorDrawableTextView_drawableTopVector, -1);
                // An id of -1 means the attribute was absent; that side keeps a null drawable.
                if (leftId != -1) left = AppCompatResources.getDrawable(context, leftId);
                if (rightId != -1) right = AppCompatResources.getDrawable(context, rightId);
                if (bottomId != -1) bottom = AppCompatResources.getDrawable(context, bottomId);
                if (topId != -1) top = AppCompatResources.getDrawable(context, topId);
            }

            // Intrinsic bounds must be in place before scaling, since scaleDrawable derives its
            // ratio from the current bounds; empty bounds would leave it nothing to scale.
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            scaleDrawable(left, width, height);
            scaleDrawable(right, width, height);
            scaleDrawable(top, width, height);
            scaleDrawable(bottom, width, height);

            // Applies the drawables again with their scaled bounds unchanged, so the new sizes are
            // what the view draws.
            setCompoundDrawables(left, top, right, bottom);
            attributes.recycle();
        }
    }

    /**
     * Scales the bounds in place and keeps the aspect ratio and top-left corner. A positive
     * current width first sets the width to the width argument, then a positive height replaces
     * that result. For a 48x24 drawable with width 24 and height 24 this gives 24x12 and then
     * 48x24. So the width argument only settles the size when height is zero or negative.
     */
    private void scaleDrawable(Drawable drawable, int width, int height)
    {
        if (drawable != null)
        {
            Rect previousRect = drawable.getBounds();
            // Ratio of height to width; 16 wide and 32 high gives 2.0.
            float aspectRatio = (float) previousRect.height() / previousRect.width();

            float w = previousRect.width();
            float h = previousRect.height();
            if (w > 0)
            {
                w = width;
                h = w * aspectRatio;
            }
            if (height > 0)
            {
                h = height;
                w = h / aspectRatio;
            }

            // Sizes are rounded to whole pixels; left and top stay put.
            previousRect.right = previousRect.left + Math.round(w);
            previousRect.bottom = previousRect.top + Math.round(h);
            drawable.setBounds(previousRect);
        }
    }
}
