/*
 * Maps the twelve region names of the generic layout to byte pairs and pressed-state views, and
 * adds timed latching for the two latch regions on top of the base press and release flow. If a
 * latch region's time is above zero, lifting it leaves it pressed and schedules a TimerTask on
 * stopTimer. That task posts the region name to timerHandler, whose handleMessage calls actUnTouch
 * to do the real release. While a latch is held, touching it again is ignored, and the next lift
 * cancels the pending task and releases at once. setLatchTimes supplies the seconds; with zero,
 * the latch regions act like ordinary buttons.
 */
package com.pelvotra.smartride.listeners;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.pelvotra.smartride.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of the LayoutTouchActor for the generic layout.
 */
public class GenericLayoutTouchActor extends BasicLayoutTouchActor {
    /**
     * These names must match those in the parsed regions resource, since getRegionName returns
     * them and they are the keys of buttonBytes and pressedViews.
     */
    private static final String TOP_LEFT_UP = "top_left_up";
    private static final String TOP_LEFT_DOWN = "top_left_down";
    private static final String TOP_RIGHT_UP = "top_right_up";
    private static final String TOP_RIGHT_DOWN = "top_right_down";
    private static final String BOTTOM_LEFT_UP = "bottom_left_up";
    private static final String BOTTOM_LEFT_DOWN = "bottom_left_down";
    private static final String BOTTOM_RIGHT_UP = "bottom_right_up";
    private static final String BOTTOM_RIGHT_DOWN = "bottom_right_down";

    private static final String LATCH_A = "latch_a";
    private static final String LATCH_B = "latch_b";

    private static final String ALL_UP = "all_up";
    private static final String ALL_DOWN = "all_down";

    /**
     * The only message code timerHandler acts on; any other code is ignored.
     */
    private static final int RESTORE_VIEW_HANDLER_SIGNAL = 1;

    private boolean isLatchALatched = false;
    private boolean isLatchBLatched = false;

    /**
     * Latch durations in seconds, multiplied by 1000 when scheduled. A value of zero or less turns
     * latching off for that region.
     */
    private int latchTimeA;
    private int latchTimeB;
    private TimerTask stopLatchATask;
    private TimerTask stopLatchBTask;

    // Handler that releases a latched region when its stop timer fires.
    private final Handler timerHandler = new Handler() {
        // Bound to the Looper of the thread that built the actor, so delayed releases reach
        // actUnTouch on that thread and not on the timer thread.
        public void handleMessage(Message message) {
            switch (message.what) {
                case RESTORE_VIEW_HANDLER_SIGNAL:
                    actUnTouch((String) message.obj);
                    return;
                default:
                    return;
            }
        }
    };
    // A timer that releases latched buttons after the latch time.
    private Timer stopTimer;

    public GenericLayoutTouchActor(Activity activity, Handler handler) {
        // Capacity twelve matches the twelve entries put below.
        super(activity, R.xml.generic_layout_rects, handler, 12);
        buttonBytes.put(LATCH_A, new byte[]{0x01, 0x00});
        buttonBytes.put(LATCH_B, new byte[]{0x02, 0x00});

        buttonBytes.put(TOP_LEFT_UP, new byte[]{0x00, (byte) 0x80});
        buttonBytes.put(TOP_RIGHT_UP, new byte[]{0x00, 0x08});
        buttonBytes.put(TOP_LEFT_DOWN, new byte[]{0x00, 0x40});
        buttonBytes.put(TOP_RIGHT_DOWN, new byte[]{0x00, 0x04});

        // ALL_UP is the OR of the four up masks, 0x80|0x08|0x20|0x02 = 0xAA, and ALL_DOWN is the
        // OR of the four down masks, 0x40|0x04|0x10|0x01 = 0x55.
        buttonBytes.put(ALL_UP, new byte[]{0x00, (byte) 0xAA});
        buttonBytes.put(ALL_DOWN, new byte[]{0x00, 0x55});

        buttonBytes.put(BOTTOM_LEFT_UP, new byte[]{0x00, 0x20});
        buttonBytes.put(BOTTOM_RIGHT_UP, new byte[]{0x00, 0x02});
        buttonBytes.put(BOTTOM_LEFT_DOWN, new byte[]{0x00, 0x10});
        buttonBytes.put(BOTTOM_RIGHT_DOWN, new byte[]{0x00, 0x01});

        pressedViews.put(LATCH_A, (ImageView) topLayout.findViewById(R.id.latchA));
        pressedViews.put(LATCH_B, (ImageView) topLayout.findViewById(R.id.latchB));

        pressedViews.put(TOP_LEFT_UP, (ImageView) topLayout.findViewById(R.id.tlu_b3));
        pressedViews.put(TOP_RIGHT_UP, (ImageView) topLayout.findViewById(R.id.tru_tu));
        pressedViews.put(TOP_LEFT_DOWN, (ImageView) topLayout.findViewById(R.id.tld_b4));
        pressedViews.put(TOP_RIGHT_DOWN, (ImageView) topLayout.findViewById(R.id.trd_td));

        pressedViews.put(BOTTOM_LEFT_UP, (ImageView) topLayout.findViewById(R.id.blu_bu));
        pressedViews.put(BOTTOM_RIGHT_UP, (ImageView) topLayout.findViewById(R.id.g_bru));
        pressedViews.put(BOTTOM_LEFT_DOWN, (ImageView) topLayout.findViewById(R.id.bld_bd));
        pressedViews.put(BOTTOM_RIGHT_DOWN, (ImageView) topLayout.findViewById(R.id.g_brd));

        pressedViews.put(ALL_UP, (ImageView) topLayout.findViewById(R.id.all_up));
        pressedViews.put(ALL_DOWN, (ImageView) topLayout.findViewById(R.id.all_down));

        // A separate Timer from the base class's send timer, so scheduling a latch release does
        // not touch the send task.
        stopTimer = new Timer();
    }

