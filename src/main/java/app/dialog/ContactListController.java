/*
 * Keeps the child's sorted contacts and the subset marked blocked, and renders both through two
 * lazily created adapters whose rows carry first-letter section headers and a block checkbox. A
 * change in block state is written to the ChildProfile and to the local lists, and
 * syncContactBlockState moves it into the profile's newly-blocked or newly-unblocked list.
 * filterContacts builds the search lists from contacts whose name contains the filter, clearSearch
 * drops them, and reloadContacts rebuilds the base lists from the child. unblockContact notifies
 * both adapters, so both must have been created before a blocked row's checkbox is clicked.
 */
package app.dialog;

import app.device.ChildProfile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.garvivel.percent.WidthBasedPercentRelativeLayout;
import com.garvivel.remote.parental.R;

import app.api.PhoneNumberApi;

import contactlist.ContactListFragment;

import java.util.ArrayList;
import java.util.Collections;

import app.account.Account;

import app.apps.ChildRules;

/**
 * Backs two contact lists. The full list uses the all-contacts adapter, where rows toggle between
 * blocked and unblocked. The blocked list uses the blocked adapter, where rows can only be
 * unblocked. A non-null searchResults or searchCheckedResults means a search is active, and the
 * adapters then show those lists instead.
 */
public class ContactListController extends FragmentNavigator {

    private final ChildRules child;
    private final Account settings;
    private final Context context;
    /**
     * Kept in the child's sorted order, because the header logic compares the first letters of
     * neighbouring rows.
     */
    private ArrayList<ChildProfile> contacts;
    /**
     * Each adapter is created on the first call to its getter and reused after that.
     */
    private BaseAdapter allContactsAdapter;
    private BaseAdapter blockedAdapter;
    /**
     * Holds the contacts whose flag is blocked, kept sorted after every add so that letter groups
     * stay together.
     */
    private final ArrayList<ChildProfile> checkedContacts = new ArrayList<ChildProfile>();
    /**
     * Null when no search is active. Otherwise it holds the matching contacts, in the order of
     * contacts.
     */
    private ArrayList<ChildProfile> searchResults;
    /**
     * Null when no search is active. Otherwise it holds the blocked contacts among the search
     * matches.
     */
    private ArrayList<ChildProfile> searchCheckedResults;

    public ContactListController(Context context, ChildRules child, Account settings) {
        this.context = context;
        this.child = child;
        this.settings = settings;
        // A new list is built here, so reloadContacts can replace it without changing the child's
        // collection.
        contacts = new ArrayList(child.getSortedContacts());

        // Seeds the blocked list from the contacts' current flags, in the same sorted order.
        for (ChildProfile contact : contacts) {
            if (contact.isBlocked()) {
                checkedContacts.add(contact);
            }
        }
    }

    // Moves the contact between the account's blocked and unblocked lists to match its state
    private void syncContactBlockState(ChildProfile contact) {
        // A contact that is now blocked is appended to newly-blocked and dropped from
        // newly-unblocked, and the reverse happens for an unblocked contact. The contains checks
        // keep both lists free of duplicates, and a contact already in the list that matches its
        // state is left alone.
        if (contact.isBlocked() && !contact.getProfile().getNewlyBlocked().contains(contact)) {
            contact.getProfile().getNewlyBlocked().add(contact);
            contact.getProfile().getNewlyUnblocked().remove(contact);
        } else if (!contact.isBlocked() && !contact.getProfile().getNewlyUnblocked().contains(contact)) {
            contact.getProfile().getNewlyBlocked().remove(contact);
            contact.getProfile().getNewlyUnblocked().add(contact);
        }
    }

    /**
     * True when row i ends its letter group, so that row gets the bottom margin. The last row
     * throws on get(i + 1) and so counts as a group end. Empty or null names count as letter 0,
     * and the comparison is case-sensitive. Example: "adam" followed by "Anna" gives 'a' != 'A',
     * so the result is true.
     */
    private boolean hasLetterChangeAfter(int i) {
        ChildProfile contact = searchCheckedResults == null ? checkedContacts.get(i) : searchCheckedResults.get(i);
        ChildProfile nextContact;
        try {
            nextContact = searchCheckedResults == null ? checkedContacts.get(i + 1) : searchCheckedResults.get(i + 1);
        } catch (IndexOutOfBoundsException exc) {
            return true;
        }
        char cur = TextUtils.isEmpty(contact.getName()) ? 0 : contact.getName().charAt(0);
        char next = TextUtils.isEmpty(nextContact.getName()) ? 0 : nextContact.getName().charAt(0);
        return cur != next;
    }

