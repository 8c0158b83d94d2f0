/*
 * Holds two public constant arrays of integer attribute ids; final fixes only each array
 * reference, so their elements remain writable.
 */
package app.resources;

/**
 * Styleable attribute id arrays.
 */
public final class StyleAttrs {

    public static final int[] themeAttrIds= new int[] {
        2130968926,
       2130969131
    };

    public static final int[] widgetAttrIds=new int[] {
        16842931,
       2130968931,
       2130968932,
       2130968933,
       2130968977,
       2130968986,
        2130968987
    };
}
