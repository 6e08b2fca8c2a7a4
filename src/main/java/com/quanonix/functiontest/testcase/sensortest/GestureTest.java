/*
 * Runs an interactive touch test in which the user performs nine gestures on an overlay view; each
 * recognised gesture is ticked off in a list, and the test passes once all are done or fails when
 * the timeout fires. A raw touch listener on the overlay tracks the first and second pointer
 * positions to detect pinch open and close itself, then forwards every event to a GestureDetector
 * whose callbacks, implemented by this class, detect tap, double tap, long press and straight
 * flings. Every detection sets the flag on the matching TEST_STEP constant and calls updateStatus,
 * which counts finished steps, refreshes the list and reports success. onCreate must run before
 * onTestStart, because the adapter reads mData.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;

public class GestureTest extends BaseTestCase implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {

    private static final String TAG = GestureTest.class.getSimpleName();

    /**
     * Passed to setTimeout in onTestStart; onTestTimeout then reports failure.
     */
    private final long TEST_TIMEOUT = 30;

    private GestureDetector mDetector;

    private GestureResultListAdapter mAdapter;

    /**
     * meStart is set by onDown and onScroll and meEnd by onFling; onFling compares the two to
     * decide the swipe direction.
     */
    private MotionEvent meStart;
    private MotionEvent meEnd;

    private ArrayList<TEST_STEP> mData;

    /**
     * Set when a second pointer goes down and cleared on each ACTION_DOWN, so only a gesture that
     * had two fingers is judged as a pinch on ACTION_UP.
     */
    private boolean doublePoint;

    private float x1_down;
    private float y1_down;
    private float x2_down;
    private float y2_down;

    private float x1_up;
    private float y1_up;
    private float x2_up;
    private float y2_up;

    /**
     * distance1 is the finger spread when the second pointer lands, and distance2 is the spread
     * when the gesture ends; comparing them picks pinch open or pinch close.
     */
    private double distance1;
    private double distance2;

    /**
     * TOUCH_BIAS_ERROR is the most a fling may drift on the cross axis and still count as
     * straight, and TOUCH_MIN_DISTANCE is the least travel needed on the main axis. Example: a
     * fling from (500, 800) to (250, 850) drifts 50 in y, which is within 100, and moves 250 left,
     * which is at least 200, so it counts as SWIPE_LEFT.
     */
    private float TOUCH_BIAS_ERROR = 100F;
    private float TOUCH_MIN_DISTANCE = 200.0F;

    public GestureTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.gesture_sensor;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_gesture;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.GESTURE_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.gesture_sensor_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_gesture;
    }

    @Override
    public void onCreate() {
        // Enum constants keep their status between runs of the test, so each flag is reset here.
        // mData holds the constants themselves, so a flag set later on TEST_STEP shows up directly
        // in the list.
        mData = new ArrayList<>();
        for(TEST_STEP step : TEST_STEP.values()) {
            step.status = false;
            mData.add(step);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onTestStart() {
        GestureOverlayView gestureView = (GestureOverlayView) findViewById(R.id.view_gesture);
        ListView lvResult = (ListView) findViewById(R.id.lv_gesture);

        mAdapter = new GestureResultListAdapter();

        lvResult.setAdapter(mAdapter);

        setTimeout(TEST_TIMEOUT);

        mDetector = new GestureDetector(mContext, this);
        mDetector.setOnDoubleTapListener(this);
        // Every raw event passes through this listener first for the pinch tracking, then goes to
        // mDetector, whose result becomes the listener's return value.
        gestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int actionCode = action & MotionEvent.ACTION_MASK;
                // Unpacks the index of the pointer that caused this action from the action value;
                // for ACTION_DOWN and ACTION_UP it is 0.
                int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pid = event.getPointerId(index);
                int pointerIndex = event.findPointerIndex(pid);
                switch (actionCode) {
                    case MotionEvent.ACTION_DOWN:
                        doublePoint = false;
                        x1_down = event.getX(pointerIndex);
                        y1_down = event.getY(pointerIndex);
                        break;
                    case MotionEvent.ACTION_UP:
                        x1_up = event.getX(pointerIndex);
                        y1_up = event.getY(pointerIndex);

                        // Uses the position of the pointer that lifted last, from this event, and
                        // the position saved at the last ACTION_POINTER_UP. Example: the fingers
                        // land 100 apart and lift 300 apart, so distance1 < distance2 and
                        // PINCH_OPEN is marked; equal distances mark neither step.
                        if (doublePoint) {
                            distance2 = Math.sqrt(Math.pow(x1_up - x2_up, 2)
                                    + (Math.pow(y1_up - y2_up, 2)));
                            if (distance1 < distance2) {
                                if(!TEST_STEP.PINCH_OPEN.status) {
                                    TEST_STEP.PINCH_OPEN.status = true;
                                    updateStatus(TEST_STEP.PINCH_OPEN);
                                }

                            } else if (distance1 > distance2) {
                                if(!TEST_STEP.PINCH_CLOSE.status) {
                                    TEST_STEP.PINCH_CLOSE.status = true;
                                    updateStatus(TEST_STEP.PINCH_CLOSE);
                                }
                            }
                        }

                        // All coordinates and both distances are zeroed so that the next gesture
                        // starts fresh.
                        x1_down = 0f;
                        x2_down = 0f;
                        x1_up = 0f;
                        x2_up = 0f;

                        y1_down = 0f;
                        y2_down = 0f;
                        y1_up = 0f;
                        y2_up = 0f;

                        distance1 = 0;
                        distance2 = 0;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:

                        // A third finger landing runs this case again and overwrites the
                        // second-pointer position and distance1, so only the latest extra pointer
                        // is measured.
                        doublePoint = true;
                        x2_down = event.getX(pointerIndex);
                        y2_down = event.getY(pointerIndex);

                        distance1 = Math.sqrt(Math.pow(x1_down - x2_down, 2)
                                + (Math.pow(y1_down - y2_down, 2)));

                        break;
                    case MotionEvent.ACTION_POINTER_UP:

                        x2_up = event.getX(pointerIndex);
                        y2_up = event.getY(pointerIndex);

                        Logger.d(TAG, "onTouch(ACTION_UP), index= " + pointerIndex
                                + ": ( " + event.getX(pointerIndex) + ", " + event.getY(pointerIndex) + " )");
                        break;
                }

                return mDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }

    /**
     * Matches the step by enum name, counts how many flags are now set, and redraws the list.
     * Success is reported only when the count equals the number of TEST_STEP constants. Every
     * caller first checks that the flag was still false, so each step triggers at most one call.
     */
    private void updateStatus(TEST_STEP step) {
        int mDone = 0;
        for(TEST_STEP mStep : mData) {
            if(mStep.name().equals(step.name())) {
                mStep.status = step.status;
            }
            if(mStep.status) {
                mDone++;
            }
        }

        mAdapter.notifyDataSetChanged();

        if(mDone == TEST_STEP.values().length) {
            setTestResult(true);
        }
    }

    /**
     * Records the down event as both start and end, so a fling that follows has a reference point.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        meStart = e;
        meEnd = e;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * e1 is the down event of the scroll, so meStart keeps pointing at the start of the gesture
     * for a later onFling.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        meStart = e1;
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if(!TEST_STEP.LONG_PRESS.status) {
            TEST_STEP.LONG_PRESS.status = true;
            updateStatus(TEST_STEP.LONG_PRESS);
        }
    }

    /**
     * The horizontal test runs first: if the vertical drift is within the bias, only a left or
     * right swipe can be marked. Otherwise the vertical test runs. A diagonal fling that drifts
     * beyond the bias on both axes marks nothing, and so does a straight fling shorter than
     * TOUCH_MIN_DISTANCE.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        meEnd = e2;

        if(Math.abs(meStart.getY() - meEnd.getY()) <= TOUCH_BIAS_ERROR) {   //left <-> right
            // 判斷左右方向操作
            if(meStart.getX() - meEnd.getX() >= TOUCH_MIN_DISTANCE) {
                //right -> left
                if(!TEST_STEP.SWIPE_LEFT.status) {
                    TEST_STEP.SWIPE_LEFT.status = true;
                    updateStatus(TEST_STEP.SWIPE_LEFT);
                }
            } else if(meEnd.getX() - meStart.getX() >= TOUCH_MIN_DISTANCE) {
                //left -> right
                if(!TEST_STEP.SWIPE_RIGHT.status) {
                    TEST_STEP.SWIPE_RIGHT.status = true;
                    updateStatus(TEST_STEP.SWIPE_RIGHT);
                }
            }
        } else if(Math.abs(meStart.getX() - meEnd.getX()) <= TOUCH_BIAS_ERROR) {    //up <-> down
            // Screen y grows downward, so a start y larger than the end y means the finger moved
            // up.
            if(meStart.getY() - meEnd.getY() >= TOUCH_MIN_DISTANCE) {
                //bottom -> top
                if(!TEST_STEP.SCROLL_UP.status) {
                    TEST_STEP.SCROLL_UP.status = true;
                    updateStatus(TEST_STEP.SCROLL_UP);
                }
            } else if(meEnd.getY() - meStart.getY() >= TOUCH_MIN_DISTANCE) {
               //top -> bottom
                if(!TEST_STEP.SCROLL_DOWN.status) {
                    TEST_STEP.SCROLL_DOWN.status = true;
                    updateStatus(TEST_STEP.SCROLL_DOWN);
                }
            }
        }

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if(!TEST_STEP.TOUCH.status) {
            TEST_STEP.TOUCH.status = true;
            updateStatus(TEST_STEP.TOUCH);
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(!TEST_STEP.DOUBLE_TOUCH.status) {
            TEST_STEP.DOUBLE_TOUCH.status = true;
            updateStatus(TEST_STEP.DOUBLE_TOUCH);
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * The nine gestures the test requires, each with a label string resource and a completion
     * flag; the flag lives on the constant, so it is shared by all instances of the test.
     */
    private enum TEST_STEP {
        TOUCH(R.string.gesture_sensor_touch),
        DOUBLE_TOUCH(R.string.gesture_sensor_double_touch),
        LONG_PRESS(R.string.gesture_sensor_long_press),
        SWIPE_LEFT(R.string.gesture_sensor_swipe_left),
        SWIPE_RIGHT(R.string.gesture_sensor_swipe_right),
        SCROLL_UP(R.string.gesture_sensor_scroll_up),
        SCROLL_DOWN(R.string.gesture_sensor_scroll_down),
        PINCH_OPEN(R.string.gesture_sensor_pinch_open),
        PINCH_CLOSE(R.string.gesture_sensor_pinch_close);

        private int titleId;
        private boolean status = false;

        TEST_STEP(int titleId) {
            this.titleId = titleId;
        }
    }

    /**
     * Cached in the row view's tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {

        TextView tvTitle;
        View vStatus;
    }

    private class GestureResultListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning false tells the ListView that rows may be non-selectable, which keeps them
         * passive status rows.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();

                // Inflates the row layout, using a new RelativeLayout only to supply layout
                // parameters; no row views are added to it.
                convertView = inflater.inflate(R.layout.list_item_gesture_result,
                        new RelativeLayout(mContext));
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.vStatus = convertView.findViewById(R.id.view_status);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TEST_STEP item = mData.get(position);
            holder.tvTitle.setText(item.titleId);
            // The status view's enabled state mirrors the step's completion flag, so the row
            // layout's drawing of enabled and disabled states shows progress.
            holder.vStatus.setEnabled(mData.get(position).status);

            return convertView;
        }
    }
}
