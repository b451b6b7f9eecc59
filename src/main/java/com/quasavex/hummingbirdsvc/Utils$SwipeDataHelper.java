package com.quasavex.hummingbirdsvc;

/**
 * One stroke of a touchpad (kind 0) or a rocker (kind 1), as ControllerClient tracks it.
 */
public class Utils$SwipeDataHelper {
    private final int kind;
    public Utils$Position touchPosition;
    public Utils$Position touchDownPosition;
    public Utils$Position touchUpPosition;
    public Utils$Position swipeData;
    public boolean touchClock;
    public boolean isVertical;
    public boolean isHorizontal;
    public boolean rockerState;
    public long startTime;
    public long endTime;
    public int swipeDirectionState;
    /** Countdown to the next rocker repeat; 0.5 is the repeat interval. */
    public float rtime;

    public Utils$SwipeDataHelper(int kind) {
        this.kind = kind;
        reset();
    }

    /**
     * Readies the helper for the next stroke. isVertical and isHorizontal keep their values.
     */
    public void reset() {
        touchPosition = new Utils$Position(0, 0, kind);
        touchDownPosition = new Utils$Position(0, 0, kind);
        touchUpPosition = new Utils$Position(0, 0, kind);
        swipeData = new Utils$Position(0, 0, kind);
        touchClock = false;
        rockerState = false;
        swipeDirectionState = 0;
        rtime = 0.5f;
    }
}
