package org.dordanex.ui.preferences;

import java.util.Locale;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a {@link SearchableTree}: an id, a displayed name and keywords the search looks in.
 */
public class SearchableTreeNode extends DefaultMutableTreeNode {

    private final String id;
    private final String name;
    private final String[] keywords;
    private final boolean bold;

    /**
     * Not bold.
     */
    public SearchableTreeNode(String id, String name, String[] keywords) {
        this(id, name, keywords, false);
    }

    public SearchableTreeNode(String id, String name, String[] keywords, boolean bold) {
        super(name);
        this.id = id;
        this.name = name;
        // Copied so later changes to the caller's array don't change the search; null means no
        // keywords.
        this.keywords = keywords == null ? new String[0] : keywords.clone();
        this.bold = bold;
    }

    public final String getId() {
        return this.id;
    }

    public final boolean isBold() {
        return this.bold;
    }

    /**
     * Whether the name or one of the keywords contains the text, ignoring case.
     * 
     * @param lowerCaseText the searched text, in lower case.
     * @return <code>true</code> if this node matches.
     */
    public boolean matches(String lowerCaseText) {
        if (this.name != null && this.name.toLowerCase(Locale.ROOT).contains(lowerCaseText)) {
            return true;
        }
        for (final String k : this.keywords) {
            if (k != null && k.toLowerCase(Locale.ROOT).contains(lowerCaseText)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
