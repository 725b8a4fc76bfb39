/*
 * Base type that only stores the orientation value its subclasses pass up.
 */
package app.carousel;

public abstract class KeylineBase {
    public final int orientation;

    public KeylineBase(int orientation) {
        this.orientation = orientation;
    }
}
