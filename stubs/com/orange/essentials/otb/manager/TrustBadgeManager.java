// Stand-in for the trust-badge library's TrustBadgeManager (com.orange.essentials.otb.*, not served here): holds,
// for the app's process, the elements and terms the app gives the badge; OtbActivity shows them.
package com.orange.essentials.otb.manager;

import android.content.Context;

import com.orange.essentials.otb.model.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.trust.TrustBadgeElement;

public enum TrustBadgeManager {
    INSTANCE;

    private List<TrustBadgeElement> elements = Collections.emptyList();
    private List<Term> terms = Collections.emptyList();
    private boolean initialized;

    /** Keeps copies of the lists, in their order. This stand-in needs nothing from the context. */
    public void initialize(Context context, List<TrustBadgeElement> elements, List<Term> terms) {
        this.elements = new ArrayList<>(elements);
        this.terms = new ArrayList<>(terms);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public List<TrustBadgeElement> getElements() {
        return Collections.unmodifiableList(elements);
    }

    public List<Term> getTerms() {
        return Collections.unmodifiableList(terms);
    }
}
