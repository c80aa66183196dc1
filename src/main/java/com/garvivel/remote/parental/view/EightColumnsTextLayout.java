/*
 * Fills the eight ColumnsLayout columns with centred TextViews and offers bulk setters that apply
 * one background colour, one text colour, or a list of texts across them. createCell fills the
 * textViews array during construction, so the setters reach all eight views afterward.
 */
package com.garvivel.remote.parental.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import app.family.header.FontCache;

public class EightColumnsTextLayout extends ColumnsLayout
{
    private TextView[] textViews = new TextView[8];

    public EightColumnsTextLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        buildColumns();
    }

    @Override
    protected View createCell(final int pos)
    {
        TextView cellView = new TextView(getContext());
        textViews[pos] = cellView;
        cellView.setTypeface(FontCache.loadTypeface(getContext(), "Regular"));
        cellView.setGravity(Gravity.CENTER);
        cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_4));
        cellView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return cellView;
    }

    public TextView[] getTextViews()
    {
        return textViews;
    }

    /**
     * colorRes is a colour resource id, resolved through ContextCompat for each view.
     */
    public void setBackgroundColorInAllColumns(int colorRes)
    {
        for (TextView tv : textViews)
        {
            tv.setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
        }
    }

    public void setTextColorInAllColumns(int colorRes)
    {
        for (TextView tv : textViews)
        {
            tv.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        }
    }

    /**
     * values[i] goes to column i. Passing fewer than eight values leaves the remaining columns
     * unchanged, while a ninth value throws ArrayIndexOutOfBoundsException.
     */
    public void setTextInAllColumns(CharSequence... values)
    {
        for (int i = 0; i < values.length; i++)
        {
            textViews[i].setText(values[i]);
        }
    }
}
