/*
 * Prepares a test database, a freshly made key store and a local storage server, then installs the
 * configuration as the global Configuration instance. With that in place, it drives a visual
 * scripting editor on a one-node graph through the event dispatch thread and checks that choosing
 * a user in the node's editor updates the node. The finally block restores the previous global
 * configuration, stops the server and destroys the configuration.
 */
package org.dalvivia.erp.core.edm;

import static org.junit.Assert.assertEquals;

import com.belmeren.EventGraph;
import com.belmeren.editor.VisualScriptingEditorPanel;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.TestDatabase;
import org.dalvivia.erp.config.TestPickingServer;
import org.dalvivia.erp.core.edm.scripting.DalviViaEngine;
import org.dalvivia.erp.core.edm.scripting.UserNode;
import org.dalvivia.stubs.EDMStorageServer;
import org.dordanex.sql.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserNodeEditorTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The user node's editor lists the users of the database through the storage server (stand-in);
     * choosing one sets it in the edited graph.
     */
    @Test
    public void chosenUserIsInTheGraph() throws Exception {
        // Only the database content is needed here, so the configuration that creates the schemas
        // is destroyed at once and a new one is built below from the properties.
        TestDatabase.create("EdmCommon", "EdmCompany").destroy();
        final File keyStore = new File(this.folder.getRoot(), "self.keystore");
        // The storage server needs a key store, which is written into the temporary folder that
        // the rule deletes after the test.
        TestPickingServer.createKeyStore(keyStore, "dalvivia");
        final Properties props = TestDatabase.getProperties(TestDatabase.NAME, "EdmCommon");
        props.setProperty("token", "secret");
        // Binding port 0 lets the OS pick a free port, and the socket is closed so the storage
        // server can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            props.setProperty("storageServer", "127.0.0.1:" + s.getLocalPort());
        }
        final ComptaPropsConfiguration conf = new ComptaPropsConfiguration(props);
        final EDMStorageServer server = new EDMStorageServer(conf, keyStore);
        server.start();
        // Editor code that calls Configuration.getInstance() must find this test's configuration,
        // so the previous instance is kept and restored in finally.
        final Configuration previous = Configuration.getInstance();
        Configuration.setInstance(conf);
        try {
            final VisualScriptingEditorPanel editor = new VisualScriptingEditorPanel(new DalviViaEngine());
            // Without this registration, selecting a UserNode would not show UserNodeEditor.
            editor.getEditor().registerNodeEditor(UserNode.class, UserNodeEditor.class);
            final EventGraph graph = new EventGraph();
            graph.addNode(new UserNode());
            editor.setGraph(graph);
            // Swing components are changed only on the event dispatch thread; invokeAndWait
            // returns once the selection has been handled.
            SwingUtilities.invokeAndWait(() -> editor.getEditor().setSelectedNode(graph.getNodes().get(0)));

            // The user list is the second child of the editor's first component, a panel.
            final JComboBox<?> users = (JComboBox<?>) ((JPanel) editor.getEditor().getComponent(0)).getComponent(1);
            // Martin Anne, Petit Paul, Roux Luc
            assertEquals(3, users.getItemCount());
            // Index 1 is the second of the three listed users.
            SwingUtilities.invokeAndWait(() -> users.setSelectedIndex(1));
            final UserNode node = (UserNode) editor.getGraph().getNodes().get(0);
            // the editor applies the choice 100 ms later
            for (int i = 0; i < 100 && node.getIdUserCommon() < 0; i++) {
                Thread.sleep(10);
            }
            // and ends its change in the event dispatch thread
            SwingUtilities.invokeAndWait(() -> {
            });
            // The second user in the list has id 2, and the node's name is taken from that user.
            assertEquals(2, node.getIdUserCommon());
            assertEquals("Paul PETIT", node.getName());
        } finally {
            Configuration.setInstance(previous);
            server.stop();
            conf.destroy();
        }
    }
}
