/*
 * Puts a label and a text field side by side. The field starts with the table's first search
 * parameter, or is empty when there is none or it is null. Each insert or remove in the field goes
 * to a throttle. The throttled action writes the text into the list from getSearchParameters and
 * notifies the context, both inside invokeWithLock on the table.
 */
package org.dalvivia.lightui.swing.table;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dalvivia.lightui.LightUITable;
import org.dalvivia.lightui.swing.AbstractSwingUIContext;
import org.dordanex.ui.SwingThrottle;

/**
 * The search field under a table. The typed text becomes the first search parameter of the table,
 * then the context is told that the search changed.
 */
public class TableSearchPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public TableSearchPanel(final AbstractSwingUIContext context, final LightUITable table) {
        // Five pixels of horizontal gap between the label and the field.
        super(new BorderLayout(5, 0));
        // Not opaque, so the parent's background shows through.
        this.setOpaque(false);
        final List<Object> params = table.getTableSpec().getSearchParameters();
        final JTextField text = new JTextField(params.isEmpty() || params.get(0) == null ? "" : params.get(0).toString());
        this.add(new JLabel("\uD83D\uDD0D"), BorderLayout.WEST);
        this.add(text, BorderLayout.CENTER);
        // tell the context once the user stops typing
        final SwingThrottle throttle = new SwingThrottle(300, () -> {
            AbstractSwingUIContext.invokeWithLock(table, () -> {
                // The text is read when the throttle runs, not at each key. It goes at index 0: it
                // is added to an empty list, and otherwise replaces the old value.
                if (params.isEmpty()) {
                    params.add(text.getText());
                } else {
                    params.set(0, text.getText());
                }
                context.tableSearchChanged(table);
            });
        });
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                throttle.execute();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                throttle.execute();
            }

            // Attribute changes leave the text as it is, so they start no search.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }
}
