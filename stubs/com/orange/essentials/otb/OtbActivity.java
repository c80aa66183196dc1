// Stand-in for the trust-badge library's OtbActivity (com.orange.essentials.otb.*, not served here): a plain screen,
// built in code, that lists the elements and terms the app gave TrustBadgeManager. Element names and descriptions
// are read from string resources named by the elements' keys when the app has them; otherwise the group's name
// is shown.
package com.orange.essentials.otb;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.orange.essentials.otb.manager.TrustBadgeManager;
import com.orange.essentials.otb.model.Term;
import com.orange.essentials.otb.model.type.RatingType;

import java.util.Locale;

import app.permission.AppUsesPermission;
import app.permission.ElementType;
import app.permission.GroupType;
import app.permission.UserPermissionStatus;
import app.trust.TrustBadgeElement;

/**
 * Builds a scrolling list of text views in code: the app's label, then one section per element
 * type in enum order holding that type's badge elements, then each term's title and text. Unlike
 * the library's screen, which is built from its own layout resources, it shows only plain text.
 */
public class OtbActivity extends Activity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);

        add(getApplicationInfo().loadLabel(getPackageManager()), 22, true);
        TrustBadgeManager badge = TrustBadgeManager.INSTANCE;
        for (ElementType section : ElementType.values()) {
            boolean first = true;
            for (TrustBadgeElement element : badge.getElements()) {
                if (element.getElementType() != section) continue;
                if (first) add(sectionTitle(section), 18, true);
                first = false;
                addElement(element);
            }
        }
        if (!badge.getTerms().isEmpty()) add("Terms", 18, true);
        for (Term term : badge.getTerms()) {
            add(getText(term.getTitleId()), 16, true);
            add(getText(term.getContentId()), 14, false);
        }
    }

    private void addElement(TrustBadgeElement element) {
        String name = string(element.getNameKey());
        add(name != null ? name : readable(element.getGroupType().name()), 16, true);
        if (element.getGroupType() == GroupType.RATING) {
            add("Suitable from age " + RatingType.valueOf(element.getDescriptionKey()).getAge(), 14, false);
            return;
        }
        String description = string(element.getDescriptionKey());
        if (description != null) add(description, 14, false);
        add("Used by the app: " + (element.getAppPermission() == AppUsesPermission.TRUE ? "yes" : "no")
                + " - " + (element.getUserPermissionStatus() == UserPermissionStatus.GRANTED ? "granted" : "not granted"), 14, false);
    }

    private static String sectionTitle(ElementType section) {
        switch (section) {
            case MAIN:
                return "Main permissions";
            case OTHERS:
                return "Other permissions";
            default:
                return "Usage";
        }
    }

    /** The app's string resource of that name, or null. */
    private String string(String name) {
        int id = name == null ? 0 : getResources().getIdentifier(name, "string", getPackageName());
        return id == 0 ? null : getString(id);
    }

    /** SOCIAL_INFO becomes "Social info". */
    private static String readable(String constant) {
        String words = constant.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private void add(CharSequence text, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        // a title gets space above it, half its text size
        view.setPadding(0, bold ? (int) (sizeSp * getResources().getDisplayMetrics().density / 2) : 0, 0, 0);
        list.addView(view);
    }
}
