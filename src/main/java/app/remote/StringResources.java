/*
 * Exposes the changes-saved string resource id used by AsyncApiClient.showToast.
 */
package app.remote;

import com.garvivel.remote.parental.R;

public final class StringResources {
    public static final int changesSaved = R.string.changes_saved;
}
