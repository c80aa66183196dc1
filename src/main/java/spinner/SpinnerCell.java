package spinner;

import android.content.Context;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * One cell of an eight-column spinner row: a drop-down whose items the row's binder supplies.
 */
public class SpinnerCell extends AppCompatSpinner {

    public SpinnerCell(Context context) {
        super(context);
    }
}
