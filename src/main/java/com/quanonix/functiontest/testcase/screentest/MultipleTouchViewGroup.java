/*
 * Lays out its children at random positions inside its padded area, so that no child's corner
 * falls inside a child placed earlier. onMeasure takes the full size offered by the parent and
 * measures each child. onLayout then asks setChildRect for a spot for each visible child;
 * setChildRect returns it in mTmpChildRect and records it in childRectArrayList. That list is
 * cleared at the start of every layout pass, so each pass places all children afresh. The nested
 * LayoutParams let children added with other parameter types be converted during addView.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class MultipleTouchViewGroup extends ViewGroup {

    private static final String TAG = MultipleTouchViewGroup.class.getSimpleName();

    private int mLeftWidth;
    private int mRightWidth;

    /**
     * Scratch rectangles reused across onLayout; mTmpChildRect is written by setChildRect and read
     * right after the call.
     */
    private final Rect mTmpContainerRect = new Rect();
    private final Rect mTmpChildRect = new Rect();
    /**
     * Rectangles already placed in the current layout pass, used for the overlap test.
     */
    private final ArrayList<Rect> childRectArrayList = new ArrayList<>();

    /**
     * Returning false shows a child's pressed state at once on touch, instead of after the tap
     * delay.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public MultipleTouchViewGroup(Context context) {
        super(context);
    }

    public MultipleTouchViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultipleTouchViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size part of each spec is used whatever its mode, so the group claims all the space
        // it is offered.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int rw = widthSize;
        int rh = heightSize;

        for (int i = 0, childCount = getChildCount(); i < childCount; i++){
            final View child = getChildAt(i);

            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // This second measurement replaces the first, so children end up measured without
            // their margins.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        Logger.d(TAG, "onMeasure width= " + rw + ", height= " + rh);
        setMeasuredDimension(rw, rh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int count = getChildCount();

        final int pLeft = getPaddingLeft();
        final int pRight = getPaddingRight();
        final int pTop = getPaddingTop();
        final int pBottom = getPaddingBottom();

        int l = pLeft;
        int r = right - left - pRight;

        // mLeftWidth and mRightWidth inset the container horizontally; with both at 0 it spans
        // from the left padding to the width minus the right padding.
        int mcl = l + mLeftWidth;
        int mcr = r - mRightWidth;

        int t = pTop;
        int b = bottom - top - pBottom;

        childRectArrayList.clear();

        for (int i = 0; i < count; i++) {

            final View child = getChildAt(i);

            // GONE children are skipped and never enter childRectArrayList.
            if (child.getVisibility() == GONE) {
                continue;
            }

            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();
            Logger.d(TAG, "onLayout, child= " + i + ", width= " + width + ", height= " + height);

            mTmpContainerRect.left = mcl;
            mTmpContainerRect.right = mcr;
            mTmpContainerRect.top = t;
            mTmpContainerRect.bottom = b;

            Logger.d(TAG, "onLayout, mTmpContainerRect= " + mTmpContainerRect.toString());

            // place the child at a random spot that does not overlap earlier children
            setChildRect(mTmpContainerRect, width, height);

            child.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right, mTmpChildRect.bottom);
        }

    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children with other types, such as the LinearLayout.LayoutParams set by
        // MultipleTouchTest2, fail this check and are converted by
        // generateLayoutParams(ViewGroup.LayoutParams) during addView, which keeps their width and
        // height.
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {

        public static int POSITION_MIDDLE = 0x00;
        public int gravity = Gravity.TOP | Gravity.START;
        public int position = POSITION_MIDDLE;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Only container.right and container.bottom bound the random position: l lies between 1 and
     * right minus width, for example 1 to 720 for right 1080 and width 360, so the child ends at
     * or before right. A candidate counts as covering when any of its four corners lies inside an
     * earlier rectangle, edges included; a fresh position is then drawn by calling this method
     * again.
     */
    private void setChildRect(Rect container, int width, int height) {

        final int l = getRandomValue(container.right - width);
        final int r = l + width;
        final int t = getRandomValue(container.bottom - height);
        final int b = t + height;

        Rect rect;
        Iterator<Rect> itRect = childRectArrayList.iterator();
        boolean isCover = false;

        while (itRect.hasNext()) {
            rect = itRect.next();

            Logger.d(TAG, "new rec= left: " + l + ", right= " + r + ", top= " + t + ", bottom= " + b);
            Logger.d(TAG, "ori rec= left: " + rect.left + ", right= " + rect.right + ", top= " + rect.top + ", bottom= " + rect.bottom);

            if (l >= rect.left && l <= rect.right) {
                if (t >= rect.top && t <= rect.bottom) {
                    isCover = true;
                    break;
                }
            }

            if (r >= rect.left && r <= rect.right) {
                if (t >= rect.top && t <= rect.bottom) {
                    isCover = true;
                    break;
                }
            }

            if (r >= rect.left && r <= rect.right) {
                if (b >= rect.top && b <= rect.bottom) {
                    isCover = true;
                    break;
                }
            }

            if (l >= rect.left && l <= rect.right) {
                if (b >= rect.top && b <= rect.bottom) {
                    isCover = true;
                    break;
                }
            }
        }

        if (isCover) {
            Logger.d(TAG, "Covered, recalculate rec location");
            setChildRect(container, width, height);
        } else {
            mTmpChildRect.set(l, t, r, b);
            childRectArrayList.add(new Rect(mTmpChildRect));
        }
    }

    /**
     * Returns a value from 1 to max inclusive; Random.nextInt throws IllegalArgumentException when
     * max is 0 or less, which happens when a child's size reaches the container's right or bottom
     * bound.
     */
    private int getRandomValue(int max) {
        Random rand = new Random();
        return rand.nextInt(max) + 1;
    }
}
