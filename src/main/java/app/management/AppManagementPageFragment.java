/*
 * Shows a child's iOS app categories as a list where one category at a time expands to show its
 * apps beneath it. A search can swap in trimmed copies of the categories that hold only the
 * matching apps. The adapter maps each flat list position to a category header, an app row or an
 * empty row by comparing it with expandedIndex and the expanded category's app count. Each bind
 * method reads filteredCategories when set, else allCategories. In blocking mode a category's
 * checkbox runs updateBlockState, which writes block flags, a store rating and a lock flag to the
 * child. Row and icon taps pass the chosen app or category to the navigator's usage stats screen.
 */
package app.management;

import app.device.App;
import app.device.AppCategory;
import app.device.AppSettings;
import app.device.CategoryApp;
import app.device.Platform;
import app.dialog.ChildNavigator;
import app.dialog.FragmentNavigator;
import app.account.Account;
import app.actions.BaseLoginFragment;
import app.apps.ChildRules;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.garvivel.percent.WidthBasedPercentRelativeLayout;
import com.garvivel.remote.parental.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Schermata per la gestione di app e servizi.
 */
public class AppManagementPageFragment extends BaseLoginFragment {

    /* Vista con elenco app. */

    protected ListView listView;
    /**
     * Built by createAdapter before onCreateView attaches it; every handler that changes
     * expansion, filter or block state calls notifyDataSetChanged on it to redraw.
     */
    protected BaseAdapter adapter;
    // Elenco categorie.
    protected List<AppCategory> allCategories;
    /**
     * Null means no search is active. Otherwise it holds the copies built by filterApps, and every
     * view method prefers it over allCategories.
     */
    protected List<AppCategory> filteredCategories;
    /**
     * These ids are the values getView switches on; getViewTypeCount returns 4 so each id has its
     * own pool of recycled views.
     */
    private final int typeCategory = 0;
    private final int typeApp = 1;
    private final int typeService = 2;
    private final int typeEmpty = 3;
    /**
     * Category index of the expanded header, or -1 when none is expanded; starting at 0 opens the
     * first category. The expanded header sits at list position equal to its index because only
     * rows after it shift. For example, with expandedIndex 2 and 3 apps, positions 3 to 5 are apps
     * and position 6 is category 3.
     */
    protected int expandedIndex = 0;
    /**
     * When non-null, bindAppView colours this app's name as primary and onCreateView scrolls to
     * it; nothing in this class assigns it.
     */
    protected CategoryApp selectedEntry;

    /* Dati. */

    protected String sectionTitle;
    /**
     * Supplies the iOS categories in loadCategories and receives the store rating and lock flag
     * written by updateBlockState.
     */
    protected ChildRules child;
    protected ChildNavigator navigator;

    /* Modo blocco. */

    // Indica se la vista é usata per il blocco app.
    protected boolean blockingMode = false;

    /**
     * The child must be set before loadCategories, which reads from it. The adapter must exist
     * before onCreateView attaches it to the ListView. The adapter reads blockingMode only at bind
     * time, so setting it last still takes effect.
     */
    public static AppManagementPageFragment newInstance(
            Account account,
            Context context,
            ChildNavigator navigator,
            ChildRules child) {

        AppManagementPageFragment fragment = new AppManagementPageFragment();

        fragment.setSettings(account);
        fragment.sectionTitle = context.getString(R.string.app_management_section_ios);
        fragment.child = child;
        fragment.navigator = navigator;
        fragment.createAdapter();
        fragment.loadCategories();
        // Every instance built here is in blocking mode, so category checkboxes show and app rows
        // without limits cannot be opened.
        fragment.blockingMode = true;

        return fragment;
    }

    /** Modifica stato blocco categoria app. */

