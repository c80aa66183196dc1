/*
 * Builds a fixed row of eight equally weighted columns at icon height. Column 0 holds a centred
 * text label in the Regular font asset, and columns 1 to 7 each hold a separator followed by a
 * blank View. The cells array records these eight content views by position so callers can fetch
 * and style them through getCells, while columns keeps the containers. Everything is built in the
 * constructor, so both arrays are fully populated once it returns.
 */
package com.garvivel.remote.parental.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.percent.WidthBasedPercentRelativeLayout;
import com.garvivel.remote.parental.R;

public class EightColumnsLinearLayout extends LinearLayout
{
    /**
     * Index matches column position, and index 0 is the same object as firstCell.
     */
    private View[] cells = new View[8];

    private LinearLayout[] columns = new LinearLayout[8];
    private TextView firstCell;
    private WidthBasedPercentRelativeLayout percentLayout = null;

    public EightColumnsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        buildColumns();
    }

    private void buildColumns()
    {
        setOrientation(HORIZONTAL);

        for (int i = 0; i < 8; i++)
        {
            LinearLayout column = new LinearLayout(getContext());
            columns[i] = column;
            column.setOrientation(HORIZONTAL);
            populateColumn(column, i);
            // A zero width lets the weight decide the width; the height is fixed to icon_medium.
            LayoutParams params = new LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.icon_medium));
            params.weight = 1.25f;
            column.setLayoutParams(params);
            addView(column);
        }
    }

    private void populateColumn(LinearLayout column, int pos)
    {
        if (pos == 0)
        {
            firstCell = new TextView(getContext());
            cells[0] = firstCell;
            firstCell.setGravity(Gravity.CENTER);
            // The typeface is read from assets each time the row is built; if the asset file is
            // absent, createFromAsset throws.
            final Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Regular.otf");
            firstCell.setTypeface(typeface);
            firstCell.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
            firstCell.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_4));
            firstCell.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            column.addView(firstCell);
        }
        else
        {
            // The separator is remote_separator wide and as tall as the row.
            View separator = new View(getContext());
            separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.remote_secondary_very_light));
            separator.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(R.dimen.remote_separator), getResources().getDimensionPixelSize(R.dimen.icon_medium)));
            column.addView(separator);

            // MATCH_PARENT makes this placeholder fill the rest of the column after the separator.
            View cellView = new View(getContext());
            cells[pos] = cellView;
            cellView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            column.addView(cellView);
        }
    }

    /**
     * Returns the internal array itself, so writes to it change what this layout holds.
     */
    public View[] getCells()
    {
        return cells;
    }
}
