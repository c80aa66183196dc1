/*
 * Opens the notification screen for one child. It holds the child's rules, the account, a context
 * and a list of the child's request events. The list is filled at construction and refilled by
 * getStatusItems whenever it is empty. openDetails pushes NotificationFragment through the
 * inherited replaceFragment only while the hosting activity is alive.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.garvivel.remote.parental.RemoteMainActivity;

import app.event.AppEvent;

import java.util.ArrayList;

import app.management.NotificationFragment;

import app.account.Account;

import app.apps.ChildRules;

public class ChildMonitorFragment extends FragmentNavigator {

    private final ChildRules child;
    private final Context context;
    private final Account settings;
    private final ArrayList<AppEvent> statusItems = new ArrayList<AppEvent>();

    public ChildMonitorFragment(Context context, ChildRules child, Account settings) {
        // The requests are copied into this object's own list, so later changes to the child's
        // request list are seen only after this list has emptied.
        statusItems.addAll(child.getRequests());
        this.context = context;
        this.child = child;
        this.settings = settings;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isActivityAlive(FragmentActivity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    public ChildRules getChild() {
        return child;
    }

    public ArrayList<AppEvent> getStatusItems() {
        // An empty list is taken as not loaded, so a child with no requests is asked again on
        // every call.
        if (statusItems.size() == 0) {
            statusItems.addAll(child.getRequests());
        }
        return statusItems;
    }

    public void openDetails(FragmentManager fragmentManager) {
        // The context is cast to RemoteMainActivity, so a context of any other type throws
        // ClassCastException here.
        if (isActivityAlive((RemoteMainActivity) context)) {
            replaceFragment(fragmentManager, NotificationFragment.newInstance(settings, this));
        }
    }
}
