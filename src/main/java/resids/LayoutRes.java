/*
 * Holds one integer layout resource id constant.
 */
package resids;

public final class LayoutRes {

    public static final int layout = 2130969265;
}