    private void updateBlockState(AppCategory category, List<AppCategory> listCategory) {

        // Stato corrente.
        boolean blocked = category.isBlocked();
        // The index is looked up in the passed list, which is allCategories when called from
        // onBlockClick. The last flag below is true only at index 3 when there are exactly 4
        // categories, or at index 3 when there are exactly 5.
        int index = listCategory.indexOf(category);

        // Ultima categoria.
        boolean last = (index == (allCategories.size() - 1)) && (allCategories.size() == 4)
                || ( index == (allCategories.size() - 2)) && (allCategories.size() == 5);

        // Disblocco app.
        if (blocked) {
            // Se é la prima categoria.
            if (index == 0) {
                // The first category has no predecessor, so it is unblocked at once and the rating
                // becomes its own name.
                category.setBlocked(false);
                child.setStoreRating(category.getName());
                child.setLocked(true);
            }
            // Se é ultima app, aggiorno intera lista.
            else if (last && !listCategory.get(index - 1).isBlocked()) {
                // For the category flagged as last, with an unblocked predecessor, the rating
                // becomes "all_app" instead of the category name.
                category.setBlocked(false);
                child.setStoreRating("all_app");
                child.setLocked(true);
            }
            // Categoria precedente non bloccata: rimuovo il blocco.
            else if (!listCategory.get(index - 1).isBlocked()) {
                // Otherwise a category is unblocked only when the one before it is unblocked; if
                // that one is still blocked, nothing changes and the child is not written.
                category.setBlocked(false);
                child.setStoreRating(category.getName());
                child.setLocked(true);
            }
        }
        // Blocco app.
        else {
            // Se é la seconda categoria, lista vuota.
            if (index == 1)
                child.setStoreRating("no_app");
            // Prendo categoria precedente.
            else
                child.setStoreRating(listCategory.get(index - 1).getName());

            // Each blocking tap sets the lock flag; the rating names the category just before the
            // tapped one, or "no_app" when the tapped one is at index 1.
            child.setLocked(true);

            // Blocco le successive.
            for (int i = index; i < listCategory.size(); i++) {

                // Blocks the tapped category and every later one whose blocking is enabled,
                // leaving the others as they were. For example, tapping index 2 of 5 blocks 2, 3
                // and 4.
                AppCategory localCat = listCategory.get(i);
                if (localCat.isBlockingEnabled())
                    localCat.setBlocked(true);
            }
        }
    }

    /**
     * Only taps on app rows of the expanded category act here. A row's app index is position minus
     * (expandedIndex + 1), so with expandedIndex 1, position 3 is app 1. Positions past the last
     * app give an index beyond the list and are ignored.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {

        // Elenco categorie.
        List<AppCategory> listCategories = filteredCategories != null? filteredCategories : allCategories;

        if (listCategories.isEmpty())
            return;

        // Reads expandedIndex once so the app index and the category lookup use the same value.
        final int activeCategoryIndex = expandedIndex;
        final int selectedCategoryAppIndex = position - (activeCategoryIndex + 1);

        List<CategoryApp> listApps = listCategories.get(activeCategoryIndex).getApps();

        // The app-count check also skips an expanded category that has no apps, whose only child
        // row is the empty row.
        if (listApps.size() > 0 && selectedCategoryAppIndex <= listApps.size() - 1) {

            // App selezionata.
            final App selectedApp = listApps.get(selectedCategoryAppIndex);

            // Se blocco e non gestione limiti, non posso entrare.
            if (blockingMode && !selectedApp.isLimitsEnabled())
                return;

            // Opens usage stats through the parent fragment's manager, because this page is hosted
            // inside another fragment.
            navigator.openUsageStats(getParentFragment().getFragmentManager(), selectedApp);
        }
    }
    /**
     * Receives a category index, not a list position. Tapping the open category collapses it to
     * -1, and any other tap moves expansion there.
     */
    private void toggleExpanded(int position, View view) {

        if (expandedIndex == position)
            expandedIndex = -1;
        else
            expandedIndex = position;
        // The redraw runs before setSelection so the list scrolls using the new row count: to the
        // newly expanded header, or to the top after a collapse.
        adapter.notifyDataSetChanged();

        // Porto in vista la categoria espansa.
        listView.setSelection(expandedIndex == -1? 0 : expandedIndex);
    }

