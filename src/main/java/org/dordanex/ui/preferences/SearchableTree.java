/*
 * Shows a panel with an optional bold title and search field above a JTree whose model is a live,
 * filtered view of the given root node. Each edit of the search field trims and lower-cases the
 * text, hands it to FilteredModel, and then expands every remaining row. FilteredModel keeps no
 * copy of the tree: each call scans the real children again through isShown. This way getChild,
 * getChildCount and getIndexOfChild always agree on which children are visible and in what order.
 */
package org.dordanex.ui.preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dordanex.ui.JLabelBold;

/**
 * A tree of {@link SearchableTreeNode} under an optional title. When searchable, a text field
 * above the tree hides the nodes whose name and keywords don't contain the typed text, unless one
 * of their descendants or ancestors does.
 */
public class SearchableTree extends JPanel {

    private final SearchableTreeNode root;
    private final FilteredModel model;
    private final JTree tree;
    /**
     * Null when the tree isn't searchable; filterChanged reads it but is only reached through this
     * field's own document listener.
     */
    private final JTextField searchField;

    public SearchableTree(SearchableTreeNode root, String title, boolean searchable) {
        super(new BorderLayout());
        this.root = root;
        this.model = new FilteredModel();
        this.tree = new JTree(this.model);
        // Hides the root so that its children look like the top-level entries, each with its own
        // expand handle.
        this.tree.setRootVisible(false);
        this.tree.setShowsRootHandles(true);
        this.tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // The superclass sets the text, icon and selection colours; only the font is
                // changed after it.
                super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
                final boolean bold = value instanceof SearchableTreeNode && ((SearchableTreeNode) value).isBold();
                // The renderer is reused for every row, so the font is set in both cases;
                // otherwise a bold row would leave the next plain row bold.
                this.setFont(t.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
                return this;
            }
        });

        final JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        if (title != null) {
            final JLabel titleLabel = new JLabelBold(title);
            titleLabel.setAlignmentX(LEFT_ALIGNMENT);
            titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            top.add(titleLabel);
        }
        if (searchable) {
            this.searchField = new JTextField();
            this.searchField.setAlignmentX(LEFT_ALIGNMENT);
            this.searchField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    filterChanged();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    filterChanged();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    // Attribute-only changes also land here; setFilter ignores them because the
                    // text is unchanged.
                    filterChanged();
                }
            });
            top.add(this.searchField);
        } else {
            this.searchField = null;
        }
        // Adds the top panel only when it holds a title or a search field, so no empty strip sits
        // above the tree.
        if (top.getComponentCount() > 0) {
            this.add(top, BorderLayout.NORTH);
        }
        this.add(new JScrollPane(this.tree), BorderLayout.CENTER);
    }

    private void filterChanged() {
        // Lower-casing here is what SearchableTreeNode.matches expects of its argument; for
        // example "  Font " becomes "font".
        this.model.setFilter(this.searchField.getText().trim().toLowerCase(Locale.ROOT));
        // show every node left by the search
        for (int i = 0; i < this.tree.getRowCount(); i++) {
            this.tree.expandRow(i);
        }
    }

    /**
     * Show a node open or closed; a closed node keeps the state of its descendants.
     * 
     * @param path the path of the node.
     * @param open <code>true</code> to show its children.
     */
    public void setOpen(TreePath path, boolean open) {
        if (open) {
            this.tree.expandPath(path);
        } else {
            this.tree.collapsePath(path);
        }
    }

    public void addTreeSelectionListener(TreeSelectionListener l) {
        this.tree.addTreeSelectionListener(l);
    }

    public void removeTreeSelectionListener(TreeSelectionListener l) {
        this.tree.removeTreeSelectionListener(l);
    }

    /**
     * The nodes of the root shown for the current search text.
     */
    private final class FilteredModel implements TreeModel {

        private final EventListenerList listeners = new EventListenerList();
        private String filter = "";

        void setFilter(String filter) {
            if (!filter.equals(this.filter)) {
                this.filter = filter;
                // An event for the root path alone makes JTree reload the whole structure and drop
                // its expansion state, which is why filterChanged expands the rows afterwards.
                final TreeModelEvent evt = new TreeModelEvent(this, new Object[] { root });
                for (final TreeModelListener l : this.listeners.getListeners(TreeModelListener.class)) {
                    l.treeStructureChanged(evt);
                }
            }
        }

        private boolean isShown(TreeNode node) {
            // With filter "col", a non-matching "Display" node is shown because its child "Colors"
            // matches. Every child of "Colors" is shown too, through the ancestor loop below.
            if (this.filter.isEmpty() || subTreeMatches(node)) {
                return true;
            }
            // The loop stops before the root, so a root whose name matches doesn't make every node
            // visible. It follows that a shown node with children always has at least one shown
            // child.
            for (TreeNode p = node.getParent(); p != null && p != root; p = p.getParent()) {
                if (matches(p)) {
                    return true;
                }
            }
            return false;
        }

        private boolean matches(TreeNode node) {
            return node instanceof SearchableTreeNode && ((SearchableTreeNode) node).matches(this.filter);
        }

        /**
         * Recursive and uncached: every query about a child may walk that child's whole subtree
         * again.
         */
        private boolean subTreeMatches(TreeNode node) {
            if (matches(node)) {
                return true;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                if (subTreeMatches(node.getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object getRoot() {
            return root;
        }

        @Override
        public Object getChild(Object parent, int index) {
            final TreeNode p = (TreeNode) parent;
            // Starts at -1 so that the pre-increment counts shown children from 0; an index past
            // the last shown child gives null.
            int shown = -1;
            for (int i = 0; i < p.getChildCount(); i++) {
                final TreeNode child = p.getChildAt(i);
                if (isShown(child) && ++shown == index) {
                    return child;
                }
            }
            return null;
        }

        @Override
        public int getChildCount(Object parent) {
            final TreeNode p = (TreeNode) parent;
            int res = 0;
            for (int i = 0; i < p.getChildCount(); i++) {
                if (isShown(p.getChildAt(i))) {
                    res++;
                }
            }
            return res;
        }

        @Override
        public boolean isLeaf(Object node) {
            return ((TreeNode) node).isLeaf();
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            // the nodes are not editable
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            final TreeNode p = (TreeNode) parent;
            int shown = -1;
            for (int i = 0; i < p.getChildCount(); i++) {
                final TreeNode c = p.getChildAt(i);
                if (isShown(c)) {
                    shown++;
                    // Compares by identity; a child that is hidden or belongs to another parent
                    // gives -1.
                    if (c == child) {
                        return shown;
                    }
                }
            }
            return -1;
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            this.listeners.add(TreeModelListener.class, l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            this.listeners.remove(TreeModelListener.class, l);
        }
    }
}