    private TimerTask createStopTask(final String regionName) {
        return new TimerTask() {
            public void run() {
                // Only the name is posted, so the release itself runs through timerHandler.
                timerHandler.obtainMessage(RESTORE_VIEW_HANDLER_SIGNAL, -1, -1, regionName).sendToTarget();
            }
        };
    }

    @Override
    public void actTouch(String regionName) {
        // Ignoring a touch on a held latch keeps its bytes from being added to signalBytes a
        // second time.
        if ((LATCH_A.equals(regionName) && isLatchALatched) ||
                (LATCH_B.equals(regionName) && isLatchBLatched)) {
            return;
        }
        super.actTouch(regionName);
    }

    @Override
    public void actUnTouch(String regionName) {
        // With latchTimeA = 3, the first lift sets the flag and schedules a release in 3000 ms,
        // keeping the view and bytes. The timer message or a second lift then reaches the latched
        // branch, which cancels the task, clears the flag and falls through to the base release.
        if (LATCH_A.equals(regionName)) {
            if (isLatchALatched) {
                stopLatchATask.cancel();
                isLatchALatched = false;
            } else {
                if (latchTimeA > 0) {
                    isLatchALatched = true;
                    // keep pressed, release after the latch time
                    stopLatchATask = createStopTask(regionName);
                    stopTimer.schedule(stopLatchATask, latchTimeA * 1000);
                    return;
                }
            }
        }
        // Same flow for LATCH_B, with its own flag, task and time.
        if (LATCH_B.equals(regionName)) {
            if (isLatchBLatched) {
                stopLatchBTask.cancel();
                isLatchBLatched = false;
            } else {
                if (latchTimeB > 0) {
                    isLatchBLatched = true;
                    // keep pressed, release after the latch time
                    stopLatchBTask = createStopTask(regionName);
                    stopTimer.schedule(stopLatchBTask, latchTimeB * 1000);
                    return;
                }
            }
        }

        super.actUnTouch(regionName);
    }

    /**
     * Read at the next latch lift; a latch already held keeps the release it has scheduled.
     */
    public void setLatchTimes(int latchTimeA, int latchTimeB) {
        this.latchTimeA = latchTimeA;
        this.latchTimeB = latchTimeB;
    }

    @Override
    public void activate() {
        // Called when the listener switches to this actor. It loads the generic pressed images
        // into views that the smart layout also uses.
        background.setBackgroundResource(R.drawable.generic_background);

        pressedViews.get(LATCH_A).setBackgroundResource(R.drawable.generic_latch_a_pressed);
        pressedViews.get(LATCH_B).setBackgroundResource(R.drawable.generic_latch_b_pressed);

        pressedViews.get(TOP_LEFT_UP).setBackgroundResource(R.drawable.generic_top_left_up_pressed);
        pressedViews.get(TOP_RIGHT_UP).setBackgroundResource(R.drawable.generic_top_right_up_pressed);
        pressedViews.get(TOP_LEFT_DOWN).setBackgroundResource(R.drawable.generic_top_left_down_pressed);
        pressedViews.get(TOP_RIGHT_DOWN).setBackgroundResource(R.drawable.generic_top_right_down_pressed);

        pressedViews.get(BOTTOM_LEFT_UP).setBackgroundResource(R.drawable.generic_bottom_left_up_pressed);
        pressedViews.get(BOTTOM_LEFT_DOWN).setBackgroundResource(R.drawable.generic_bottom_left_down_pressed);
        pressedViews.get(BOTTOM_RIGHT_UP).setBackgroundResource(R.drawable.generic_bottom_right_up_pressed);
        pressedViews.get(BOTTOM_RIGHT_DOWN).setBackgroundResource(R.drawable.generic_bottom_right_down_pressed);
    }
}
