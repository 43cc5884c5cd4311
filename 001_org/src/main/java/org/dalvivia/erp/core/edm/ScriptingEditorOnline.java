package org.dalvivia.erp.core.edm;

import com.belmeren.EventGraph;
import com.belmeren.editor.VisualScriptingEditorPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.dordanex.utils.jsonrpc.JSONRPCClient;
import org.dalvivia.erp.core.edm.scripting.ExtractDataNode;
import org.dalvivia.erp.core.edm.scripting.DalviViaEngine;
import org.dalvivia.erp.core.edm.scripting.SupplierNode;
import org.dalvivia.erp.core.edm.scripting.UserNode;

/**
 * Frame holding the visual workflow editor and a save button. It registers custom editors for the
 * user, supplier and data extraction nodes.
 */
public class ScriptingEditorOnline extends JFrame {
    private final VisualScriptingEditorPanel visualEditorPanel;

    public ScriptingEditorOnline(JSONRPCClient client, DalviViaEngine engine) {
        super();
        this.setTitle("Workflow");

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JPanel tools = new JPanel();
        tools.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton bSave = new JButton("Enregistrer");
        tools.add(bSave);
        panel.add(tools, BorderLayout.NORTH);
        {
            visualEditorPanel = new VisualScriptingEditorPanel(engine);
            // Pairs each node class with the editor class the editor panel uses for it.
            visualEditorPanel.getEditor().registerNodeEditor(UserNode.class, UserNodeEditor.class);
            visualEditorPanel.getEditor().registerNodeEditor(SupplierNode.class, SupplierNodeEditor.class);
            visualEditorPanel.getEditor().registerNodeEditor(ExtractDataNode.class, ExtractDataNodeEditor.class);

            // Graphs can be edited here but not executed.
            visualEditorPanel.getEditor().setExecutionAllowed(false);
            panel.add(visualEditorPanel, BorderLayout.CENTER);
        }
        this.setContentPane(panel);
        bSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads the panel's graph when the button is clicked, so the graph last set by
                // loadGraph is the one passed.
                saveGraph(visualEditorPanel.getGraph());
            }
        });

    }

    public VisualScriptingEditorPanel getVisualEditorPanel() {
        return visualEditorPanel;
    }

    public void loadGraph(EventGraph graph) {
        visualEditorPanel.setGraph(graph);
    }

    public void saveGraph(EventGraph eventGraph) {

    }
}
