/*
 * Exposes the line-height-enabled text appearance attribute id as a constant.
 */
package resources;

import com.garvivel.remote.parental.R;

public final class AttrIds {

    public static final int LINE_HEIGHT_ENABLED = R.attr.textAppearanceLineHeightEnabled;
}
