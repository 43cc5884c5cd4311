package com.belmeren.editor;

import com.belmeren.Engine;
import com.belmeren.EventGraph;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Visual editor of an event graph: the {@link EventGraphEditorPanel} with a line of help.
 */
public class VisualScriptingEditorPanel extends JPanel {

    /**
     * The one graph editor; getGraph and setGraph pass through to it.
     */
    private final EventGraphEditorPanel editor;

    /**
     * @param engine knows the node types that can be added.
     */
    public VisualScriptingEditorPanel(Engine engine) {
        // The editor fills the centre and the help line sits at the bottom.
        super(new BorderLayout());
        this.editor = new EventGraphEditorPanel(engine);
        add(this.editor, BorderLayout.CENTER);
        // Help for the context menu actions, dragging between pins and Ctrl+Z.
        add(new JLabel(" Clic droit : ajouter, supprimer, déconnecter. Glisser d'une broche à une autre : connecter. Ctrl+Z : annuler."), BorderLayout.SOUTH);
    }

    public EventGraphEditorPanel getEditor() {
        return this.editor;
    }

    public EventGraph getGraph() {
        return this.editor.getGraph();
    }

    public void setGraph(EventGraph graph) {
        this.editor.setGraph(graph);
    }
}
