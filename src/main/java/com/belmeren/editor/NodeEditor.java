package com.belmeren.editor;

import com.belmeren.Node;

import javax.swing.JPanel;

/**
 * Editor of a kind of node, registered on an {@link EventGraphEditorPanel} for a node class; it
 * needs a public constructor without argument.
 */
public interface NodeEditor {

    /**
     * @return the panel editing <code>node</code>, shown under it while it is selected.
     */
    JPanel createEditor(EventGraphEditorPanel panel, Node node);

    /**
     * @return the title of the editor.
     */
    String getName();
}
