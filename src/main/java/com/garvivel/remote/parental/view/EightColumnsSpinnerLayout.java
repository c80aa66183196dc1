/*
 * Fills the eight columns built by ColumnsLayout with transparent SpinnerCell views and records
 * each one by column position, so getSpinners returns them in order. createLabel is a separate
 * factory for centred text labels in a header or inactive colour. It does not attach the label to
 * any parent.
 */
package com.garvivel.remote.parental.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import app.family.header.FontCache;
import spinner.SpinnerCell;

public class EightColumnsSpinnerLayout extends ColumnsLayout
{
    /**
     * This initializer runs before the constructor body calls buildColumns, so createCell can
     * store into the array.
     */
    private SpinnerCell[] spinners = new SpinnerCell[8];

    public EightColumnsSpinnerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        buildColumns();
    }

    @Override
    protected View createCell(final int pos)
    {
        final SpinnerCell spinnerCell = new SpinnerCell(getContext());
        spinnerCell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.remote_transparent));
        spinnerCell.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // buildColumns passes positions 0 to 7, which match the array length.
        spinners[pos] = spinnerCell;
        return spinnerCell;
    }

    public TextView createLabel(boolean header)
    {
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        final Typeface typeface = FontCache.loadTypeface(getContext(), "Regular");
        label.setTypeface(typeface);
        // A header label uses remote_secondary; any other label uses remote_inactive.
        label.setTextColor(ContextCompat.getColor(getContext(), header ? R.color.remote_secondary : R.color.remote_inactive));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_4));
        // Returned without layout params or a parent; the caller must add it.
        return label;
    }

    public SpinnerCell[] getSpinners()
    {
        return spinners;
    }
}
