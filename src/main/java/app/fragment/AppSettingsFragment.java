package app.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.account.Account;
import app.apps.AccountType;
import app.apps.ChildRules;
import app.drawer.ContentFragment;
import app.text.RoundedBitmapUtil;

import com.garvivel.remote.parental.RemoteMainActivity;

import java.io.FileNotFoundException;

/**
 * Every UI helper here casts getActivity() to RemoteMainActivity, so the host activity must be one
 * or these calls throw ClassCastException.
 */
public abstract class AppSettingsFragment extends Fragment implements ContentFragment
{
	protected Account settings;

	public void setSettings(Account newSettings)
	{
		settings = newSettings;
	}

	protected void setTitle(String title)
	{
		((RemoteMainActivity) getActivity())
			.getTitleView().setText(title);
	}

	/**
	 * Falls back to a bundled drawable only on FileNotFoundException: equip_partage for shared
	 * entries, ajouter_photo otherwise. The kind badge is ic_app_kids only for AppKids, and
	 * ic_app_ado for any other type.
	 */
	protected void bindAppIcon(ChildRules child)
	{
		((RemoteMainActivity) getActivity()).getChildPhotoContainer().setVisibility(View.VISIBLE);
		ImageView photoView = ((RemoteMainActivity) getActivity()).getChildPhotoImage();
		try
		{
			Bitmap bm = child.getPicture(getActivity());
			photoView.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), bm));
		}
		catch(FileNotFoundException e)
		{
			Bitmap defaultPicture;
			if(child.isShared())
				defaultPicture = BitmapFactory.decodeResource(getContext().getResources(), com.garvivel.remote.parental.R.drawable.equip_partage);
			else
				defaultPicture = BitmapFactory.decodeResource(getContext().getResources(), com.garvivel.remote.parental.R.drawable.ajouter_photo);
			photoView.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), defaultPicture));
		}
		ImageView kind = ((RemoteMainActivity) getActivity()).getChildKindImage();
		if(child.getAccountType() == AccountType.AppKids)
			kind.setImageDrawable(ContextCompat.getDrawable(getContext(), com.garvivel.remote.parental.R.drawable.ic_app_kids));
		else
			kind.setImageDrawable(ContextCompat.getDrawable(getContext(), com.garvivel.remote.parental.R.drawable.ic_app_ado));
	}

	/**
	 * Overridden method have to call the super method or manage the settings instance
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// With null settings the "AppSettings" key is left out, so restoring code must allow for
		// it to be missing.
		if(settings != null)
			outState.putSerializable("AppSettings", settings);
	}

	protected ActionBar getActionBarCompat()
	{
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	protected void hideChildPhoto()
	{
		((RemoteMainActivity) getActivity()).getChildPhotoContainer().setVisibility(View.GONE);
	}

	public String getSubtitle()
	{
		return null;
	}

	@Override
	public void onRefresh()
	{

	}

	/**
	 * Back press handed over by the activity. A screen inside another screen (a pager page) hands
	 * it to that screen; otherwise the back stack is popped, unless its top entry is the family
	 * screen's ("MyFamily"), which handles back itself. Screens that override it call it first.
	 */
	@Override
	public void onBackPressed()
	{
		if(getParentFragment() instanceof ContentFragment)
		{
			((ContentFragment) getParentFragment()).onBackPressed();
			return;
		}
		FragmentManager manager = getFragmentManager();
		int count = manager == null ? 0 : manager.getBackStackEntryCount();
		if(count > 0 && !"MyFamily".equals(manager.getBackStackEntryAt(count - 1).getName()))
			manager.popBackStack();
	}
}
