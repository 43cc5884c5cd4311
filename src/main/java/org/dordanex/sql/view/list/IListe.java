package org.dordanex.sql.view.list;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.dordanex.sql.model.SQLRow;

/**
 * The table of the rows of a source, one column per field.
 */
public class IListe extends JPanel {

    private final SQLTableModelSourceOnline source;
    private final JTable jTable;
    private List<SQLRow> rows;
    private Consumer<SQLRow> defaultRowAction;

    /**
     * Loads the rows of a source.
     * 
     * @param source the source.
     */
    public IListe(final SQLTableModelSourceOnline source) {
        super(new BorderLayout());
        this.source = source;
        // The rows are read from the database here, once, and again only by reload().
        this.rows = source.fetchRows();
        this.jTable = new JTable(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                // The model reads the rows field at each call, so replacing the list in reload()
                // is enough to change what the table shows.
                return IListe.this.rows.size();
            }

            @Override
            public int getColumnCount() {
                return source.getFields().size();
            }

            @Override
            public String getColumnName(final int column) {
                return source.getFields().get(column).getName();
            }

            @Override
            public Object getValueAt(final int row, final int column) {
                return IListe.this.rows.get(row).getObject(this.getColumnName(column));
            }
        });
        // a double click runs the default action on the row
        this.jTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // The selected row, which the first click of the double click has already
                // selected.
                final SQLRow row = getSelectedRow();
                if (e.getClickCount() == 2 && row != null && IListe.this.defaultRowAction != null)
                    IListe.this.defaultRowAction.accept(row);
            }
        });
        this.add(new JScrollPane(this.jTable), BorderLayout.CENTER);
    }

    /**
     * Loads the rows again.
     */
    public final void reload() {
        // Firing data changed also clears the selection of the table.
        this.rows = this.source.fetchRows();
        ((AbstractTableModel) this.jTable.getModel()).fireTableDataChanged();
    }

    public final JTable getJTable() {
        return this.jTable;
    }

    /**
     * The selected row.
     * 
     * @return the row, <code>null</code> if none is selected.
     */
    public final SQLRow getSelectedRow() {
        final int index = this.jTable.getSelectedRow();
        // The view index is used as an index in rows, which holds while the table has no sorter.
        return index < 0 ? null : this.rows.get(index);
    }

    /**
     * What a double click on a row does.
     * 
     * @param action receives the row, <code>null</code> to do nothing.
     */
    public final void setDefaultRowAction(final Consumer<SQLRow> action) {
        this.defaultRowAction = action;
    }
}
