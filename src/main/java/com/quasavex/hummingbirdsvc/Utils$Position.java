package com.quasavex.hummingbirdsvc;

/**
 * A touchpad or rocker sample. kind is 0 for the touchpad and 1 for the rocker.
 */
public class Utils$Position {
    public int x;
    public int y;
    private final int kind;

    public Utils$Position(int x, int y, int kind) {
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

    public Utils$Position sub(Utils$Position other) {
        return new Utils$Position(x - other.x, y - other.y, kind);
    }
}
