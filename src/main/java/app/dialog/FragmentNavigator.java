/*
 * Base class for the navigators. replaceFragment swaps a fragment into the main container with
 * slide animations and records the change on the back stack. containsIgnoreCase is the
 * case-insensitive substring test used by the contact search.
 */
package app.dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garvivel.remote.parental.R;

public class FragmentNavigator {

    public static boolean containsIgnoreCase(String str, String searchStr) {

        int len = searchStr.length();
        if (len == 0) {
            return true;
        }

        char firstLo = Character.toLowerCase(searchStr.charAt(0));
        char firstUp = Character.toUpperCase(searchStr.charAt(0));

        // Tries start positions from the last one that still fits down to 0. A position is checked
        // cheaply against both cases of the first character before the full case-insensitive
        // regionMatches. A search string longer than str never enters the loop and gives false.
        // Example: "Dan" and "AN" start at 1, where 'a' equals firstLo, and "an" then matches.
        for (int i = str.length() - len; i >= 0; i--) {
            char ch = str.charAt(i);
            if (ch != firstLo && ch != firstUp) {
                continue;
            }
            if (str.regionMatches(true, i, searchStr, 0, len)) {
                return true;
            }
        }
        return false;
    }

    public void replaceFragment(FragmentManager fragmentManager, Fragment fragment) {
        // The four animations are enter, exit, pop-enter and pop-exit. addToBackStack(null) lets
        // Back return to the previous fragment.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right)
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null)
                .commit();
    }
}
