/*
 * Holds the per-stroke state a touchpad or rocker swipe is worked out from: Position is one x, y
 * sample tagged with its device kind, and SwipeDataHelper keeps a stroke's positions, timings,
 * flags and repeat countdown, with reset readying it for the next stroke.
 */
package com.quasavex.hummingbirdsvc;

/**
 * Touchpad and rocker helpers of the controller client.
 */
public class Utils {
    /**
     * A touchpad or rocker sample. kind is 0 for the touchpad and 1 for the rocker.
     */
    public static class Position {
        public int x;
        public int y;
        /**
         * Final, and carried into every Position that sub makes, so a difference keeps its
         * source's kind.
         */
        private final int kind;

        public Position(int x, int y, int kind) {
            this.x = x;
            this.y = y;
            this.kind = kind;
        }

        /**
         * A lifted finger or a released rocker reads (0, 0).
         */
        public boolean isZeroValue() {
            return x == 0 && y == 0;
        }

        /**
         * Returns a new Position and leaves both operands unchanged; e.g. (160, 120) minus (100,
         * 100) gives (60, 20).
         */
        public Position sub(Position other) {
            return new Position(x - other.x, y - other.y, kind);
        }
    }

    /**
     * One stroke of a touchpad (kind 0) or a rocker (kind 1), as ControllerClient tracks it.
     */
    public static class SwipeDataHelper {
        private final int kind;
        public Position touchPosition;
        public Position touchDownPosition;
        public Position touchUpPosition;
        public Position swipeData;
        public boolean touchClock;
        public boolean isVertical;
        public boolean isHorizontal;
        public boolean rockerState;
        public long startTime;
        public long endTime;
        public int swipeDirectionState;
        /** Countdown to the next rocker repeat; 0.5 is the repeat interval. */
        public float rtime;

        public SwipeDataHelper(int kind) {
            this.kind = kind;
            // Calling reset here means no Position field is null once the helper exists.
            reset();
        }

        /**
         * Readies the helper for the next stroke. isVertical and isHorizontal keep their values.
         */
        public void reset() {
            // reset also leaves startTime and endTime as they were, and it allocates fresh
            // Positions rather than zeroing the old ones.
            touchPosition = new Position(0, 0, kind);
            touchDownPosition = new Position(0, 0, kind);
            touchUpPosition = new Position(0, 0, kind);
            swipeData = new Position(0, 0, kind);
            touchClock = false;
            rockerState = false;
            swipeDirectionState = 0;
            rtime = 0.5f;
        }
    }
}
