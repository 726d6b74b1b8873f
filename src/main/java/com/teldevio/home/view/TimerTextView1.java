/*
 * Counts down once a second on the view's own message queue: setTime shows the start value and
 * posts the first tick, and each run lowers seconds by one and posts itself again. The tick that
 * reaches zero shows "00:00", clears running and calls TimeStop.setDate instead of posting again,
 * while stopRun and a new setTime drop the pending tick.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Countdown text "mm:ss". setTime starts it from the given seconds; when it reaches zero the
 * TimeStop listener, if any, is told through setDate().
 */
public class TimerTextView1 extends TextView implements Runnable {

    private int seconds;
    private boolean running;
    private TimeStop timeStop;

    public interface TimeStop {
        void setDate();
    }

    public TimerTextView1(Context context) {
        super(context);
    }

    public TimerTextView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerTextView1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTimeStopOncli(TimeStop timeStop) {
        this.timeStop = timeStop;
    }

    /**
     * Restarts the countdown from seconds; a running countdown is replaced.
     */
    public void setTime(int seconds) {
        // Removing the pending tick first keeps a single chain of ticks, so two calls do not count
        // down twice as fast.
        removeCallbacks(this);
        // A negative start counts as zero; setTime(0) still waits one tick, then run goes to -1,
        // sets it back to 0 and calls the listener.
        this.seconds = Math.max(seconds, 0);
        running = true;
        showTime();
        postDelayed(this, 1000);
    }

    public void stopRun() {
        running = false;
        removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        seconds--;
        if (seconds <= 0) {
            seconds = 0;
            showTime();
            running = false;
            if (timeStop != null) {
                timeStop.setDate();
            }
            return;
        }
        showTime();
        postDelayed(this, 1000);
    }

    private void showTime() {
        // Whole minutes and the remaining seconds, two digits each: 125 seconds gives "02:05";
        // Locale.US keeps the digits ASCII.
        setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
