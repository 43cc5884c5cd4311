/*
 * Builds the Swing editor of an ExtractDataNode: a label above a text field holding the node's
 * expression. Every edit of the field's document, whether an insert, a removal or an attribute
 * change, goes through one SwingThrottle of 300. The throttle writes the text to the node and then
 * has the graph panel fire a change, make a check point and repaint. The node passed in must be an
 * ExtractDataNode, or the cast fails.
 */
package org.dalvivia.erp.core.edm;

import com.belmeren.Node;
import com.belmeren.editor.EventGraphEditorPanel;
import com.belmeren.editor.NodeEditor;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dordanex.ui.SwingThrottle;
import org.dalvivia.erp.core.edm.scripting.ExtractDataNode;

/**
 * Node editor of the regular expression a data extraction node looks for in its document.
 */
public class ExtractDataNodeEditor implements NodeEditor {

    @Override
    public JPanel createEditor(final EventGraphEditorPanel panel, Node node) {
        final JPanel editor = new JPanel(new BorderLayout(4, 2));
        editor.setOpaque(false);
        editor.add(new JLabel("Expression régulière"), BorderLayout.NORTH);

        final ExtractDataNode extractNode = (ExtractDataNode) node;
        // The field starts with the node's current expression; a null expression shows as an empty
        // field.
        final JTextField textExpression = new JTextField(extractNode.getExpression(), 16);
        editor.add(textExpression, BorderLayout.CENTER);

        final SwingThrottle throttle = new SwingThrottle(300, new Runnable() {
            @Override
            public void run() {
                // The node is updated before the panel is told, so the change notice, the check
                // point and the repaint all see the new expression.
                extractNode.setExpression(textExpression.getText());

                panel.fireGraphChange();
                panel.createCheckPoint();
                panel.repaint();
            }
        });
        textExpression.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                throttle.execute();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                throttle.execute();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                throttle.execute();
            }
        });
        return editor;
    }

    @Override
    public String getName() {
        return "Extraction";
    }
}