    /**
     * Bound when the category has an active restriction; it opens the same usage stats screen as
     * onCategoryBlockClick.
     */
    private void onCategoryTimeClick(final AppCategory categoryItem, View ignored) {
        navigator.openUsageStats(getParentFragment().getFragmentManager(), categoryItem);
    }

    /**
     * Bound when the category has limits enabled but no active restriction.
     */
    private void onCategoryBlockClick(final AppCategory categoryItem, View ignored) {
        navigator.openUsageStats(getParentFragment().getFragmentManager(), categoryItem);
    }

    /**
     * After updateBlockState changes flags on several categories, the full redraw refreshes every
     * checkbox and app row.
     */
    private void onBlockClick(final AppCategory categoryItem, List<AppCategory> listCategory, View ignored) {
        updateBlockState(categoryItem, listCategory);
        adapter.notifyDataSetChanged();
    }

    /**
     * The switch position becomes the hidden flag directly, with no redraw, since the switch
     * already shows the new state.
     */
    private static void onServiceSwitchChanged(AppSettings service, CompoundButton ignored, boolean switchStatus) {
        service.setHidden(switchStatus);
    }

    /**
     * Flips the hidden flag and redraws only the tapped image, without notifying the adapter.
     */
    private void onServiceCheckClick(AppSettings service, View view) {

        // Aggiorno lo stato dell'hide.
        service.setHidden(!service.isHidden());

        if (service.isHidden())
            ((ImageView)view).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked));
        else
            ((ImageView)view).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
    }

    /*---------------*

     Container search

     *---------------*/

    public String getSectionTitle() {
        // Read by the container that hosts the search field.
        return this.sectionTitle;
    }

    /**
     * Empty text drops the filter and restores allCategories; any other text rebuilds the filtered
     * copies through filterApps.
     */
    public void onSearchTextChanged(String newText) {

        // Posso annullare ricerca.
        if (newText.contentEquals("")) {
            filteredCategories = null;
        }
        // Applico filtro.
        else
            filterApps(newText);

        // Update visuale.
        adapter.notifyDataSetChanged();
    }


    /*---------------*

     ListView Adapter

     *---------------*/

    protected AdapterView.OnItemClickListener createItemClickListener() {
        // Wraps onItemClick so subclasses can supply a different listener.
        return (parent, view, position, id) -> onItemClick(parent, view, position, id);
    }

    /**
     * Used for the single child row of an expanded category with no apps; a recycled view is
     * returned as is because the row shows no data.
     */
    protected View createEmptyView(
            View convertView,
            ViewGroup parent) {

        if (convertView == null)
            convertView =
                    LayoutInflater.from(getContext())
                            .inflate(R.layout.list_item_app_management_empty, parent, false);
        return convertView;
    }

    /**
     * Category headers other than the expanded one get a bottom gap of elevation_2dp. The expanded
     * one gets none so it joins its app rows.
     */
    protected View bindCategoryView(int position,
                                    View convertView,
                                    ViewGroup parent) {

        if (convertView == null)
            convertView =
                    LayoutInflater.from(getContext())
                            .inflate(R.layout.list_item_app_management_category, parent, false);

        View elevatedLayout = convertView.findViewById(R.id.elevated_layout);

        if (position != expandedIndex) {
            ((ViewGroup.MarginLayoutParams)elevatedLayout.getLayoutParams()).bottomMargin =
                    convertView.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
        } else {
            ((ViewGroup.MarginLayoutParams)elevatedLayout.getLayoutParams()).bottomMargin = 0;
        }

        // The margin is changed on the existing layout params, so the view must be asked to lay
        // out again or the change is not applied.
        elevatedLayout.requestLayout();

        List<AppCategory> listCategory =
                filteredCategories != null? filteredCategories : allCategories;

        // Converts the list position to a category index by removing the expanded category's child
        // rows. For example, with expandedIndex 1 holding 3 apps, position 5 is category 2. With 0
        // apps there is one empty row, so position 3 is category 2.
        int realPosition = position;
        // Le righe della categoria espansa precedono questa posizione.
        if (position > expandedIndex && expandedIndex != -1) {

            // Categoria espansa senza app: una sola riga vuota.
            if (listCategory.get(expandedIndex).getAppCount() == 0)
                realPosition = position - 1;

            else {
                realPosition =
                        position - listCategory.get(expandedIndex).getAppCount();
            }
        }

        // The category object comes from the filtered copies during a search, so its own block
        // flags are not used for the checkbox below.
        AppCategory category = listCategory.get(realPosition);

        ImageView chevronImageView = convertView.findViewById(R.id.chevron_imageView);
        // Comparing position with expandedIndex works because the expanded header's position
        // equals its index.
        if (position == expandedIndex)
            // Chevron color.
            chevronImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.chevron_green_selected));
        else {
            // Chevron color.
            chevronImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.chevron_green_default));
        }

        TextView textView = convertView.findViewById(R.id.textView);
        textView.setText(category.getName().toUpperCase());

        // Captures the category index, so toggling expands the right category whatever the list
        // position is.
        final int click = realPosition;
        chevronImageView.setOnClickListener(view -> toggleExpanded(click, view));
        {
            ImageView listItemBlockImageView =
                    convertView.findViewById(R.id.time_imageView);
            // The time icon and row click appear only outside blocking mode, with no search
            // active, for a category that is not first-included and has limits enabled.
            if (!blockingMode
                    && filteredCategories == null
                    && !category.isFirstIncluded()
                    && category.isLimitsEnabled()) {

                // Se limite attivo.
                if (category.hasActiveRestriction()) {
                    // Icon enabled.
                    listItemBlockImageView.setVisibility(View.VISIBLE);
                    listItemBlockImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_time_enabled));
                    // With an active restriction, a row tap opens usage stats through
                    // onCategoryTimeClick.
                    convertView.setOnClickListener(view -> onCategoryTimeClick(category, view));
                } else {
                    // Icon disabled.
                    listItemBlockImageView.setVisibility(View.VISIBLE);
                    listItemBlockImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_time_disabled));
                    // Without an active restriction, a row tap opens usage stats through
                    // onCategoryBlockClick.
                    convertView.setOnClickListener(view -> onCategoryBlockClick(category, view));
                }
            } else {
                listItemBlockImageView.setVisibility(View.INVISIBLE);
                // Clearing the listener matters because a recycled row may still carry one bound
                // to another category.
                convertView.setOnClickListener(null);
            }

            ImageView blockImageView = convertView.findViewById(R.id.block_imageView);
            // A filtered row shows a copy without block state: its box stands for the original
            // category, which its apps still point to, in the full list.
            final AppCategory original = filteredCategories != null
                    ? category.getApps().get(0).getCategory() : category;
            // The box shows only for categories with blocking enabled. A tap always updates
            // allCategories, even from a filtered row.
            if (blockingMode) {
                blockImageView.setVisibility(original.isBlockingEnabled()? View.VISIBLE : View.INVISIBLE);
                blockImageView.setOnClickListener(view -> onBlockClick(original, allCategories, view));
            } else
                blockImageView.setVisibility(View.INVISIBLE);

            // Categoria bloccata.
            if (original.isBlocked()) {
                listItemBlockImageView.setVisibility(View.INVISIBLE);
                blockImageView.setVisibility(View.VISIBLE);
                blockImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked));
            } else if (blockingMode){
                // Icon disabled.
                blockImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
            }
        }

        return convertView;
    }

    /**
     * Binds one app of the expanded category, whose index is position minus (expandedIndex + 1),
     * as in onItemClick.
     */
    protected View bindAppView(int position,
                               View convertView,
                               ViewGroup parent) {

        if (convertView == null)
            convertView =
                    LayoutInflater.from(getContext()).inflate(R.layout.list_item_app_management, parent, false);

        List<AppCategory> activityChildCategories =
                filteredCategories != null? filteredCategories : allCategories;

        final int selectedCategoryAppIndex = position - (expandedIndex + 1);

        TextView name  = convertView.findViewById(R.id.list_item_content_management_title);
        ImageView image = convertView.findViewById(R.id.list_item_content_management_icon);
        ImageView timeIcon = convertView.findViewById(R.id.list_item_content_time_imageView);
        ImageView lockImageView = convertView.findViewById(R.id.list_item_content_management_block_imageView);
        TextView blockedStatus = convertView.findViewById(R.id.list_item_content_management_blocked_status);
        WidthBasedPercentRelativeLayout layoutWithElevation =
                convertView.findViewById(R.id.layout_with_elevation);

        // Only the last app of the group gets the bottom gap, so the expanded category and its
        // apps read as one raised block.
        if (selectedCategoryAppIndex + 1
                == activityChildCategories.get(expandedIndex).getApps().size()) {

            ((ViewGroup.MarginLayoutParams)layoutWithElevation.getLayoutParams()).bottomMargin =
                    convertView.getResources() .getDimensionPixelSize(R.dimen.elevation_2dp);

        } else
            ((ViewGroup.MarginLayoutParams)layoutWithElevation.getLayoutParams()).bottomMargin = 0;


        CategoryApp item =
                activityChildCategories
                        .get(expandedIndex)
                        .getApps()
                        .get(selectedCategoryAppIndex);

        name.setText(item.getName());
        item.loadIcon(image);
        // Visibility and alpha are reset first because a recycled row may carry the state of a
        // blocked or highlighted app.
        timeIcon.setVisibility(View.VISIBLE);
        lockImageView.setVisibility(View.INVISIBLE);
        // Ripristino l'alpha: la view può essere riciclata.
        lockImageView.setAlpha(1f);

        // An app counts as blocked when either its own flag or its category's flag is set.
        final boolean appAndCatNotBlocked =
                !item.getCategory().isBlocked() && !item.isBlocked();
        if (appAndCatNotBlocked) {

            // The selected app is compared by reference, so only the same object is highlighted.
            if (selectedEntry != null && selectedEntry == item)
                name.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_primary));
            else
                name.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));

            blockedStatus.setVisibility(View.INVISIBLE);

            // In blocking mode the time icon shows only for apps with limits enabled.
            if (blockingMode) {

                lockImageView.setVisibility(View.INVISIBLE);
                // Drawables.
                if (item.isLimitsEnabled()) {
                    timeIcon.setVisibility(View.VISIBLE);
                    bindTimeIcon(timeIcon, item);
                } else {
                    timeIcon.setVisibility(View.INVISIBLE);
                }
            }

            else {
                // Outside blocking mode the time icon always shows. The unchecked drawable is set
                // on the lock, which stays invisible from the reset above.
                timeIcon.setVisibility(View.VISIBLE);
                bindTimeIcon(timeIcon, item);
                lockImageView
                        .setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
            }

        } else {
            // Blocked app view.
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.listview_blocked_item));
            // Blocked rows swap the time icon for a visible checked box and show the blocked
            // status label.
            blockedStatus.setVisibility(View.VISIBLE);
            timeIcon.setVisibility(View.INVISIBLE);
            // Drawables.
            lockImageView.setVisibility(View.VISIBLE);
            lockImageView
                    .setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked));

            // Se la categoria è bloccata, e l'app no, sarà semi trasparente.
            if (item.getCategory().isBlocked() && !item.isBlocked())
                lockImageView.setAlpha(0.5f);
        }

        return convertView;
    }

    /**
     * Binds a service rule of the expanded category, indexed like apps. It always reads
     * allCategories, whatever the search state.
     */
    protected View bindServiceView(int position,
                                   View convertView,
                                   ViewGroup parent) {

        if (convertView == null)
            convertView =
                    LayoutInflater.from(getContext())
                            .inflate(R.layout.list_item_app_management_service, parent, false);

        final int selectedCategoryServiceIndex = position - (expandedIndex + 1);

        List<AppSettings> allServices = allCategories.get(expandedIndex).getRules();
        final AppSettings service = allServices.get(selectedCategoryServiceIndex);

        TextView title = convertView.findViewById(R.id.list_item_title);
        title.setText(service.getName());

        // Icon.
        ImageView blockImageView = convertView.findViewById(R.id.list_item_block_imageView);
        ImageView timeImageView = convertView.findViewById(R.id.list_item_time_imageView);

        // The time icon marks services whose isLocked flag is set.
        if (service.isLocked())
            timeImageView.setVisibility(View.VISIBLE);
        else
            timeImageView.setVisibility(View.INVISIBLE);

        SwitchCompat serviceSwitch = convertView.findViewById(R.id.list_item_switch);

        // Enabled services get a switch and disabled ones a checkbox, so only one of the two
        // controls is visible per row.
        if (service.isEnabled()) {
            serviceSwitch.setVisibility(View.VISIBLE);
            blockImageView.setVisibility(View.INVISIBLE);

            // setChecked runs before the new listener is attached, so restoring the state does not
            // call onServiceSwitchChanged for this service.
            serviceSwitch.setChecked(service.isHidden());
            serviceSwitch.setOnCheckedChangeListener((view, newState) ->
                    onServiceSwitchChanged(service, view, newState));

        } else {

            serviceSwitch.setVisibility(View.INVISIBLE);
            blockImageView.setVisibility(View.VISIBLE);
            // Checkbox status.
            if (service.isHidden())
                blockImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked));
            else
                blockImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));

            // The checkbox handler flips the flag and redraws only that image.
            blockImageView.setOnClickListener(view -> onServiceCheckClick(service, view));
        }

        return convertView;
    }

    /**
     * Resets expansion to the first result. Each copy carries only the name label, the limits flag
     * and the matching apps, matched on the app name by FragmentNavigator.containsIgnoreCase. The
     * apps themselves are the original objects, so their getCategory still returns the full
     * category.
     */
    private void filterApps(String query) {

        // Applico filtro ad elenco.
        expandedIndex = 0;
        filteredCategories = new ArrayList<>();

        AppCategory copyCategory;

        for (AppCategory category: allCategories) {

            copyCategory = new AppCategory();
            copyCategory.setLabel(category.getName());
            copyCategory.setLimitsEnabled(category.isLimitsEnabled());

            for (App app: category.getApps())
                if (FragmentNavigator.containsIgnoreCase(app.getName(), query)) {
                    // Adds the same app object rather than a copy, which is what lets
                    // bindCategoryView reach the original category through the first app.
                    copyCategory.getApps().add((CategoryApp) app);

                    // The contains check stops the copy from being added again for each further
                    // matching app; categories with no match are left out.
                    if (!filteredCategories.contains(copyCategory))
                        filteredCategories.add(copyCategory);
                }
        }
    }

    protected void createAdapter() {

        adapter = new BaseAdapter() {

            // Counts category headers plus the expanded category's child rows. For example, 5
            // categories with 3 apps expanded gives 8 rows, and an expanded category with 0 apps
            // adds one empty row in the full list.
            @Override
            public int getCount() {

                // Filtro attivo.
                if (filteredCategories != null) {

                    // Niente risultati.
                    if (filteredCategories.size() == 0)
                        return 0;

                    // Categorie.
                    if (expandedIndex == -1)
                        return filteredCategories.size();

                    // Categorie + App.
                    else
                        return filteredCategories.size()
                                + filteredCategories.get(expandedIndex).getApps().size();
                }

                // Elenco intero.
                else {
                    // Niente risultati.
                    if (allCategories.size() == 0)
                        return 0;

                    // Categorie.
                    else if (expandedIndex == -1)
                        return allCategories.size();

                    // Categorie + App + Empty row?
                    else {
                        // Categoria senza app: una riga vuota.
                        if (allCategories.get(expandedIndex).getAppCount() == 0)
                            return allCategories.size() + 1;
                        // Aggiungo tutte le app.
                        else
                            return allCategories.size()
                                    + allCategories.get(expandedIndex).getAppCount();
                    }
                }
            }

            // Rows are not backed by item objects; the click and bind code work from positions
            // alone.
            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                // Must cover every id getView switches on, or row recycling mixes layouts.
                return 4;
            }

            // Positions from expandedIndex + 1 to expandedIndex + app count are app rows. For
            // example, with expandedIndex 1 and 2 apps, positions 2 and 3 are apps and the rest
            // are headers.
            @Override
            public int getItemViewType(int position) {

                // Elenco categorie.
                List<AppCategory> listCategories =
                        filteredCategories != null? filteredCategories : allCategories;

                // Se sto aprendo una categoria con elenco app.
                if (position > expandedIndex && expandedIndex != -1) {

                    // Empty view.
                    if (   (position == expandedIndex + 1)
                            && (listCategories.get(expandedIndex).getAppCount() == 0))
                        return typeEmpty;

                    else if (position <= expandedIndex +
                            listCategories.get(expandedIndex).getAppCount())
                        return typeApp;
                }

                return typeCategory;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Routes each position to the binder for its type; the binders inflate a layout
                // only when no recycled view is given.
                switch (getItemViewType(position)) {

                    case typeEmpty:
                        return createEmptyView(convertView, parent);

                    case typeCategory:
                        return bindCategoryView(position, convertView, parent);

                    case typeApp:
                        return bindAppView(position, convertView, parent);

                    case typeService:
                        return bindServiceView(position, convertView, parent);

                    default:
                        // Any other id falls back to the empty row.
                        return createEmptyView(convertView, parent);
                }
            }
        };
    }

    // onCreateView con la lista app.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout.
        View rootView =
                inflater.inflate(R.layout.fragment_app_management_page, container, false);

        /*
         *  Lista app.
         */

        // Recupero listView.
        listView = rootView.findViewById(R.id.listView);

        // Lega l'adapter alla ListView.
        listView.setAdapter(adapter);

        // Crea il listener per il click su un item.
        listView.setOnItemClickListener(createItemClickListener());

        // Se ho un'app selezionata, la porto in vista.
        if (selectedEntry != null) {
            // The scroll position assumes the entry's category is the expanded one: its header is
            // at expandedIndex, followed by the entry's index among its apps.
            int indexOnCategory =
                    selectedEntry.getCategory().getApps().indexOf(selectedEntry);
            listView.setSelection(expandedIndex + 1 + indexOnCategory);
        }

        return rootView;
    }

    /**
     * The list is a new ArrayList, but the AppCategory objects are shared with the child, so
     * setBlocked calls here change the child's categories too.
     */
    private void loadCategories() {
        // Copia elenco completo categorie.
        allCategories =
            new ArrayList<>(child.getCategoriesByPlatform().get(Platform.iOS));
    }

    /**
     * Alpha is reset to 1 first because a recycled icon may still be half transparent. An app's
     * own active restriction shows the enabled icon. Failing that, a restriction on its category
     * shows the enabled icon at half alpha. Otherwise, and for categories, the icon shows as
     * disabled.
     */
    private void bindTimeIcon(ImageView toUpdate, App childApp) {

        toUpdate.setAlpha(1f);

        // Limite attivo.
        if (childApp.hasActiveRestriction()) {
            toUpdate.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.ic_time_enabled));
        }
        // App senza limite attivo.
        else if (!(childApp instanceof  AppCategory)) {
            AppCategory category = ((CategoryApp)childApp).getCategory();
            // Se la categoria ha un limite attivo, metto semi trasparente.
            if (category.hasActiveRestriction()) {
                toUpdate.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_time_enabled));
                toUpdate.setAlpha(0.5f);
            }
            // Nessun limite attivo.
            else {
                toUpdate.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_time_disabled));
            }
        }
        // Categoria.
        else {
            toUpdate.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.ic_time_disabled));
        }
    }
}
