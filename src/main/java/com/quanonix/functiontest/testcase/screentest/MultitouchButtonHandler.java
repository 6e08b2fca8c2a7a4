/*
 * Finds which registered view lies under the pointer that caused a touch event, and sets that
 * view's pressed state to match the action. Views are kept in insertion order in views_info, and
 * getViewByLocation scans them in that order, so the first one whose on-screen bounds hold the
 * point wins. onTouchEvent turns the event's view-relative coordinates into screen coordinates and
 * reports the hit view with a simplified event type. touchMap keeps a per-id flag: 1 when a view
 * is added and 0 when a lookup lands on it.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MultitouchButtonHandler {

    private static final String TAG = MultitouchButtonHandler.class.getSimpleName();

    /**
     * Scanned front to back by getViewByLocation, so where registered views overlap, the one added
     * first is returned.
     */
    ArrayList<View>       views_info  =   new ArrayList<>();
    /**
     * Keyed by View.getId(); views that share an id share one entry.
     */
    private SparseIntArray touchMap     =   new SparseIntArray();

    MultitouchButtonHandler()
    {
    }

    /**
     * Returns null for actions other than down, up, move and cancel, so callers must check for
     * null before reading the result.
     */
    public MultitouchButtonHandlerResult onTouchEvent(View v,MotionEvent ev)
    {
        int action = ev.getAction();
        int action_masked = action & MotionEvent.ACTION_MASK;






        //要找到這個event是發生在那個view 上面
        int[] original_location = new int[]{0, 0};
        // The event's coordinates are relative to v, so v's screen origin is added to match the
        // screen frame used by getViewByLocation. For example, v at (0, 100) and a pointer at (40,
        // 20) gives (40, 120).
        v.getLocationOnScreen(original_location);

        // For ACTION_MOVE the index is 0, so moves test only the first pointer.
        int actionPointerIndex = ev.getActionIndex();
        // Casting to int drops the fraction before the offset is added.
        float px = (int) ev.getX(actionPointerIndex) + original_location[0];
        float py = (int) ev.getY(actionPointerIndex) + original_location[1];
        View view=getViewByLocation((int)px,(int)py);

        MultitouchButtonHandlerResult result = new MultitouchButtonHandlerResult();
        result.view = view;
        switch (action_masked)
        {
            //down
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if( result.view!=null )
                    result.view.setPressed(true);
                // Pointer downs and ups are reported as ACTION_DOWN and ACTION_UP. Any other action
                // returns null.
                result.event_type = MotionEvent.ACTION_DOWN;
                break;

            //up
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if( result.view!=null )
                    result.view.setPressed(false);
                result.event_type = MotionEvent.ACTION_UP;
                break;
            //move
            case MotionEvent.ACTION_MOVE:
                // Marks the view now under the pointer as pressed; a view the pointer has left is
                // not unpressed here.
                if( result.view!=null )
                    result.view.setPressed(true);
                result.event_type = MotionEvent.ACTION_MOVE;
                break;

            //cancel
            case MotionEvent.ACTION_CANCEL:
                // Cancel leaves every pressed state unchanged.
                result.event_type = MotionEvent.ACTION_CANCEL;
                break;
            default:
                result = null;
        }
        return result;
    }


    /**
     * Adding the same view twice puts it in the list twice.
     */
    public void addMultiTouchView(View v)
    {
        views_info.add(v);

        if(touchMap==null)
            touchMap=new SparseIntArray();

        touchMap.put(v.getId(),1);

    }

    /**
     * Removes only the first occurrence and leaves the view's touchMap entry in place.
     */
    public void removeMultiTouchView(View v)
    {
        views_info.remove(v);
    }








    /*
    * 要我們去找到我們按在哪個view 上面
    * */
    public View getViewByLocation(int px,int py)
    {
        // Both edges count as inside: a view at x=0 with width 100 accepts px from 0 to 100, so a
        // shared edge goes to the earlier view.
        for(int i=0;i!=views_info.size();i++)
        {
            View v=views_info.get(i);

            int[] location=new int[]{0,0};
            v.getLocationOnScreen(location);
            Point p_upLeft=new Point(location[0],location[1]);
            Point p_bottomRight=new Point(location[0]+v.getWidth(),location[1]+v.getHeight());





            if((px>=p_upLeft.x && px<=p_bottomRight.x) && (py>=p_upLeft.y && py<=p_bottomRight.y))
            {
                touchMap.put(v.getId(),0);
                return v;
            }
        }


        // Returned when no view contains the point or when no views are registered.
        return null;
    }
}
