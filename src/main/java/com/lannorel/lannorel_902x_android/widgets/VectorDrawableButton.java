/*
 * Builds a button whose four compound drawables come from custom XML attributes and are resized to
 * a configured size. Each constructor passes its attributes to loadDrawables. It reads the
 * styleable, inflates the drawables by a path chosen by API level and gives them their intrinsic
 * bounds. It then rescales each drawable with scaleDrawable and sets them on the button again.
 */
package com.lannorel.lannorel_902x_android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.lannorel.lannorel_902x_android.R;

/**
 * This class handles setting compound drawables from XML attributes directly on
 * the button element. Additionally it scales those drawables to the configured
 * drawable width and height attributes.
 */
public class VectorDrawableButton extends AppCompatButton
{

    public VectorDrawableButton(Context context)
    {
        super(context);
        loadDrawables(context, null);
    }

    public VectorDrawableButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadDrawables(context, attrs);
    }

    public VectorDrawableButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadDrawables(context, attrs);
    }

    /**
     * Reads the left, right, top and bottom drawables and the target width and height from the
     * styleable's attributes. Width and height default to 24 px each. Without attrs no drawable is
     * set.
     */
    private void loadDrawables(Context context, AttributeSet attrs)
    {

        if (attrs != null)
        {
            Drawable left = null;
            Drawable right = null;
            Drawable bottom = null;
            Drawable top = null;

            // Holds only the attributes of the VectorDrawableButton styleable; it must be returned
            // by recycle once every value has been read.
            TypedArray attributes =
                    context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableButton);

            int width = attributes.getDimensionPixelSize(R.styleable.VectorDrawableButton_drawableWidthVector, 24);
            int height = attributes.getDimensionPixelSize(R.styleable.VectorDrawableButton_drawableHeightVector, 24);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                left = attributes.getDrawable(R.styleable.VectorDrawableButton_drawableLeftVector);
                right = attributes.getDrawable(R.styleable.VectorDrawableButton_drawableRightVector);
                bottom = attributes.getDrawable(R.styleable.VectorDrawableButton_drawableBottomVector);
                top = attributes.getDrawable(R.styleable.VectorDrawableButton_drawableTopVector);
            }
            else
            {
                // Older platforms cannot inflate vector drawables from attributes, so load them through AppCompat
                int leftId = attributes.getResourceId(R.styleable.VectorDrawableButton_drawableLeftVector, -1);
                int rightId = attributes.getResourceId(R.styleable.VectorDrawableButton_drawableRightVector, -1);
                int bottomId = attributes.getResourceId(R.styleable.VectorDrawableButton_drawableBottomVector, -1);
                int topId = attributes.getResourceId(R.styleable.VectorDrawableButton_drawableTopVector, -1);
                // A -1 id marks an attribute that was not set, so that side stays null and shows
                // no drawable.
                if (leftId != -1) left = AppCompatResources.getDrawable(context, leftId);
                if (rightId != -1) right = AppCompatResources.getDrawable(context, rightId);
                if (bottomId != -1) bottom = AppCompatResources.getDrawable(context, bottomId);
                if (topId != -1) top = AppCompatResources.getDrawable(context, topId);
            }

            // Setting with intrinsic bounds first gives each drawable bounds of (0, 0, intrinsic
            // width, intrinsic height); scaleDrawable takes its aspect ratio from those bounds, so
            // without this step it would start from empty bounds.
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            scaleDrawable(left, width, height);
            scaleDrawable(right, width, height);
            scaleDrawable(top, width, height);
            scaleDrawable(bottom, width, height);

            // setCompoundDrawables keeps the bounds as they now stand, so the scaled sizes are the
            // ones laid out and drawn.
            setCompoundDrawables(left, top, right, bottom);
            attributes.recycle();
        }
    }

    /**
     * Resizes the drawable's current bounds in place, keeping the aspect ratio and the left/top
     * corner. The width step runs only if the current width is positive, and a positive height
     * then overrides it, so with the default 24 px height the height decides: a 48x24 drawable
     * with width 24 and height 24 first becomes 24x12, then 48x24. The width attribute decides the
     * size only when the height is zero or less.
     */
    private void scaleDrawable(Drawable drawable, int width, int height)
    {
        if (drawable != null)
        {
            Rect previousRect = drawable.getBounds();
            // Height over width; a drawable 32 wide and 16 high gives 0.5.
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

            // Rounds to whole pixels and moves only the right and bottom edges, so the drawable
            // keeps its position.
            previousRect.right = previousRect.left + Math.round(w);
            previousRect.bottom = previousRect.top + Math.round(h);
            drawable.setBounds(previousRect);
        }
    }
}
