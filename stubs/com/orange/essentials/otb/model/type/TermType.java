// Stand-in for the trust-badge library's TermType (com.orange.essentials.otb.*, not served here): the kind of a
// badge term.
package com.orange.essentials.otb.model.type;

public enum TermType {
    TEXT
}
