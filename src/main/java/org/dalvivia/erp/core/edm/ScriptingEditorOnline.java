/*
 * Window around a visual scripting editor for an event graph, with a save button in a toolbar. The
 * constructor places the toolbar on top and the editor panel in the center, pairs user, supplier
 * and extract-data node classes with their editors, and turns off execution, so graphs can be
 * edited here but not run. loadGraph hands a graph to the panel; the button passes whatever graph
 * the panel holds at click time to saveGraph. main builds a two-node sample graph and opens the
 * window on the event thread.
 */
package org.dalvivia.erp.core.edm;

import com.belmeren.EventGraph;
import com.belmeren.editor.VisualScriptingEditorPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.dordanex.sql.Configuration;
import org.dordanex.utils.jsonrpc.JSONRPCClient;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.core.edm.scripting.ExtractDataNode;
import org.dalvivia.erp.core.edm.scripting.DalviViaEngine;
import org.dalvivia.erp.core.edm.scripting.SupplierNode;
import org.dalvivia.erp.core.edm.scripting.UserNode;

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
            // The panel is built around the engine passed in.
            visualEditorPanel = new VisualScriptingEditorPanel(engine);
            // Each node class is paired with the NodeEditor class the editor uses for it;
            // UserNodeEditor and SupplierNodeEditor are defined in this package.
            visualEditorPanel.getEditor().registerNodeEditor(UserNode.class, UserNodeEditor.class);
            visualEditorPanel.getEditor().registerNodeEditor(SupplierNode.class, SupplierNodeEditor.class);
            visualEditorPanel.getEditor().registerNodeEditor(ExtractDataNode.class, ExtractDataNodeEditor.class);

            // Turns off execution, so graphs can be edited in this window but not run.
            visualEditorPanel.getEditor().setExecutionAllowed(false);
            panel.add(visualEditorPanel, BorderLayout.CENTER);
        }
        this.setContentPane(panel);
        // The graph is read from the panel when the button is clicked, so it includes edits made
        // after loadGraph.
        bSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveGraph(visualEditorPanel.getGraph());
            }
        });

    }

    public VisualScriptingEditorPanel getVisualEditorPanel() {
        return visualEditorPanel;
    }

    /**
     * Replaces the graph shown by the panel; call it after construction, as main does.
     */
    public void loadGraph(EventGraph graph) {
        visualEditorPanel.setGraph(graph);
    }

    public void saveGraph(EventGraph eventGraph) {

    }

    /**
     * Opens the window on a graph of a user node followed by a supplier node of the company schema
     * named by the argument (default Company1), with the settings of
     * {@link ComptaPropsConfiguration#PROPS_FILE}.
     */
    public static void main(String[] args) throws IOException {
        // The settings become the global Configuration instance before any window is built.
        final ComptaPropsConfiguration conf = ComptaPropsConfiguration.create();
        Configuration.setInstance(conf);
        final JSONRPCClient client = new JSONRPCClient(true);
        // The client authenticates with the configured token against the storage server's
        // /edm/jsonrpc endpoint.
        client.setAuthToken(conf.getToken());
        client.setDefaultUrl("https://" + conf.getStorageServer() + "/edm/jsonrpc");

        final EventGraph graph = new EventGraph();
        // SupplierNodeEditor reads this parameter to fetch suppliers; a missing or empty value
        // makes its fetch throw IllegalArgumentException.
        graph.setParameter("_schema_name_", args.length > 0 ? args[0] : "Company1");
        final UserNode userNode = new UserNode();
        final SupplierNode supplierNode = new SupplierNode();
        graph.addNode(userNode);
        graph.addNode(supplierNode);
        // Links the user node's first output to the supplier node's first input, so the sample
        // graph opens with both nodes connected.
        graph.connect(userNode.getOutputs().get(0), supplierNode.getInputs().get(0));

        // The frame is created and shown on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            final ScriptingEditorOnline frame = new ScriptingEditorOnline(client, new DalviViaEngine());
            frame.loadGraph(graph);
            frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
            frame.setSize(1000, 600);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
