// Stand-in for the trust-badge library's Term (com.orange.essentials.otb.*, not served here): one of the badge's
// terms, a title and a text given as string resource ids.
package com.orange.essentials.otb.model;

import com.orange.essentials.otb.model.type.TermType;

public class Term {
    private final TermType type;
    private final int titleId;
    private final int contentId;

    public Term(TermType type, int titleId, int contentId) {
        this.type = type;
        this.titleId = titleId;
        this.contentId = contentId;
    }

    public TermType getType() {
        return type;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getContentId() {
        return contentId;
    }
}
