/*
 * Places the IListe in the centre and a bar with the Modifier button below it. The button and the
 * list's default row action both call modify, which shows one labelled text field per column of
 * the list's JTable and, after OK, converts each text, puts it into an update row, commits it and
 * reloads the list. Each JTable column name is used as a field name of the element's table, so
 * every shown column must be a field of that table.
 */
package org.dalvivia.erp.core.common.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.view.list.IListe;

/**
 * The list of the rows of an element, with a button modifying the selected row, as a double click
 * on a row does.
 */
public class ListeViewPanel extends JPanel {

    private final SQLElement element;
    private final IListe liste;
    private final JButton buttonModifier = new JButton("Modifier");

    public ListeViewPanel(final SQLElement element, final IListe liste) {
        super(new BorderLayout());
        this.element = element;
        this.liste = liste;
        this.add(liste, BorderLayout.CENTER);
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(this.buttonModifier);
        this.add(buttons, BorderLayout.SOUTH);
        // With no row selected a click does nothing, so the button never calls modify without a
        // row.
        this.buttonModifier.addActionListener(e -> {
            if (liste.getSelectedRow() != null)
                this.modify(liste.getSelectedRow());
        });
        liste.setDefaultRowAction(this::modify);
    }

    public final IListe getListe() {
        return this.liste;
    }

    /**
     * Hides only the button; the default row action set in the constructor still opens the dialog.
     */
    public final void setModifyVisible(final boolean visible) {
        this.buttonModifier.setVisible(visible);
    }

    // edits the values of the columns of the list in a dialog, stores them and reloads the list
    private void modify(final SQLRow row) {
        final JTable table = this.liste.getJTable();
        // Zero rows lets the grid grow as needed, two columns each: the label, then its field.
        final JPanel form = new JPanel(new GridLayout(0, 2));
        final List<JTextField> texts = new ArrayList<JTextField>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            final Object value = row.getObject(table.getColumnName(i));
            // Field i belongs to column i, and the second loop reads the fields back by that
            // index.
            texts.add(new JTextField(value == null ? "" : value.toString(), 20));
            form.add(new JLabel(table.getColumnName(i)));
            form.add(texts.get(i));
        }
        // Cancelling or closing the dialog returns before anything is put or committed.
        if (JOptionPane.showConfirmDialog(this, form, this.element.getTable().getName(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        final SQLRowValues vals = row.createEmptyUpdateRow();
        for (int i = 0; i < table.getColumnCount(); i++) {
            final String text = texts.get(i).getText();
            // The conversion follows the field's type in the table, not the JTable column class.
            final Class<?> type = this.element.getTable().getField(table.getColumnName(i)).getType().getJavaType();
            // texts and timestamps (yyyy-mm-dd hh:mm:ss), an empty text clears a timestamp
            if (type == Timestamp.class) {
                try {
                    vals.put(table.getColumnName(i), text.trim().isEmpty() ? null : Timestamp.valueOf(text.trim()));
                } catch (IllegalArgumentException ex) {
                    // A bad timestamp returns before commit, so no column of the row is written,
                    // not even those already put.
                    JOptionPane.showMessageDialog(this, table.getColumnName(i) + " : yyyy-mm-dd hh:mm:ss", this.element.getTable().getName(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } else
                vals.put(table.getColumnName(i), text);
        }
        vals.commit();
        // Reloading after the commit makes the list show the stored values.
        this.liste.reload();
    }
}
