/*
 * Holds one raw resource id constant used for a rating dialog theme.
 */
package app.resources;

public final class ResourceIds {

    public static final int ratingDialogTheme =
            2131230923;
}
