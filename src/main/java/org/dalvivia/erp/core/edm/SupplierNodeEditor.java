/*
 * Builds the editor panel for a supplier node: a "Nom" label above a combo of suppliers. The
 * suppliers are fetched over JSON-RPC for the schema named by the graph's _schema_name_ parameter.
 * The combo preselects the node's current supplier, or the first entry if none matches. Each later
 * combo action goes through a SwingThrottle whose runnable writes the selected supplier's id and
 * name into the node, then fires a graph change, creates a checkpoint and repaints the panel.
 */
package org.dalvivia.erp.core.edm;

import com.belmeren.Node;
import com.belmeren.editor.EventGraphEditorPanel;
import com.belmeren.editor.NodeEditor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.ui.SwingThrottle;
import org.dordanex.utils.ExceptionHandler;
import org.dordanex.utils.jsonrpc.JSONRPCClient;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.core.edm.scripting.SupplierDB;
import org.dalvivia.erp.core.edm.scripting.SupplierNode;

public class SupplierNodeEditor implements NodeEditor {

    @Override
    public JPanel createEditor(final EventGraphEditorPanel panel, Node node) {
        final JPanel editor = new JPanel();
        editor.setOpaque(false);
        editor.setLayout(new GridBagLayout());

        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 1;

        // HORIZONTAL replaces the NONE set just above, so both the label and the combo stretch to
        // the column width.
        constraints.fill = GridBagConstraints.HORIZONTAL;

        editor.add(new JLabel("Nom", SwingConstants.LEFT), constraints);
        // The combo goes one grid row below the label.
        constraints.gridy++;

        final SupplierNode supplierNode = (SupplierNode) node;

        SupplierDB[] suppliers;
        try {
            // The schema comes from the graph parameter that ScriptingEditorOnline.main sets; a
            // null or empty value throws IllegalArgumentException, which the IOException handler
            // below does not catch.
            String schemaName = panel.getGraph().getParameter("_schema_name_");
            suppliers = fetchSuppliers(schemaName);
        } catch (IOException e) {
            // After a failed fetch the combo is empty and the error is reported with the graph
            // panel as parent.
            suppliers = new SupplierDB[0];
            ExceptionHandler.handle(panel, "Erreur de récupération de la liste des fournisseurs", e);
        }
        final JComboBox<SupplierDB> textName = new JComboBox<>(suppliers);
        textName.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof SupplierDB) {
                    SupplierDB supplier = (SupplierDB) value;
                    // The combo shows the trimmed supplier name instead of the object's own text.
                    value = supplier.getNom().trim();
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        // Selecting index 0 first means a supplier is still chosen when the node's id matches
        // none. Both selections happen before the action listener is attached, so they do not
        // write back into the node.
        if (suppliers.length > 0) {
            textName.setSelectedIndex(0);
        }
        for (int i = 0; i < suppliers.length; i++) {
            if (suppliers[i].getId() == supplierNode.getIdSupplier()) {
                textName.setSelectedIndex(i);
                break;
            }
        }

        editor.add(textName, constraints);

        // The runnable reads the combo's selection when it runs, not when the event fired, so it
        // applies the latest choice.
        final SwingThrottle throttle = new SwingThrottle(100, new Runnable() {
            @Override
            public void run() {
                SupplierDB supplier = (SupplierDB) textName.getSelectedItem();
                int idFournisseur = supplier.getId();
                supplierNode.setIdSupplier(idFournisseur);
                supplierNode.setName(supplier.getNom());

                // Listeners hear of the change before the checkpoint is taken and the panel is
                // repainted.
                panel.fireGraphChange();
                panel.createCheckPoint();
                panel.repaint();
            }
        });

        textName.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                throttle.execute();
            }
        });
        return editor;

    }

    /**
     * Opens a new client for each call, with the token and server of the global compta
     * configuration. It sends getSuppliers with the schema name and maps each object of the
     * "suppliers" array, in server order, to a SupplierDB holding id, name, email and SIRET.
     */
    private SupplierDB[] fetchSuppliers(String schemaName) throws IOException {

        if (schemaName == null) {
            throw new IllegalArgumentException("null schemaName");
        }
        if (schemaName.isEmpty()) {
            throw new IllegalArgumentException("empty schemaName");
        }

        ComptaPropsConfiguration conf = ComptaPropsConfiguration.getInstanceCompta();
        JSONRPCClient client = new JSONRPCClient(true);
        client.setAuthToken(conf.getToken());
        client.setDefaultUrl("https://" + conf.getStorageServer() + "/edm/jsonrpc");

        JSONObject params = new JSONObject();
        params.put("schema", schemaName);
        // The cast requires the call to return a JSON object; a different result throws
        // ClassCastException.
        JSONObject obj = (JSONObject) client.rpcCall("getSuppliers", params);

        JSONArray usersArrays = obj.getJSONArray("suppliers");
        final int size = usersArrays.size();
        SupplierDB[] result = new SupplierDB[size];
        for (int i = 0; i < size; i++) {
            JSONObject objUser = usersArrays.getJSONObject(i);
            SupplierDB supplier = new SupplierDB();
            supplier.setId(objUser.getInt("id"));
            supplier.setNom(objUser.getString("name"));
            supplier.setEmail(objUser.getString("email"));
            supplier.setSIRET(objUser.getString("siret"));
            result[i] = supplier;
        }
        return result;

    }

    @Override
    public String getName() {
        // Display name of this node editor.
        return "Fournisseur";
    }

}
