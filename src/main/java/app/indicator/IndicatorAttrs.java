/*
 * Holds one constant array of six int values, built once when the class loads.
 */
package app.indicator;

public final class IndicatorAttrs {
    public static final int[] ATTRS;
    
    static {
        ATTRS = new int[] { 2130903502, 2130903506, 2130903688, 2130903692, 2130903699, 2130903703 };
    }
}
