package app.styleable;

import com.garvivel.remote.parental.R;

public final class StyleableIds {

    // Attributes of ArrowView, by index: 0 = drawable, 1 = bottom weight, 2 = top weight.
    public static final int[] ARROW_VIEW = R.styleable.ArrowView;
}
