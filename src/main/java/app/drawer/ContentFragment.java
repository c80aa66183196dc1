package app.drawer;

/**
 * A screen shown in the activity's fragment container. The activity hands it the back presses it
 * does not handle itself.
 */
public interface ContentFragment {

    void onBackPressed();

    void onRefresh();
}
