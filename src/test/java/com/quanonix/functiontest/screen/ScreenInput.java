/*
 * Builds MotionEvents in window coordinates and dispatches them from the view's root, so they pass
 * down through the hierarchy to whatever view lies under the point. touch sends single-pointer
 * events with a chosen tool and pressure, tap pairs two touches at a view's middle, hover sends
 * generic motion events, and press builds one multi-pointer gesture. Surface replaces
 * Robolectric's SurfaceView shadow so that the holder can lock a canvas, and showSurface fires the
 * created and changed callbacks on that holder; a SurfaceView that draws from those callbacks
 * needs the Surface shadow registered too.
 */
package com.quanonix.functiontest.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/** The device's screen input: touches and hover through the window, and surfaces for SurfaceViews. */
final class ScreenInput {
    private ScreenInput() {
    }

    /**
     * Robolectric's SurfaceView holder hands out no canvas; a device's does. Register with
     * {@code @Config(shadows = ScreenInput.Surface.class)}.
     */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        /**
         * The bitmap is sized to the view at lock time, with each side at least 1 px because
         * Bitmap.createBitmap rejects a zero size, so a view that is not yet laid out still gets a
         * canvas.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(Math.max(1, realView.getWidth()),
                        Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888));
            }
        };

        /**
         * getHolder and getFakeSurfaceHolder return the same holder, so the callbacks the view
         * registers are the ones showSurface later fires.
         */
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** What the window does for a laid-out SurfaceView: its surface is created, then sized. */
    static void showSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks inside surfaceCreated
        // doesn't disturb the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        // The surface takes the view's current size, so call this after layout; a 0 x 0 view
        // reports a 0 x 0 surface.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    /** A one-finger touch event at (x, y) inside view, sent through its window. */
    static void touch(View view, int action, float x, float y) {
        touch(view, action, x, y, 1f, MotionEvent.TOOL_TYPE_FINGER);
    }

    static void touch(View view, int action, float x, float y, float pressure, int toolType) {
        // getLocationInWindow turns the view-relative (x, y) into window coordinates, which is
        // what dispatching from the root view needs.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = toolType;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = at[0] + x;
        coords[0].y = at[1] + y;
        coords[0].pressure = pressure;
        long now = SystemClock.uptimeMillis();
        // A stylus tool gets SOURCE_STYLUS and any other tool gets SOURCE_TOUCHSCREEN; down time
        // and event time are both the current uptime.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, props, coords, 0, 0, 1, 1, 0, 0,
                toolType == MotionEvent.TOOL_TYPE_STYLUS ? android.view.InputDevice.SOURCE_STYLUS
                        : android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.getRootView().dispatchTouchEvent(event);
    }

    /** A stylus held above the middle of a view (hover enter, move, exit), sent through its window. */
    static void hover(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Aimed at the view's centre; e.g. a 200 x 80 view at (0, 100) in the window gets (100,
        // 140).
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        event.setSource(android.view.InputDevice.SOURCE_STYLUS);
        // Hover actions go through dispatchGenericMotionEvent, not dispatchTouchEvent, because
        // Android delivers them as generic motion.
        view.getRootView().dispatchGenericMotionEvent(event);
    }

    /** Fingers going down one after another on the middles of views, then lifted. */
    static void press(View... views) {
        // Needs at least one view, since views[0] supplies the root; with no views it throws. All
        // views must share one window.
        int n = views.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            int[] at = new int[2];
            views[i].getLocationInWindow(at);
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + views[i].getWidth() / 2f;
            coords[i].y = at[1] + views[i].getHeight() / 2f;
            coords[i].pressure = 1f;
        }
        View root = views[0].getRootView();
        long now = SystemClock.uptimeMillis();
        // Event k carries the first k + 1 pointers, so the count grows by one each time; for k > 0
        // the action encodes pointer index k, e.g. the third finger sends ACTION_POINTER_DOWN with
        // index 2. Every event has the same timestamp.
        for (int k = 0; k < n; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | (k << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, k + 1, props, coords, 0, 0,
                    1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        // Fingers lift in reverse order, so the index in each POINTER_UP is the last pointer in
        // its event, and the final event is ACTION_UP with a single pointer.
        for (int k = n - 1; k >= 0; k--) {
            int action = k == 0 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | (k << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, k + 1, props, coords, 0, 0,
                    1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    /** A tap (down, up) in the middle of a view. */
    static void tap(View view) {
        // The position is relative to the view; touch turns it into window coordinates.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }
}
