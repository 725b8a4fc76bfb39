/*
 * Mutable layout of one editor slot; scale factors are fractions where 1.0 is shown as 100%.
 */
package com.pridevia.app;

public final class LayerTransform {
    public float left;
    public float top;
    public float scaleX;
    public float scaleY;
    public int zOrder;
    public boolean selected;
}
