// Stand-in for Audio360's TBQuat, a rotation quaternion; see AudioEngine.
package com.twobigears.audio360;

public class TBQuat {
    float x;
    float y;
    float z;
    float w = 1;

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public void setW(float w) {
        this.w = w;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
