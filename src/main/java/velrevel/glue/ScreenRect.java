/*
 * Immutable value of four floats (left, top, width, height) with Kotlin data-class-style
 * accessors, copy, and value-based equality and hashing.
 */
package velrevel.glue;

public final class ScreenRect {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public ScreenRect(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * The componentN order matches the constructor, so destructuring yields left, top, width,
     * height.
     */
    public final float component1() {
        return this.left;
    }

    public final float component2() {
        return this.top;
    }

    public final float component3() {
        return this.width;
    }

    public final float component4() {
        return this.height;
    }

    /**
     * Every argument must be passed; this copy has no defaults and always returns a new instance.
     */
    public final ScreenRect copy(float left, float top, float width, float height) {
        return new ScreenRect(left, top, width, height);
    }

    @Override
    public final String toString() {
        return "ScreenRect(x=" + this.left + ", y=" + this.top + ", w=" + this.width + ", h=" + this.height + ")";
    }

    @Override
    public final int hashCode() {
        // The standard 31-multiplier combination over the four fields in declaration order stays
        // consistent with equals, since both go through Float bit patterns.
        int result = Float.hashCode(this.left);
        result = result * 31 + Float.hashCode(this.top);
        result = result * 31 + Float.hashCode(this.width);
        result = result * 31 + Float.hashCode(this.height);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ScreenRect)) {
            return false;
        } else {
            ScreenRect rect = (ScreenRect)other;
            // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
            if (Float.compare(this.left, rect.left) != 0) {
                return false;
            } else if (Float.compare(this.top, rect.top) != 0) {
                return false;
            } else if (Float.compare(this.width, rect.width) != 0) {
                return false;
            } else {
                return Float.compare(this.height, rect.height) == 0;
            }
        }
    }
}
