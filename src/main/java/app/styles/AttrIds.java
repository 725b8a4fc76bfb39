/*
 * Holds five public static arrays of attribute resource ids. final fixes only the array
 * references, so the array contents stay writable. paddingAttrs and colorAttrs start with the same
 * id.
 */
package app.styles;

public abstract class AttrIds {
    public static final int[] paddingAttrs = new int[]{16843173, 16843551, 16844359, 2130968639, 2130969240};
    public static final int[] carouselAttrs = new int[]{2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135};
    public static final int[] shapeAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969127, 2130969136, 2130969137, 2130969138, 2130969892};
    public static final int[] textAppearanceAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] colorAttrs = new int[]{16843173, 16844052};
}
