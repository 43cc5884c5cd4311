/*
 * Builds the editor panel for a user node: a "Nom" label above a combo of every user returned by
 * the getUsers JSON-RPC call. The combo preselects the node's current user, or the first entry if
 * none matches. Each later combo action goes through a SwingThrottle whose runnable stores the
 * selected user's id and name in the node, then fires a graph change, creates a checkpoint and
 * repaints the panel.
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
import org.dordanex.utils.StringUtils;
import org.dordanex.utils.jsonrpc.JSONRPCClient;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.core.edm.scripting.UserDB;
import org.dalvivia.erp.core.edm.scripting.UserNode;

public class UserNodeEditor implements NodeEditor {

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

        final UserNode userNode = (UserNode) node;

        UserDB[] users;

        try {
            users = fetchUsers();
        } catch (IOException e) {
            // After a failed fetch the combo is empty and the error is reported with the graph
            // panel as parent.
            users = new UserDB[0];
            ExceptionHandler.handle(panel, "Erreur de récupération de la liste des utilisateurs", e);
        }
        final JComboBox<UserDB> textName = new JComboBox<>(users);
        textName.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof UserDB) {
                    UserDB user = (UserDB) value;
                    // The first name passes through StringUtils.firstUpThenLow and the last name
                    // is upper-cased; trim removes the space left when the first name is empty.
                    value = (StringUtils.firstUpThenLow(user.getPrenom()) + " " + user.getNom().toUpperCase()).trim();
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        // Selecting index 0 first means a user is still chosen when the node's id matches none.
        // Both selections happen before the action listener is attached, so they do not write back
        // into the node.
        if (users.length > 0) {
            textName.setSelectedIndex(0);
        }
        for (int i = 0; i < users.length; i++) {
            if (users[i].getId() == userNode.getIdUserCommon()) {
                textName.setSelectedIndex(i);
                break;
            }
        }

        editor.add(textName, constraints);

        final SwingThrottle throttle = new SwingThrottle(100, new Runnable() {
            @Override
            public void run() {
                // The runnable reads the combo's selection when it runs, not when the event fired,
                // so it applies the latest choice.
                UserDB user = (UserDB) textName.getSelectedItem();
                int idUserCommon = user.getId();
                userNode.setIdUserCommon(idUserCommon);
                // The node name uses the first name as received, unlike the combo text above, so
                // the two can differ in the case of the first name.
                userNode.setName(user.getPrenom() + " " + user.getNom().toUpperCase());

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
     * configuration. It sends getUsers with empty parameters and maps each object of the "users"
     * array, in server order, to a UserDB holding id, last name, first name and email.
     */
    private UserDB[] fetchUsers() throws IOException {

        ComptaPropsConfiguration conf = ComptaPropsConfiguration.getInstanceCompta();
        JSONRPCClient client = new JSONRPCClient(true);
        client.setAuthToken(conf.getToken());
        client.setDefaultUrl("https://" + conf.getStorageServer() + "/edm/jsonrpc");

        JSONObject params = new JSONObject();
        // The cast requires the call to return a JSON object; a different result throws
        // ClassCastException.
        JSONObject obj = (JSONObject) client.rpcCall("getUsers", params);

        JSONArray usersArrays = obj.getJSONArray("users");
        final int size = usersArrays.size();
        UserDB[] result = new UserDB[size];
        for (int i = 0; i < size; i++) {
            JSONObject objUser = usersArrays.getJSONObject(i);
            UserDB user = new UserDB();
            user.setId(objUser.getInt("id"));
            user.setNom(objUser.getString("name"));
            user.setPrenom(objUser.getString("firstname"));
            user.setEmail(objUser.getString("email"));
            result[i] = user;
        }
        return result;

    }

    @Override
    public String getName() {
        // Display name of this node editor.
        return "Utilisateur";
    }

}
