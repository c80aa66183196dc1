package app.family.header;

import android.view.View;
import android.widget.TextView;

import app.apps.ChildRules;

import com.garvivel.remote.parental.R;

import java.util.ArrayList;

public class FamilyHeaderView
{
	private ArrayList<ChildRules> items;
	private OnPageSelectedListener listener;
	private View headerView;
	private TextView leftText;
	private TextView centerText;
	private TextView rightText;
	private View rightContainer;

	public FamilyHeaderView(ArrayList<ChildRules> children)
	{
		// The list is kept, not copied, and showPage reads its current contents.
		items = children;
	}

	private void onPreviousClick(int pos, View v)
	{
		if(listener != null)
			listener.onPageSelected(pos - 1);
	}

	private void onNextClick(int pos, View v)
	{
		if(listener != null)
			listener.onPageSelected(pos + 1);
	}

	/**
	 * Must run before showPage, which uses every view found here.
	 */
	public FamilyHeaderView bindViews(View rootView)
	{
		headerView = rootView.findViewById(R.id.my_family_transparent_header);
		leftText = rootView.findViewById(R.id.my_family_header_left_textView);
		centerText = rootView.findViewById(R.id.my_family_header_center_textView);
		rightText = rootView.findViewById(R.id.my_family_header_right_textView);
		rightContainer = rootView.findViewById(R.id.my_family_header_right_container);
		return this;
	}

	public FamilyHeaderView setOnPageSelectedListener(OnPageSelectedListener listener)
	{
		this.listener = listener;
		return this;
	}

	/**
	 * Page 0 hides the header. Page pos shows page pos-1 on the left (my_family for page 1), child
	 * pos-1 in the centre and child pos on the right, which is hidden on the last child's page
	 * and on the kids space page after it.
	 * With three children, page 2 shows children 0, 1 and 2.
	 */
	public void showPage(final int pos)
	{
		if(pos == 0)
			headerView.setVisibility(View.GONE);
		else
		{
			headerView.setVisibility(View.VISIBLE);
			leftText.setOnClickListener(v -> onPreviousClick(pos, v));
			if(pos >= items.size())
				rightContainer.setVisibility(View.INVISIBLE);
			else
			{
				rightContainer.setVisibility(View.VISIBLE);
				rightText.setText(items.get(pos).getName());
				rightContainer.setOnClickListener(v -> onNextClick(pos, v));
			}

			if(pos == 1)
				leftText.setText(headerView.getContext().getText(R.string.my_family));
			else
				leftText.setText(items.get(pos - 2).getName());

			if(pos == items.size() + 1)
				centerText.setText(headerView.getContext().getText(R.string.kids_space));
			else
				centerText.setText(items.get(pos - 1).getName());
		}
	}

	public interface OnPageSelectedListener
	{
		void onPageSelected(int pageIndex);
	}
}
