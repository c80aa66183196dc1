/*
 * Lists the account's children with one extra final row for the kids space. bindChildItem fills
 * each row from the settings' child profiles at that position. Taps send the position to
 * ChildListListener, and swipe-to-refresh calls its onRefresh. Contact-sync events and
 * picked-picture URIs rebind every row. onResume registers for contact events and marks this
 * fragment as current; onPause reverses both and hands control back to the parent.
 */
package app.child;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import app.account.Account;
import app.actions.BaseLoginFragment;
import app.api.SyncManager;
import app.apps.ChildRules;
import app.apps.AccountType;
import app.drawer.ContentFragment;
import app.styleable.AnalyticsTracker;
import app.styleable.PhotoPickerActivity;

import java.io.FileNotFoundException;

public class ChildListFragment extends BaseLoginFragment implements PhotoPickerActivity.UriListener, SyncManager.ContactListener {

    /**
     * Positions are raw list rows: 0 to n-1 are children in profile order, and n is the kids space
     * row.
     */
    public interface ChildListListener {
        void onItemSelected(int position);

        void onRefresh();
    }

    private ListView listView;
    /**
     * Set only through newInstance; it receives row taps and swipe refreshes.
     */
    private ChildListListener listener;

    /**
     * The child is captured when the row is bound, so the picker opens for that profile. The
     * position must be a child index; this is only called from the child branch, never for the
     * kids space row.
     */
    private View.OnClickListener addPictureClickListener(int position) {
        ChildRules child = settings.getChildProfiles().get(position);
        return v -> pickPhoto(child, v);
    }

    private View.OnClickListener itemClickListener(int position) {
        return v -> notifyItemSelected(position, v);
    }

