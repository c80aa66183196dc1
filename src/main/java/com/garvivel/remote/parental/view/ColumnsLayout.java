/*
 * Base class for a horizontal row of eight equally weighted columns, each holding a cell supplied
 * by a subclass through createCell. Every column after the first begins with a thin vertical
 * separator. Subclasses call buildColumns from their own constructor body; calling it here would
 * run createCell before the subclass's array fields are initialized.
 */
package com.garvivel.remote.parental.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

public abstract class ColumnsLayout extends LinearLayout
{
    public ColumnsLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void addCell(LinearLayout column, int pos)
    {
        // Position 0 gets no separator, so separators appear only between columns.
        if (pos != 0)
        {
            View separator = new View(getContext());
            separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.remote_secondary_very_light));
            separator.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(R.dimen.remote_separator), getResources().getDimensionPixelSize(R.dimen.icon_medium)));
            column.addView(separator);
        }

        column.addView(createCell(pos));
    }

    protected void buildColumns()
    {
        setOrientation(HORIZONTAL);

        for (int i = 0; i < 8; i++)
        {
            final LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(HORIZONTAL);
            addCell(column, i);

            LayoutParams params = new LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.icon_medium));
            // With no weight sum set, only the relative weights matter; equal weights of 1.25
            // across eight columns split the width evenly.
            params.weight = 1.25f;
            column.setLayoutParams(params);
            addView(column);
        }
    }

    abstract View createCell(final int pos);
}