    /**
     * Compares row i with the row before it. Callers use it only for i > 0, because i = 0 would
     * read index -1.
     */
    private boolean isLetterHeaderNeeded(int i) {
        ChildProfile contact = searchCheckedResults == null ? checkedContacts.get(i) : searchCheckedResults.get(i);
        ChildProfile previousContact = searchCheckedResults == null ? checkedContacts.get(i - 1) : searchCheckedResults.get(i - 1);
        char c = TextUtils.isEmpty(contact.getName()) ? 0 : contact.getName().charAt(0);
        char previousC = TextUtils.isEmpty(previousContact.getName()) ? 0 : previousContact.getName().charAt(0);
        return c != previousC;
    }

    /**
     * The same group-end rule, applied to searchResults during a search and to contacts otherwise.
     */
    private boolean hasFilteredLetterChangeAfter(int i) {
        ChildProfile contact = searchResults == null ? contacts.get(i) : searchResults.get(i);
        ChildProfile nextContact;
        try {
            nextContact = searchResults == null ? contacts.get(i + 1) : searchResults.get(i + 1);
        } catch (IndexOutOfBoundsException exc) {
            return true;
        }
        char cur = TextUtils.isEmpty(contact.getName()) ? 0 : contact.getName().charAt(0);
        char next = TextUtils.isEmpty(nextContact.getName()) ? 0 : nextContact.getName().charAt(0);
        return cur != next;
    }

    /**
     * The same header rule, applied to searchResults during a search and to contacts otherwise.
     */
    private boolean isFilteredLetterHeaderNeeded(int i) {
        ChildProfile contact = searchResults == null ? contacts.get(i) : searchResults.get(i);
        ChildProfile previousContact = searchResults == null ? contacts.get(i - 1) : searchResults.get(i - 1);
        char c = TextUtils.isEmpty(contact.getName()) ? 0 : contact.getName().charAt(0);
        char previousC = TextUtils.isEmpty(previousContact.getName()) ? 0 : previousContact.getName().charAt(0);
        return c != previousC;
    }

