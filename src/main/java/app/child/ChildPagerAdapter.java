package app.child;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.account.Account;
import app.apps.ChildRules;

import java.util.List;

/**
 * Page 0 is the child list, pages 1 to n are child dashboards and page n + 1 is the kids space.
 * With 2 children the count is 4: page 1 shows children[0] and page 2 shows children[1].
 */
public class ChildPagerAdapter extends FragmentStatePagerAdapter {

    private Account account;
    private List<ChildRules> children;
    private ChildListFragment.ChildListListener listener;
    private ChildDashboardFragment.RefreshListener detailCallback;

    public ChildPagerAdapter(FragmentManager fm, Account account, List<ChildRules> children,
                             ChildListFragment.ChildListListener listener,
                             ChildDashboardFragment.RefreshListener detailCallback) {
        super(fm);
        this.account = account;
        this.children = children;
        this.listener = listener;
        this.detailCallback = detailCallback;
    }

    @Override
    public int getCount() {
        return children.size() + 2;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return ChildListFragment.newInstance(account, listener);
        } else if (position <= children.size()) {
            // Shifted by one because the list takes page 0.
            ChildRules child = children.get(position - 1);
            return ChildDashboardFragment.newInstance(account, child, detailCallback);
        } else {
            return KidsSpaceFragment.newInstance(account);
        }
    }
}
