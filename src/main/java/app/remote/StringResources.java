package app.remote;

public final class StringResources {
    /**
     * Android string resource ID, passed to Context.getString by showToast.
     */
    public static final int defaultErrorMessage = 2131886893;
}
