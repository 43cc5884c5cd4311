/*
 * Shows a LightUITree as a SearchableTree inside a BorderLayout panel. The constructor builds a
 * node hierarchy that mirrors the items recursively and wraps it in the searchable tree. It then
 * walks items and nodes in parallel to apply each item's open flag, and finally sizes the panel to
 * fit its widest leaf. Selection listeners are forwarded to the inner tree.
 */
package org.dalvivia.lightui.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import org.dordanex.ui.preferences.SearchableTree;
import org.dordanex.ui.preferences.SearchableTreeNode;
import org.dalvivia.lightui.LightUITree;
import org.dalvivia.lightui.LightUITreeItem;

public class LightTree extends JPanel {

    private final SearchableTree sTree;
    
    
    
    
    public LightTree(LightUITree lTree) {
        this.setLayout(new BorderLayout());
        SearchableTreeNode root = new SearchableTreeNode(lTree.getId(), lTree.getLabel(), null);
        for (LightUITreeItem item : lTree.getItems()) {
            root.add(createNodeFrom(item));
        }
        sTree = new SearchableTree(root, lTree.getTitle(), lTree.isSearchable());
        // Must run after sTree exists, because opening paths goes through it.
        this.open(root, lTree.getItems());
        this.add(sTree, BorderLayout.CENTER);
        // The fixed height is 200 pixels; the width comes from the leaf labels.
        int maxWidth = getMax(lTree.getItems(),1);
        this.setMinimumSize(new Dimension(maxWidth,200));
        this.setPreferredSize(new Dimension(maxWidth,200));
        
    }

    /**
     * Show the open items open : the children first, as opening a node opens its parents.
     */
    private void open(final SearchableTreeNode parent, final List<LightUITreeItem> items) {
        for (int i = 0; i < items.size(); i++) {
            // Child i of parent is item i, because the constructor and createNodeFrom add nodes in
            // item order.
            final SearchableTreeNode node = (SearchableTreeNode) parent.getChildAt(i);
            this.open(node, items.get(i).getItems());
            this.sTree.setOpen(new TreePath(node.getPath()), items.get(i).isOpen());
        }
    }

    private MutableTreeNode createNodeFrom(LightUITreeItem item) {
        // The label doubles as the node's only search string; the item value becomes the node id.
        SearchableTreeNode sNode = new SearchableTreeNode(item.getValue(), item.getLabel(),new String[] {item.getLabel()});
        if (item.hasItems()) {
            for (LightUITreeItem it : item.getItems()) {
                sNode.add(createNodeFrom(it));
            }
        }
        return sNode;
    }
    
    /**
     * Widest leaf text plus indentation. Parent labels are not measured, and each nesting level
     * adds 20 for its recursion. E.g. an 80-pixel leaf at level 1 gives 80 + 20 + 20 = 120, while
     * the same leaf one level deeper gives 80 + 40 + 20 = 140 inside, and its parent adds 20 more
     * for 160.
     */
    private int getMax(List<LightUITreeItem> items,int level){
        int max = 0;
        for (LightUITreeItem item : items) {
            int w;
            if (item.hasItems()){
                w = getMax(item.getItems(),level + 1);
            } else {
                w = SwingUtilities.computeStringWidth(this.getFontMetrics(this.getFont()), item.getLabel());
                w += level * 20; // 20 par niveau d'indentation ( avec les icones de node )
            }
            w += 20; // largeur icones + alignement bord et icone
            if (w > max){
                max = w;
            }
        }
        return max;
    }
    
    public void addTreeSelectionListener(TreeSelectionListener l) {
        sTree.addTreeSelectionListener(l);
    }
    
    public void removeTreeSelectionListener(TreeSelectionListener l) {
        sTree.removeTreeSelectionListener(l);
    }

}
