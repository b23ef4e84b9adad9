/*
 * Holds three integer resource ids for small, medium and large sizes.
 */
package resids;

public final class SizeRes {
    public static final int sizeSmall = 2131165347;
    public static final int sizeMedium = 2131165348;
    public static final int sizeLarge = 2131165349;
}