    /**
     * The account supplies the child profiles that both getCount and bindChildItem read.
     */
    public static ChildListFragment newInstance(Account account, ChildListListener listener) {
        ChildListFragment fragment = new ChildListFragment();
        fragment.setSettings(account);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Passes this fragment as the URI listener, so onUriReady rebinds the list once a picture is
     * picked.
     */
    private void pickPhoto(ChildRules child, View v) {
        ((PhotoPickerActivity)getActivity()).showPhotoDialog(child, this);
    }

    private void notifyItemSelected(int position, View v) {
        listener.onItemSelected(position);
    }

    private void requestRefresh() {
        listener.onRefresh();
    }

    /**
     * Row views are recycled, so each branch resets every view it touches. For example, the kids
     * space row hides the kind icon, and a child row with devices makes it visible again.
     */
    private void bindChildItem(View view, int position) {
        ImageView childImageView = view.findViewById(R.id.child_list_item_picture_imageView);
        ImageView reqImageView = view.findViewById(R.id.child_list_item_requestIcon_imageView);
        TextView childNameTextView = view.findViewById(R.id.child_list_item_name_textView);
        TextView childRequestCountTextView = view.findViewById(R.id.child_list_item_requestCount_textView);
        ImageView childKindImageView = view.findViewById(R.id.chid_list_item_product_imageView);
        TextView childPilotModeTextView = view.findViewById(R.id.chid_list_item_pilotMode_textView);
        TextView childRegisteredDevicesTextView = view.findViewById(R.id.child_list_item_requestLabel_textView);

        if (position == settings.getChildProfiles().size()) { // Special case for the last item KidsSpace
            childKindImageView.setVisibility(View.INVISIBLE);
            childNameTextView.setText(getString(R.string.kids_space));
            childImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.espace_enfant));
            childRequestCountTextView.setText("");
            childPilotModeTextView.setText("");
            childRegisteredDevicesTextView.setText("");
            reqImageView.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.list_item_child_icon_add_picture_container).setVisibility(View.INVISIBLE);
        } else { // All other items are Child
            ChildRules child = settings.getChildProfiles().get(position);
            childNameTextView.setText(child.getName());
            // A child with no devices shows only its name and picture; counts, mode and
            // icons are blanked or hidden.
            if (child.getDeviceList().isEmpty()) {
                childRequestCountTextView.setText("");
                childPilotModeTextView.setText("");
                childRegisteredDevicesTextView.setText("");
                reqImageView.setVisibility(View.INVISIBLE);
                childKindImageView.setVisibility(View.INVISIBLE);
            } else { // Normal case of a Child
                childKindImageView.setVisibility(View.VISIBLE);
                if (child.getAccountType() == AccountType.AppKids) {
                    childKindImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dashboard_kids));
                } else {
                    childKindImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dashboard_ado));
                }

                reqImageView.setVisibility(View.VISIBLE);
                int messageCount = child.getPendingRequests();
                childRequestCountTextView.setText(String.valueOf(messageCount));
                // Unlike the chart header, the count is passed both to pick the plural form and as
                // the format argument.
                childRegisteredDevicesTextView.setText(getResources().getQuantityString(R.plurals.child_list_notification, messageCount, messageCount));

                // Pilot mode 3 while the contacts are still loading shows the reload title instead of
                // the coaching title.
                if (child.getWebfilterMode() == 3 && child.isContactsLoading()) {
                    childPilotModeTextView.setText(getString(R.string.dialog_reload_in_progress_title));
                } else {
                    childPilotModeTextView.setText(child.buildCoachingTitle(getContext()));
                }
            }
            // The picture is bound for every child, including children with no devices.
            try {
                Bitmap bmp = child.loadPicture(getActivity());
                childImageView.setImageBitmap(bmp);
                view.findViewById(R.id.list_item_child_icon_add_picture_container).setVisibility(View.INVISIBLE);
            } catch (FileNotFoundException e) {
                if (child.isShared()) {
                    childImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.equip_partage));
                } else {
                    childImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ajouter_photo));
                }
                view.findViewById(R.id.list_item_child_icon_add_picture_container).setVisibility(View.VISIBLE);
                // The add-picture tap handler is set only when no stored picture exists; otherwise
                // its container is hidden.
                view.findViewById(R.id.list_item_child_icon_add_picture_container).setOnClickListener(addPictureClickListener(position));
            }
        }

        // Every row, including the kids space row, reports its position on tap.
        view.setOnClickListener(itemClickListener(position));
    }

    @Override
    public void onContact(ChildRules child) {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onUriReady(Uri uri) {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logged each time the view is created, not each time the page is shown.
        AnalyticsTracker.logMessage("[Page] Child List");

        View view = inflater.inflate(R.layout.fragment_child_list, container, false);

        listView = view.findViewById(R.id.child_listView);
        // Rows are bound by position alone, so getItem and getItemId return placeholders. With 3
        // children the count is 4, and position 3 is the kids space row.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // No account or no child list gives an empty list instead of failing; otherwise
                // the kids space row follows the children.
                return (ChildListFragment.this.settings == null || ChildListFragment.this.settings.getChildProfiles() == null)? 0 : ((ChildListFragment.this.settings.getChildProfiles().size() + 1));
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row is reused only if one exists; bindChildItem then overwrites or
                // resets all of its views.
                View rootView = (view != null) ? view : LayoutInflater.from(getActivity()).inflate(R.layout.list_item_child, viewGroup, false);
                bindChildItem(rootView, i);
                return rootView;
            }
        });

        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(() -> requestRefresh());

        return view;
    }

    /**
     * Removal mirrors the registration in onResume; the family screen becomes the current
     * fragment again, as this page also pauses when the pager drops it.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((RemoteMainActivity)getActivity()).getSyncManager().removeContactListener(this);
        ((RemoteMainActivity)getActivity()).setCurrentFragment((ContentFragment) getParentFragment());
    }

    @Override
    public void onResume() {
        // Registration here is undone in onPause; the activity is also told this is the current
        // page, whose back presses go on to the family screen that holds it. Rows bound before
        // the registration are bound again, as the sync may have gone on meanwhile.
        super.onResume();
        ((RemoteMainActivity)getActivity()).getSyncManager().addContactListener(this);
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        ((RemoteMainActivity)getActivity()).setCurrentFragment(this);
    }
}