    /**
     * The contact stays in contacts and searchResults and only leaves the blocked lists. Both
     * adapters are refreshed, so the row disappears from the blocked list and shows unchecked in
     * the full list.
     */
    private void unblockContact(ChildProfile contact, View v) {
        contact.setBlocked(false);
        checkedContacts.remove(contact);
        if (searchCheckedResults != null) {
            searchCheckedResults.remove(contact);
        }
        syncContactBlockState(contact);
        allContactsAdapter.notifyDataSetChanged();
        blockedAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the row's views in place and then flips the flag. The adapter is not notified here.
     */
    private void toggleContactBlock(ChildProfile contact, TextView name, ImageView imgView, TextView status, View v) {
        if (contact.isBlocked()) {
            name.setTextColor(ContextCompat.getColor(context, R.color.listview_unblocked_item));
            imgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked));
            status.setVisibility(View.GONE);
            contact.setBlocked(false);
        } else {
            name.setTextColor(ContextCompat.getColor(context, R.color.listview_blocked_item));
            imgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_checked));
            status.setVisibility(View.VISIBLE);
            contact.setBlocked(true);
        }
        // Membership is toggled by presence, not by the new flag. This matches the flag only while
        // checkedContacts holds exactly the blocked contacts.
        if (checkedContacts.contains(contact)) {
            checkedContacts.remove(contact);
        } else {
            checkedContacts.add(contact);
            // Re-sorting keeps the blocked list in letter order for the header checks. It depends
            // on ChildProfile being Comparable.
            Collections.sort(checkedContacts);
        }
        // During a search, the search's blocked list is kept in step in the same way.
        if (searchCheckedResults != null && searchCheckedResults.contains(contact)) {
            searchCheckedResults.remove(contact);
        } else if (searchCheckedResults != null) {
            searchCheckedResults.add(contact);
            Collections.sort(searchCheckedResults);
        }
        syncContactBlockState(contact);
    }

    /**
     * Renders row i of the blocked list, or of the search's blocked list during a search. Every
     * row is drawn as blocked, and its checkbox can only unblock.
     */
    private View getBlockedContactView(int i, View convertView, ViewGroup parent, LayoutInflater layoutInflater) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_contact_management, parent, false);
        }

        // Row views are recycled, so every visibility, margin and text below is set on each call,
        // not only when the view is first inflated.
        View dividerTop = convertView.findViewById(R.id.list_item_content_management_vertical_separator);
        dividerTop.setVisibility(View.INVISIBLE);

        ChildProfile contact = searchCheckedResults == null ? checkedContacts.get(i) : searchCheckedResults.get(i);


        View headerLayout = convertView.findViewById(R.id.list_item_letter_header_container);
        TextView letterHeader = convertView.findViewById(R.id.list_item_content_management_letter_header);
        // The first row always shows a header. A later row shows one only when its first letter
        // differs from the previous row's. An empty name gives an empty header.
        if (i == 0) {
            headerLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(contact.getName())) {
                letterHeader.setText("");
            } else {
                letterHeader.setText(String.valueOf(contact.getName().charAt(0)));
            }
        } else if (isLetterHeaderNeeded(i)) {
            headerLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(contact.getName())) {
                letterHeader.setText("");
            } else {
                letterHeader.setText(String.valueOf(contact.getName().charAt(0)));
            }
        } else {
            headerLayout.setVisibility(View.GONE);
        }

        WidthBasedPercentRelativeLayout layout = convertView.findViewById(R.id.layout_with_elevation);
        // The last row of each letter group gets a small bottom margin that separates it from the
        // next group.
        if (hasLetterChangeAfter(i)) {
            ((ViewGroup.MarginLayoutParams) layout.getLayoutParams()).bottomMargin = convertView.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
        } else {
            ((ViewGroup.MarginLayoutParams) layout.getLayoutParams()).bottomMargin = 0;
        }

        TextView name = convertView.findViewById(R.id.list_item_content_management_title);
        name.setTextColor(ContextCompat.getColor(context, R.color.listview_unblocked_item));
        TextView number = convertView.findViewById(R.id.list_item_content_management_number);
        // Without a name, the number takes the title line and the second line is hidden.
        if (contact.getName() == null || contact.getName().contentEquals("")) {
            name.setText(contact.getNumber());
            number.setVisibility(View.GONE);
        } else {
            number.setVisibility(View.VISIBLE);
            name.setText(contact.getName());
            number.setText(contact.getNumber());
        }
        ImageView imgView = convertView.findViewById(R.id.list_item_content_management_block_imageView);
        TextView status = convertView.findViewById(R.id.list_item_content_management_blocked_status);
        status.setText(context.getString(R.string.contact_blocked));
        status.setVisibility(View.VISIBLE);
        imgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_checked));
        // The listener captures this row's contact, and binding a reused view replaces it.
        imgView.setOnClickListener(v -> unblockContact(contact, v));
        return convertView;
    }

    /**
     * Renders row i of the full list, or of the search results during a search. The checkbox and
     * colours follow the contact's current block flag.
     */
    private View getFilteredContactView(int i, View view, ViewGroup viewGroup, LayoutInflater layoutInflater) {

        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_item_contact_management, viewGroup, false);
        }

        View separator = view.findViewById(R.id.list_item_content_management_vertical_separator);
        separator.setVisibility(View.INVISIBLE);

        // && binds tighter than ||, so this is true at the last search result and also whenever i
        // is the last index of contacts. Example: with 3 results and 10 contacts, rows 2 and 9
        // would both qualify, though only rows 0 to 2 exist while searching.
        boolean lastAppBlock = searchResults != null && i == searchResults.size() - 1 || i == contacts.size() - 1;
        ChildProfile contact = searchResults == null ? contacts.get(i) : searchResults.get(i);

        View headerLayout = view.findViewById(R.id.list_item_letter_header_container);
        TextView letterHeader = view.findViewById(R.id.list_item_content_management_letter_header);
        if (i == 0) {
            headerLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(contact.getName())) {
                letterHeader.setText("");
            } else {
                letterHeader.setText(String.valueOf(contact.getName().charAt(0)));
            }
        } else if (isFilteredLetterHeaderNeeded(i)) {
            headerLayout.setVisibility(View.VISIBLE);
            letterHeader.setText(String.valueOf(contact.getName().charAt(0)));
        } else {
            headerLayout.setVisibility(View.GONE);
        }

        WidthBasedPercentRelativeLayout layout = view.findViewById(R.id.layout_with_elevation);

        // The end row gets the larger margin sized by the button dimension. Other rows follow the
        // letter-group rule.
        if (lastAppBlock) {
            ((ViewGroup.MarginLayoutParams) layout.getLayoutParams()).bottomMargin = view.getResources().getDimensionPixelSize(R.dimen.button);
        } else if (hasFilteredLetterChangeAfter(i)) {
            ((ViewGroup.MarginLayoutParams) layout.getLayoutParams()).bottomMargin = view.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
        } else {
            ((ViewGroup.MarginLayoutParams) layout.getLayoutParams()).bottomMargin = 0;
        }

        TextView name = view.findViewById(R.id.list_item_content_management_title);
        TextView number = view.findViewById(R.id.list_item_content_management_number);
        if (contact.getName() == null || contact.getName().contentEquals("")) {
            name.setText(contact.getNumber());
            number.setVisibility(View.GONE);
        } else {
            number.setVisibility(View.VISIBLE);
            name.setText(contact.getName());
            number.setText(contact.getNumber());
        }
        ImageView imgView = view.findViewById(R.id.list_item_content_management_block_imageView);
        TextView status = view.findViewById(R.id.list_item_content_management_blocked_status);
        status.setText(context.getString(R.string.contact_blocked));
        // Every view the previous binding may have changed is reset here from the contact's flag.
        if (contact.isBlocked()) {
            name.setTextColor(ContextCompat.getColor(context, R.color.listview_blocked_item));
            status.setVisibility(View.VISIBLE);
            imgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_checked));
        } else {
            name.setTextColor(ContextCompat.getColor(context, R.color.listview_unblocked_item));
            status.setVisibility(View.GONE);
            imgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked));
        }
        // The click handler changes this row's captured views directly.
        imgView.setOnClickListener(v -> toggleContactBlock(contact, name, imgView, status, v));
        return view;
    }

    /**
     * Both adapters fall back to the full lists on their next getCount. This method sends no
     * change notification.
     */
    public void clearSearch() {
        searchResults = null;
        searchCheckedResults = null;
    }

    /**
     * getItem and getItemId return placeholders, so rows are bound by position only. The inflater
     * from the first call is kept, and later calls ignore theirs.
     */
    public ListAdapter getBlockedAdapter(LayoutInflater layoutInflater) {
        if (blockedAdapter == null) {
            blockedAdapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    // The list is chosen at call time, so starting or clearing a search changes
                    // the count without a new adapter.
                    ArrayList<ChildProfile> rows = searchCheckedResults != null ? searchCheckedResults : checkedContacts;
                    return rows.size();
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0L;
                }

                @Override
                public View getView(int i, View convertView, ViewGroup parent) {
                    return getBlockedContactView(i, convertView, parent, layoutInflater);
                }
            };
        }
        return blockedAdapter;
    }

    public ChildRules getChild() {
        return child;
    }

    public ListAdapter getAllContactsAdapter(LayoutInflater layoutInflater) {
        if (allContactsAdapter == null) {
            allContactsAdapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    // Same choice as the blocked adapter, between searchResults and the full
                    // contact list.
                    ArrayList<ChildProfile> rows = searchResults != null ? searchResults : contacts;
                    return rows.size();
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0L;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    return getFilteredContactView(i, view, viewGroup, layoutInflater);
                }
            };
        }
        return allContactsAdapter;
    }

    public void openContactList(FragmentManager fragmentManager) {
        replaceFragment(fragmentManager, ContactListFragment.newInstance(this, settings));
    }

    /**
     * Replaces contacts, rebuilds the blocked list from the child's current flags, and refreshes
     * whichever adapters exist. Active search lists are left as they were and still hold the
     * profiles from before the reload.
     */
    public void reloadContacts() {
        contacts = new ArrayList(child.getSortedContacts());
        checkedContacts.clear();
        for (ChildProfile contact : contacts) {
            if (contact.isBlocked()) {
                checkedContacts.add(contact);
            }
        }
        if (allContactsAdapter != null) {
            allContactsAdapter.notifyDataSetChanged();
        }
        if (blockedAdapter != null) {
            blockedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches on the name only, through containsIgnoreCase, and an empty filter keeps every
     * contact. Example: the filter "an" keeps "Anna" (match at 0) and "Dan" (match at 1). Blocked
     * matches also go into searchCheckedResults.
     */
    public void filterContacts(String filter) {
        searchResults = new ArrayList<>();
        searchCheckedResults = new ArrayList<>();

        for (ChildProfile contact : contacts) {
            if (containsIgnoreCase(contact.getName(), filter)) {
                searchResults.add(contact);
                if (contact.isBlocked()) {
                    searchCheckedResults.add(contact);
                }
            }
        }
    }

    /**
     * Delegates to a new PhoneNumberApi built from the stored context and account.
     */
    public void syncPhoneNumbers() {
        PhoneNumberApi api = new PhoneNumberApi(context, settings);
        api.syncPhoneNumbers(child);
    }
}
