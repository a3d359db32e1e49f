package com.pelvotra.smartride.listeners;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelvotra.smartride.MainActivity;

import java.util.HashMap;

/**
 * TouchListener for the control layout.
 * Registers touches on layout, define region id, perform actions.
 * To customise it, attach new LayoutTouchActor.
 */
public class LayoutTouchListener implements View.OnTouchListener {
    private LayoutTouchActor actor;
    private float xFactor;
    private float yFactor;

    private HashMap<Integer, String> pointers;

    /**
     * Attach LayoutTouchActor that will perform required desicions.
     *
     * @param touchActor
     * @param aXFactor   screen x coordinates multiplier (needed for scaling to background resolution)
     * @param aYFactor   screen y coordinates multiplier
     */
    public LayoutTouchListener(LayoutTouchActor touchActor,
                               float aXFactor,
                               float aYFactor) {
        actor = touchActor;
        pointers = new HashMap<Integer, String>(7);
        xFactor = aXFactor;
        yFactor = aYFactor;
    }

    public void setActor(LayoutTouchActor aActor) {
        if (actor != null) {
            actor.releaseAllPressedButtons();
        }
        actor = aActor;
        actor.activate();
    }

    private String getActionString(int action) {
        String actionString;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                actionString = "ACTION_DOWN";
                break;

            case MotionEvent.ACTION_UP:
                actionString = "ACTION_UP";
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                actionString = "ACTION_POINTER_1_DOWN or ACTION_POINTER_DOWN";
                break;

            case MotionEvent.ACTION_POINTER_UP:
                actionString = "ACTION_POINTER_1_UP or ACTION_POINTER_UP";
                break;

            case MotionEvent.ACTION_MOVE:
                actionString = "ACTION_MOVE";
                break;

            case MotionEvent.ACTION_CANCEL:
                actionString = "ACTION_CANCEL";
                break;

            case MotionEvent.ACTION_OUTSIDE:
                actionString = "ACTION_OUTSIDE";
                break;

            case MotionEvent.ACTION_POINTER_2_UP:
                actionString = "ACTION_POINTER_2_UP";
                break;

            case MotionEvent.ACTION_POINTER_2_DOWN:
                actionString = "ACTION_POINTER_2_DOWN";
                break;

            case MotionEvent.ACTION_POINTER_3_UP:
                actionString = "ACTION_POINTER_3_UP";
                break;

            case MotionEvent.ACTION_POINTER_3_DOWN:
                actionString = "ACTION_POINTER_3_DOWN";
                break;

            case MotionEvent.ACTION_MASK:
                actionString = "ACTION_MASK";
                break;

            case MotionEvent.ACTION_POINTER_ID_MASK:
                actionString = "ACTION_POINTER_ID_MASK";
                break;

            case MotionEvent.ACTION_POINTER_ID_SHIFT:
                actionString = "ACTION_POINTER_ID_SHIFT";
                break;

            default:
                actionString = "Some other action";
                break;
        }
        return actionString;
    }

    /**
     * Actions on touch, in most cases will finish by sending data to BT board.
     *
     * @param view  unused
     * @param event touch event
     */
    public boolean onTouch(View view, MotionEvent event) {
        if (MainActivity.debug) {
            Log.d("BtAppTouchListener", "Registered " + event.getPointerCount() + " touches");

        }

        int numPointers = event.getPointerCount();

        String touchRegionName = null;
        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_POINTER_DOWN:
                processPointerDown(0, event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                processPointerUp(0, event);
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN: // press second pointer
                processPointerDown(1, event);
                break;
            case MotionEvent.ACTION_POINTER_2_UP: // release second pointer
                processPointerUp(1, event);
                break;
            case MotionEvent.ACTION_POINTER_3_DOWN: // press third pointer
                processPointerDown(2, event);
                break;
            case MotionEvent.ACTION_POINTER_3_UP: // release third pointer
                processPointerUp(2, event);
                break;
            default:
                for (int i = 0; i < numPointers; i++) {
                    touchRegionName = actor.getRegionName((int) (event.getX(i) * xFactor), (int) (event.getY(i) * yFactor));
                    if (MainActivity.debug) {
                        logTouch(event, i, touchRegionName);
                    }
                    int pointerId = event.getPointerId(i);
                    switch (eventAction) {
                        case MotionEvent.ACTION_MOVE:
                            // if user moves though another region, we must turn off old region
                            if (pointers.containsKey(pointerId)) {
                                if (pointers.get(pointerId).equals(touchRegionName)) {
                                    // if still on the previous (pressed) button, do nothing
                                    break;
                                } else {
                                    // if moved through buttons, release last button
                                    actor.actUnTouch(pointers.get(pointerId));
                                    pointers.remove(pointerId);
                                }
                            }
                            // do not press buttons after dragging on logo with second pointer
                            if ("logo".equals(touchRegionName) && numPointers > 1) {
                                break;
                            }
                            // press the newly entered region
                        case MotionEvent.ACTION_DOWN:
                            if (touchRegionName != null) {
                                pointers.put(pointerId, touchRegionName);
                                actor.actTouch(touchRegionName);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            pointers.remove(event.getPointerId(i));
                            actor.actUnTouch(touchRegionName);
                            break;
                    }
                }
        }

        // Always consume the event.
        return true;
    }

    /**
     * Process multi-touch down.
     *
     * @param pointerIndex
     * @param event
     */
    private void processPointerDown(int pointerIndex, MotionEvent event) {
        int x = (int) (event.getX(pointerIndex) * xFactor);
        int y = (int) (event.getY(pointerIndex) * yFactor);
        String regionName = actor.getRegionName(x, y);
        if (MainActivity.debug) {
            logTouch(event, pointerIndex, regionName);
        }
        if (regionName != null) {
            Integer id = event.getPointerId(pointerIndex);
            if (pointers.containsKey(id)) {
                // if the pointer returned on a different key, unpress the last one
                if (!pointers.get(id).equals(regionName)) {
                    actor.actUnTouch(pointers.get(id));
                    pointers.remove(id);
                }
            }
            actor.actTouch(regionName);
            pointers.put(id, regionName);
        }
    }

    /**
     * Process multi-touch up.
     *
     * @param pointerIndex
     * @param event
     */
    private void processPointerUp(int pointerIndex, MotionEvent event) {
        int x = (int) (event.getX(pointerIndex) * xFactor);
        int y = (int) (event.getY(pointerIndex) * yFactor);
        String regionName = actor.getRegionName(x, y);
        if (regionName != null) {
            Integer id = event.getPointerId(pointerIndex);
            // button shouldn't be pressed down here, but if it is, drop it from there
            if (pointers.containsKey(id)) {
                actor.actUnTouch(regionName);
                pointers.remove(id);
            }
        }
    }

    private void logTouch(MotionEvent event, int i, String regionName) {
        String action = getActionString(event.getAction());
        String s = i + " touch: x=" + event.getX(i) + ", y=" + event.getY(i) +
                "; action=" + action + "; Possible region touched: " + regionName + ";";
        Log.d("BtAppTouchListener", s);
    }

}
