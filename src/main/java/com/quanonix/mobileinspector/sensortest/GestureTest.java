/*
 * Runs an interactive touch-gesture check: the user performs nine gestures on an overlay view, and
 * a result list marks each one as it is recognised. Raw touch events first pass through an
 * OnTouchListener that records finger positions to spot two-finger pinches. They then go on to a
 * GestureDetector, whose callbacks on this object detect taps, double taps, long presses,
 * horizontal swipes and vertical scrolls. Each detection sets its step's flag once and calls
 * updateStatus, which redraws the list and passes the test when every step is done; otherwise the
 * timeout set in onTestStart fails it.
 */
package com.quanonix.mobileinspector.sensortest;

import android.app.Activity;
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

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;

public class GestureTest extends BaseTestCase
  implements  GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
  private static final String TAG = "GestureTest";

  /**
   * Each constant holds its list title and a completion flag; enum constants are single shared
   * instances, so status outlives a run and is reset in onCreate.
   */
  private enum TEST_STEP{
    TOUCH(R.string.gesture_sensor_touch),
    DOUBLE_TOUCH(R.string.gesture_sensor_double_touch),
    LONG_PRESS(R.string.gesture_sensor_long_press),
    SWIPE_LEFT(R.string.gesture_sensor_swipe_left),
    SWIPE_RIGHT(R.string.gesture_sensor_swipe_right),
    SCROLL_UP(R.string.gesture_sensor_scroll_up),
    SCROLL_DOWN(R.string.gesture_sensor_scroll_down),
    PINCH_OPEN(R.string.gesture_sensor_pinch_open),
    PINCH_CLOSE(R.string.gesture_sensor_pinch_close),
    ;
    private int titleId;
    private boolean status = false;

    TEST_STEP(int titleId) {
      this.titleId = titleId;

    }
  }

  private final long TEST_TIMEOUT = 30;
  private ArrayList<TEST_STEP> mData;
  private ListView lvResult;
  private GestureResultListAdapter mAdapter;

  private GestureOverlayView gestureView;
  /**
   * Largest off-axis drift, in MotionEvent pixels, that a fling may have and still count as a
   * straight horizontal or vertical move.
   */
  private float TOUCH_BIAS_ERROR = 100.0f;
  /**
   * Smallest travel along the main axis for a fling to count as a swipe or scroll.
   */
  private float TOUCH_MIN_DISTANCE = 200.0f;

  private GestureDetector mDetector;
  /**
   * Ends of the latest fling: meStart comes from onDown or a scroll's first event, and meEnd from
   * onFling.
   */
  private MotionEvent meStart, meEnd;
  /**
   * Finger spacing when the second finger lands (distance1) and at release (distance2); comparing
   * them decides pinch open versus close.
   */
  private double distance1, distance2;
  private boolean doublePoint;
  private float x1_down, x2_down;
  private float x1_up, x2_up;
  private float y1_down, y2_down;
  private float y1_up, y2_up;



  public GestureTest(Context context) {
    super(context);
  }

  @Override
  public TestCaseManager.TEST_CASE getEnum() {
    return TestCaseManager.TEST_CASE.GESTURE_TEST;
  }

  @Override
  public int getNameId() {
    return R.string.gesture_sensor;
  }

  @Override
  public String getDescription() {
    return getString(R.string.gesture_sensor_step1);
  }

  @Override
  public int getIcon() {
    return R.drawable.icono_gesture;
  }

  @Override
  public int getPhaseNumber() {
    return 3;
  }

  @Override
  public boolean checkSupported() {
    return true;
  }

  @Override
  public int getTestingLayout() {
    return R.layout.layout_sensortest_gesture;
  }

  @Override
  public void onCreate() {
    // Rebuild the list in enum order and clear every shared flag, so a repeated run starts with
    // all nine steps pending; the adapter reads mData, so this must precede onTestStart.
    mData = new ArrayList<> ();
    for (TEST_STEP step : TEST_STEP.values()){
      step.status = false;
      mData.add(step);
    }

  }

  @Override
  protected void onTestStart() {
    gestureView = (GestureOverlayView) findViewById(R.id.view_gesture);
    lvResult = (ListView) findViewById(R.id.lv_gesture);
    mAdapter = new GestureResultListAdapter();
    lvResult.setAdapter(mAdapter);
    setTimeout(TEST_TIMEOUT);
    mDetector = new GestureDetector(mContext, this);
    mDetector.setOnDoubleTapListener(this);
    gestureView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Masking drops the pointer-index bits, so multi-touch actions match ACTION_POINTER_DOWN
        // and ACTION_POINTER_UP.
        int actionCode = action & MotionEvent.ACTION_MASK;

        switch (actionCode) {
          case MotionEvent.ACTION_DOWN:
            doublePoint = false;
            // The action's pointer-index bits pick the finger that changed; converting to its id
            // and back gives that finger's index in this event.
            int index = event.findPointerIndex(
              event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
                >> MotionEvent.ACTION_POINTER_ID_SHIFT));
            x1_down = event.getX(index);
            y1_down = event.getY(index);
            Logger.d(TAG, "onTouch(ACTION_DOWN), index= "+index+
              ": ( "+event.getX(index)+", "+event.getY(index)+" )");
            break;
          case MotionEvent.ACTION_POINTER_DOWN:
            doublePoint = true;
            int index1 = event.findPointerIndex(
              event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
                >> MotionEvent.ACTION_POINTER_ID_SHIFT));
            x2_down = event.getX(index1);
            y2_down = event.getY(index1);
            // Straight-line spacing of the two fingers at touch-down, e.g. (100,500) and (200,500)
            // give 100.
            distance1 = Math.sqrt(Math.pow(x1_down -x2_down, 2) + Math.pow(y1_down - y2_down, 2));
            Logger.d(TAG, "onTouch(ACTION_DOWN), index= "+index1+
              ": ( "+event.getX(index1)+", "+event.getY(index1)+" )" + ", distance= "+distance1);
            break;
          case MotionEvent.ACTION_UP:
            int index2 = event.findPointerIndex(
              event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
                >> MotionEvent.ACTION_POINTER_ID_SHIFT));
            x1_up = event.getX(index2);
            y1_up = event.getY(index2);
            // compare finger spacing at the end with the spacing at the start of a two-finger gesture
            if (doublePoint){
              distance2 = Math.sqrt(Math.pow(x1_up - x2_up, 2) + Math.pow(y1_up - y2_up, 2));
              // x2_up and y2_up were stored when the second finger lifted; e.g. a spacing of 100
              // at start and 300 at release marks PINCH_OPEN, 300 then 100 marks PINCH_CLOSE, and
              // equal spacing marks neither.
              if (distance1 < distance2){
                if (!TEST_STEP.PINCH_OPEN.status){
                  TEST_STEP.PINCH_OPEN.status = true;
                  updateStatus(TEST_STEP.PINCH_OPEN, false);
                }
              }else if (distance1 > distance2){
                if (!TEST_STEP.PINCH_CLOSE.status){
                  TEST_STEP.PINCH_CLOSE.status = true;
                  updateStatus(TEST_STEP.PINCH_CLOSE, false);
                }
              }
            }

            // Clear all coordinates and distances so the next gesture starts without this one's
            // values.
            x1_down = 0.0f;
            x2_down = 0.0f;
            x1_up = 0.0f;
            x2_up = 0.0f;
            y1_down = 0.0f;
            y2_down = 0.0f;
            y1_up = 0.0f;
            y2_up = 0.0f;
            distance1 = 0.0;
            distance2 = 0.0;
            break;
          case MotionEvent.ACTION_POINTER_UP:
            int index3 = event.findPointerIndex(
              event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
                >> MotionEvent.ACTION_POINTER_ID_SHIFT));
            x2_up = event.getX(index3);
            y2_up = event.getY(index3);
            Logger.d(TAG, "onTouch(ACTION_UP), index= "+index3+
              ": ( "+event.getX(index3)+", "+event.getY(index3)+" )");

            break;
        }
        // Every event, multi-touch ones included, also goes to the detector so single-finger
        // gestures are recognised; its result is the listener's return value.
        return mDetector.onTouchEvent(event);
      }
    });

  }

  @Override
  protected void onTestStop() {
    super.onTestStop();
    cancelTimeout();

  }

  @Override
  protected void onTestTimeout() {
    super.onTestTimeout();
    setTestResult(false);
  }

  /**
   * Copies the step's flag into its list entry, counts finished entries, redraws the list, and
   * passes the test once the count equals the number of steps (nine).
   */
  private void updateStatus(TEST_STEP step, boolean displayTimeout){
    int i=0;
    for (TEST_STEP step1: mData){
      if (step1.name().equals(step.name())){
        step1.status = step.status;
      }
      if (step1.status)
        i++;
    }
    mAdapter.notifyDataSetChanged();

    if (i == TEST_STEP.values().length){
      setTestResult(true);
    }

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

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder mHolder;
      if (null == convertView){
        LayoutInflater inflater
          =(LayoutInflater)((Activity)mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHolder = new ViewHolder();
        // With a non-null root, inflate attaches the item layout to the new RelativeLayout and
        // returns that layout, which becomes the recycled row view.
        convertView = inflater.inflate(R.layout.list_item_gesture_result, new RelativeLayout(mContext));
        mHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        mHolder.vStatus = convertView.findViewById(R.id.view_status);
        convertView.setTag(mHolder);
      }else {
        mHolder = (ViewHolder)convertView.getTag();
      }

      TEST_STEP item =mData.get(position);
      mHolder.tvTitle.setText(item.titleId);
      mHolder.vStatus.setEnabled(mData.get(position).status);
      return convertView;
    }
  }

  private class ViewHolder{
    TextView tvTitle;
    View vStatus;
  }


  @Override
  public boolean onDown(MotionEvent e) {
    // Both ends start at touch-down, so a fling with no scroll before it is measured from where
    // the finger went down.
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

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    meStart = e1;
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    // Each recogniser acts only on its first detection, so updateStatus runs once per step.
    if (!TEST_STEP.LONG_PRESS.status){
      TEST_STEP.LONG_PRESS.status = true;
      updateStatus(TEST_STEP.LONG_PRESS, false);
    }

  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    meEnd = e2;
    // The horizontal case wins first: start (100,500) and end (400,550) give drift 50 and travel
    // 300, so SWIPE_RIGHT; a leftward move of 200 or more with the same drift is SWIPE_LEFT.
    if (Math.abs(meStart.getY() - meEnd.getY()) <= TOUCH_BIAS_ERROR){
      if (meStart.getX() - meEnd.getX() >= TOUCH_MIN_DISTANCE){
        if (!TEST_STEP.SWIPE_LEFT.status){
          TEST_STEP.SWIPE_LEFT.status = true;
          updateStatus(TEST_STEP.SWIPE_LEFT, false);
        }
      }else if (meEnd.getX() - meStart.getX() >= TOUCH_MIN_DISTANCE){
        if (!TEST_STEP.SWIPE_RIGHT.status){
          TEST_STEP.SWIPE_RIGHT.status = true;
          updateStatus(TEST_STEP.SWIPE_RIGHT, false);
        }
      }
    }else if (Math.abs(meStart.getX() - meEnd.getX()) <= TOUCH_BIAS_ERROR){
      if (meStart.getY() - meEnd.getY()>= TOUCH_MIN_DISTANCE){
        if (!TEST_STEP.SCROLL_UP.status){
          TEST_STEP.SCROLL_UP.status = true;
          updateStatus(TEST_STEP.SCROLL_UP, false);
        }
      }else if (meEnd.getY() - meStart.getY() >= TOUCH_MIN_DISTANCE){
        if (!TEST_STEP.SCROLL_DOWN.status){
          TEST_STEP.SCROLL_DOWN.status = true;
          updateStatus(TEST_STEP.SCROLL_DOWN, false);
        }
      }
    }
    return false;
  }

  /**
   * The detector confirms a single tap only when no second tap follows, so a double tap does not
   * also count as TOUCH.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    if (!TEST_STEP.TOUCH.status){
      TEST_STEP.TOUCH.status =true;
      updateStatus(TEST_STEP.TOUCH, false);
    }
    return false;
  }

  @Override
  public boolean onDoubleTap(MotionEvent e) {
    if (!TEST_STEP.DOUBLE_TOUCH.status){
      TEST_STEP.DOUBLE_TOUCH.status =true;
      updateStatus(TEST_STEP.DOUBLE_TOUCH, false);
    }
    return false;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }
}
