package contactlist;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.dialog.ContactListController;
import app.dialog2.PhoneNumberBlockDialog;
import app.fragment.AppSettingsFragment;

/**
 * The child's phone contacts, in two tabs: all contacts, where each row blocks or unblocks, and
 * the blocked ones, where rows can only be unblocked. A search field narrows both to the names
 * that contain its text. Changes are kept in the child's lists and sent when the screen is left; a
 * number typed in the block dialog is sent at once.
 */
public class ContactListFragment extends AppSettingsFragment {

    private ContactListController controller;
    private ListView listView;
    private ListAdapter allContactsAdapter;
    private ListAdapter blockedContactsAdapter;

    public static ContactListFragment newInstance(ContactListController controller, Account settings) {
        ContactListFragment fragment = new ContactListFragment();
        fragment.setSettings(settings);
        fragment.controller = controller;
        return fragment;
    }

    private void onSearchChanged(String text) {
        if (text.isEmpty()) {
            controller.clearSearch();
        } else {
            controller.filterContacts(text);
        }
        ((BaseAdapter) allContactsAdapter).notifyDataSetChanged();
        ((BaseAdapter) blockedContactsAdapter).notifyDataSetChanged();
    }

    private void showTab(int position) {
        listView.setAdapter(position == 0 ? allContactsAdapter : blockedContactsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            container.removeAllViews();
        }

        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);

        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.contact_list_title));
            bindAppIcon(controller.getChild());
        }

        // Both adapters are made here: a change in either list redraws both.
        allContactsAdapter = controller.getAllContactsAdapter(inflater);
        blockedContactsAdapter = controller.getBlockedAdapter(inflater);

        listView = view.findViewById(R.id.contact_list_listView);

        TabLayout tabLayout = view.findViewById(R.id.contact_list_tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.contact_list_tab_all));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.contact_list_tab_blocked));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showTab(tabLayout.getSelectedTabPosition() == 1 ? 1 : 0);

        EditText searchField = view.findViewById(R.id.contact_list_search_editText);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchChanged(s.toString());
            }
        });

        // A typed number is blocked at once by the dialog, which adds it to the child's rules; the
        // lists are then rebuilt from those rules.
        view.findViewById(R.id.contact_list_block_number_button).setOnClickListener(v ->
                PhoneNumberBlockDialog.newInstance(settings, number -> controller.reloadContacts(), controller.getChild())
                        .show(getFragmentManager(), null));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sends the blocks and unblocks made here; nothing is sent when there are none.
        controller.syncPhoneNumbers();
    }
}
