/*
 * Shows the rows of a LightUITable in a Swing JTable and forwards sorting, selection, right-clicks
 * and scrolling to the panel's UI context, which supplies the data. The constructors either
 * request columns and rows from the context or build the table from a ColumnsSpec at once;
 * setTableFromSpec builds a new RowTableModel, JTable, renderers, editors, scroll pane and
 * listeners each time it runs. The installed sorter never reorders rows: it only keeps the header
 * sort keys and reports them as SortSpec entries through tableSortChanged. With dynamic loading
 * on, viewport changes pass through two SwingThrottles that compute a window of rows around the
 * visible area, store it in the shared lastContent* fields and request it via fetch. Most mutating
 * methods go through checkSwing and so must run on the event dispatch thread. Adding rows needs a
 * table built from a spec first.
 */
package org.dalvivia.lightui.swing.table;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionStage;
import java.util.logging.Level;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.dordanex.ui.DefaultGridBagConstraints;
import org.dordanex.ui.ScrollablePanel;
import org.dordanex.ui.SwingThrottle;
import org.dordanex.ui.table.AlternateTableCellRenderer;
import org.dordanex.ui.table.FormatRenderer;
import org.dordanex.utils.ui.StringWithId;
import org.dalvivia.lightui.ColumnsSpec;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUITable;
import org.dalvivia.lightui.Log;
import org.dalvivia.lightui.Row;
import org.dalvivia.lightui.RowAction;
import org.dalvivia.lightui.RowActionGroup;
import org.dalvivia.lightui.RowSelectionSpec;
import org.dalvivia.lightui.RowSpec;
import org.dalvivia.lightui.SortSpec;
import org.dalvivia.lightui.TableContent;
import org.dalvivia.lightui.swing.LightPanel;
import org.dalvivia.lightui.swing.fonts.Fonts;

public class LightTable extends ScrollablePanel {

    /**
     * Lower bound on the size of a row request: a request window is twice the number of visible
     * rows, but never fewer than this.
     */
    private static final int REQUEST_MIN_ROW_COUNT = 200;

    private static final long serialVersionUID = 3514874813469729143L;
    /**
     * Replaced by every setTableFromSpec call and null until a spec has been applied, so the first
     * constructor leaves it null until setColumnsSpec runs.
     */
    private JTable table;
    private String uuid;
    private ColumnsSpec columnsSpec;

    public static final TableCellRenderer createDateRenderer(Locale locale) {
        return new FormatRenderer(LightUITable.DEFAULT_DATE_FORMAT.createBestJavaFormat(locale));
    }

    public static final TableCellRenderer createTimeRenderer(Locale locale) {
        return new FormatRenderer(LightUITable.DEFAULT_TIME_FORMAT.createBestJavaFormat(locale));
    }

    public static final TableCellRenderer createDateTimeRenderer(Locale locale) {
        return new FormatRenderer(LightUITable.DEFAULT_DATETIME_FORMAT.createBestJavaFormat(locale));
    }

    /**
     * Notified after each settled selection change, before the UI context is told; transient, so
     * excluded from serialization.
     */
    private transient List<RowSelectionListener> listeners = new ArrayList<RowSelectionListener>();
    private LightPanel panel;
    private RowSelectionSpec selectionSpec;
    private LightUITable lightUITable;
    /**
     * Set by the popup trigger in table coordinates, even when the click misses a row; openMenu
     * positions the popup here, so a right-click must come before openMenu.
     */
    protected Point lastRightClick;
    private boolean dynamicLoad = false;
    /**
     * Replaced on every rebuild; setDynamicLoad works on whichever scroll pane is current.
     */
    private JScrollPane scrollpane;
    /**
     * Kept so that setTableFromSpec can attach dynamic loading to a rebuilt scroll pane and
     * setDynamicLoad(false) can detach it.
     */
    private ChangeListener viewPortListener;

    /**
     * Shows a placeholder label and asks the context for the columns and for every row at once;
     * the table stays null until setColumnsSpec is called, so adding rows before then throws
     * IllegalStateException.
     */
    public LightTable(LightPanel panel, LightUITable table, String uuid) {
        checkSwing();
        this.panel = panel;
        this.lightUITable = table;
        this.uuid = uuid;
        setLayout(new GridLayout(1, 1));
        this.add(new JLabel("Loading..." + uuid));

        // request the columns spec
        panel.getUIContext().loadColumnsRequested(table);

        // FIXME this requests ALL the rows !
        panel.getUIContext().loadContentRequested(table, 0, table.getRowsCount());
    }

    /**
     * Builds the table right away from the given spec, then asks the context for rows 0 to
     * getRowsCount().
     */
    public LightTable(LightPanel panel, LightUITable table, String uuid, ColumnsSpec spec, RowSelectionSpec sSpec) {
        checkSwing();
        this.panel = panel;
        this.lightUITable = table;
        this.uuid = uuid;
        this.columnsSpec = spec;
        this.selectionSpec = sSpec;
        setLayout(new GridLayout(1, 1));
        setTableFromSpec(spec);
        // FIXME this requests ALL the rows !
        panel.getUIContext().loadContentRequested(table, 0, table.getRowsCount());
    }

    /**
     * Used when the content is already at hand: no request is sent, and each row is appended
     * through addRow, which needs the table built just before.
     */
    public LightTable(LightPanel panel, LightUITable table, String uuid, ColumnsSpec spec, TableContent content, RowSelectionSpec sSpec) {
        checkSwing();
        this.panel = panel;
        this.lightUITable = table;
        this.uuid = uuid;
        this.columnsSpec = spec;
        this.selectionSpec = sSpec;
        setLayout(new GridLayout(1, 1));
        setTableFromSpec(spec);
        int size = content.getRowsCount();
        for (int i = 0; i < size; i++) {
            addRow(content.getRow(i));
        }
    }

    public String getUUID() {
        return this.uuid;
    }

    public ColumnsSpec getColumnsSpec() {
        return this.columnsSpec;
    }

    /**
     * Rebuilds the whole table, so rows held in the previous model are not carried over;
     * revalidate makes the layout pick up the new components.
     */
    public void setColumnsSpec(ColumnsSpec spec) {
        this.columnsSpec = spec;
        checkSwing();
        setTableFromSpec(spec);
        this.revalidate();
    }

    private void setTableFromSpec(ColumnsSpec spec) {
        final RowTableModel model = new RowTableModel(spec);
        table = new JTable(model);
        table.setAutoCreateRowSorter(false);
        // Index conversions are identities and sort and rowsUpdated do nothing, so rows stay in
        // model order and view indices equal model indices everywhere in this class; the sort keys
        // only drive the header and the sorterChanged listener below.
        final TableRowSorter<?> dummySorter = new TableRowSorter<TableModel>(table.getModel()) {
            @Override
            public int convertRowIndexToModel(int index) {
                return index;
            }

            @Override
            public int convertRowIndexToView(int index) {
                return index;
            }

            @Override
            public void sort() {
                // Do NOTHING !!!
            }

            @Override
            public void rowsUpdated(int firstRow, int endRow) {
                // Do NOTHING !!!
            }

            // toggling a column already sorted descending removes the sort
            @Override
            public void toggleSortOrder(int column) {
                // With one sort key the base class toggles a column between ascending and
                // descending; this check makes a third click clear the sort instead, giving the
                // cycle none, ASC, DESC, none. Clearing fires sorterChanged with an empty key
                // list.
                if (column >= 0 && column < getModelWrapper().getColumnCount() && isSortable(column)) {
                    List<SortKey> keys = new ArrayList<SortKey>(getSortKeys());

                    if ((!keys.isEmpty()) && (keys.get(0).getColumn() == column) && (keys.get(0).getSortOrder() == SortOrder.DESCENDING)) {
                        setSortKeys(null);
                        return;
                    }
                }
                super.toggleSortOrder(column);
            }
        };
        table.setRowSorter(dummySorter);
        // Turns the spec's sort entries into sort keys; types other than "asc" and "desc" are
        // skipped, and every listed column id must resolve to a column of the table spec.
        List<RowSorter.SortKey> keys = new ArrayList<RowSorter.SortKey>();
        for (SortSpec s : spec.getSortedIds()) {
            int i = getColumnIndexFromId(s.getColumnId());
            if (s.getType().equals("asc")) {
                keys.add(new RowSorter.SortKey(i, SortOrder.ASCENDING));
            } else if (s.getType().equals("desc")) {
                keys.add(new RowSorter.SortKey(i, SortOrder.DESCENDING));
            }
        }
        // Set before the sorter listener is added further down, so the initial keys are not sent
        // back to the context as a sort change.
        table.getRowSorter().setSortKeys(keys);
        // The limit is applied after the initial keys, so it takes effect on the next header
        // click, when the base toggle trims the keys to one.
        dummySorter.setMaxSortKeys(1);

        // Keeps the widths from the spec instead of stretching columns to the panel; wide tables
        // scroll horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        final int columnCount = table.getColumnCount();

        // Created once per rebuild and captured by every java.sql.Date column renderer built in
        // the loop below.
        final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat frFormat = new SimpleDateFormat("dd/MM/yyyy");

        // Class-based renderers using locale formats; java.sql.Date columns get their own column
        // renderer below, which takes precedence over these defaults.
        table.setDefaultRenderer(Date.class, createDateRenderer(panel.getLocale()));
        table.setDefaultRenderer(Time.class, createTimeRenderer(panel.getLocale()));
        table.setDefaultRenderer(Timestamp.class, createDateTimeRenderer(panel.getLocale()));

        // java.sql.Date columns get a text renderer; every other column class has its default
        // editor set to start editing on a single click, which changes the shared editor for that
        // class.
        for (int i = 0; i < columnCount; i++) {
            Class<?> columnClass = table.getColumnClass(i);
            if (columnClass.equals(java.sql.Date.class)) {
                DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
                    @Override
                    protected void setValue(Object value) {
                        // A null cell shows as empty text rather than "null".
                        if (value == null) {
                            super.setValue("");
                        } else {
                            try {
                                // A 10-character value matches the yyyy-MM-dd form that
                                // java.sql.Date.toString produces; longer values are parsed as a
                                // full timestamp with milliseconds and offset. Both are shown as
                                // dd/MM/yyyy.
                                if (value.toString().length() == 10) {
                                    final Date d = utcDateFormat.parse(value.toString());
                                    super.setValue(frFormat.format(d));
                                } else {
                                    final Date d = utcFormat.parse(value.toString());
                                    super.setValue(frFormat.format(d));
                                }
                            } catch (ParseException e) {
                                // On parse failure the raw value is logged and shown as is, so the
                                // cell is never left blank.
                                Log.get().log(Level.SEVERE, e, () -> "cannot convert date : " + value);
                                super.setValue(value);
                            }
                        }
                    }
                };
                cellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

                table.getColumnModel().getColumn(i).setCellRenderer(cellRenderer);
            } else {
                DefaultCellEditor defaultEditor = ((DefaultCellEditor) table.getDefaultEditor(columnClass));
                defaultEditor.setClickCountToStart(1);

            }
        }

        // The preferred width is taken from the spec unscaled, while max and min are multiplied by
        // Fonts.getDPI() and rounded; for example a max of 200 with a factor of 1.5 becomes 300.
        for (int i = 0; i < columnCount; i++) {
            TableColumn col = table.getColumnModel().getColumn(i);
            final int w = spec.getColumn(i).getWidth();
            col.setPreferredWidth(w);
            col.setMaxWidth(Math.round(spec.getColumn(i).getMaxWidth() * Fonts.getDPI()));
            col.setMinWidth(Math.round(spec.getColumn(i).getMinWidth() * Fonts.getDPI()));

            AlternateTableCellRenderer.setRenderer(col);
            // Only editor type 7 gets a dedicated editor; columns with any other editor type keep
            // the defaults set above.
            LightUIElement element = spec.getColumn(i).getEditor();
            if (element != null) {
                int editorType = element.getType();
                switch (editorType) {
                // combo element editor
                case 7:
                    // The column's default value must be a StringWithId or null for this cast to
                    // hold.
                    StringWithId v = (StringWithId) spec.getColumn(i).getDefaultValue();
                    int minSize = element.getMinInputSize();

                    ComboElementTableCellEditor editor = new ComboElementTableCellEditor(element.getId(), v, minSize);
                    // Fills the combo from the panel's cache when it is already there; otherwise
                    // the editor registers to be filled when the cache arrives.
                    List<StringWithId> comboCache = panel.getComboCache(element.getId());
                    if (comboCache != null) {
                        editor.setComboValues(comboCache);
                    } else {
                        panel.addCacheListener(editor);
                    }
                    col.setCellEditor(editor);
                }
            }
        }

        // Only the 8-pixel padding is scaled: a 12-point font with a factor of 1.5 gives 12 + 12 =
        // 24 pixels.
        table.setRowHeight(Math.round(table.getFont().getSize() + 8.0f * Fonts.getDPI()));

        // Drops the placeholder label or the previous scroll pane and switches from the
        // constructor's GridLayout to a GridBagLayout that can hold a second row.
        this.removeAll();
        final GridBagConstraints c = new DefaultGridBagConstraints();
        this.setLayout(new GridBagLayout());
        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        scrollpane = new JScrollPane(table);
        // The listener belonged to the discarded scroll pane, so dynamic loading must be
        // reattached to the new viewport.
        if (viewPortListener != null)
            scrollpane.getViewport().addChangeListener(viewPortListener);
        this.add(scrollpane, c);

        // The search panel goes in the next grid row with weighty 0, so all extra height still
        // goes to the table.
        if (!lightUITable.getTableSpec().getSearchParameters().isEmpty()) {
            c.gridy++;
            c.weighty = 0;
            add(new TableSearchPanel(panel.getUIContext(), this.lightUITable), c);
        }

        // Waits for the selection to settle, collects the ids of the selected rows, then updates
        // the selection spec, the local listeners and the UI context in that order.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting())
                    return;

                int[] selectedIndexes = table.getSelectedRows();
                List<Integer> sIds = new ArrayList<Integer>(selectedIndexes.length);
                for (int i = 0; i < selectedIndexes.length; i++) {
                    int rIndex = selectedIndexes[i];
                    // The view index is used directly as a model index, which holds because the
                    // sorter maps indexes to themselves; rows without an id, such as ones added
                    // from default values, are skipped.
                    Integer id = model.getRow(rIndex).getId();
                    if (id != null) {
                        sIds.add(id);
                    }
                }
                if (selectionSpec != null)
                    selectionSpec.setIds(sIds);

                for (RowSelectionListener l : listeners) {
                    l.rowSelectionChanged(LightTable.this);
                }
                panel.getUIContext().tableSelectionChanged(lightUITable);
            }
        });

        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two events reports it.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger())
                    triggerPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger())
                    triggerPopup(e);
            }

            // Only a click on an existing row sends "right-click-pressed", with that row's id as
            // the single value.
            private void triggerPopup(MouseEvent e) {
                int r = table.rowAtPoint(e.getPoint());
                lastRightClick = e.getPoint();
                if (r >= 0 && r < table.getRowCount()) {
                    List<Object> values = new ArrayList<Object>(1);
                    values.add(model.getRow(r).getId());
                    panel.getUIContext().actionPerformed(lightUITable, "right-click-pressed", values);
                }
            }
        });

        // Registered after the initial sort keys were set; each later header change rebuilds the
        // SortSpec list from the table spec's column ids and notifies the context, and a cleared
        // sort gives an empty list.
        dummySorter.addRowSorterListener(new RowSorterListener() {

            @Override
            public void sorterChanged(RowSorterEvent e) {
                List<SortSpec> sortedIds = new ArrayList<SortSpec>();
                List<? extends RowSorter.SortKey> sortKeys = dummySorter.getSortKeys();
                for (RowSorter.SortKey k : sortKeys) {
                    int col = k.getColumn();
                    if (k.getSortOrder().equals(SortOrder.ASCENDING)) {
                        sortedIds.add(new SortSpec(lightUITable.getTableSpec().getColumns().getColumn(col).getId(), "asc"));
                    } else if (k.getSortOrder().equals(SortOrder.DESCENDING)) {
                        sortedIds.add(new SortSpec(lightUITable.getTableSpec().getColumns().getColumn(col).getId(), "desc"));
                    }
                }
                lightUITable.setSortedIds(sortedIds);
                LightTable.this.panel.getUIContext().tableSortChanged(lightUITable);
            }
        });

    }

    /**
     * Linear search over the table spec's columns; -1 when no column has that id.
     */
    private int getColumnIndexFromId(String columnId) {
        ColumnsSpec columns = lightUITable.getTableSpec().getColumns();
        final int columnCount = columns.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            if (columns.getColumn(i).getId().equals(columnId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Add all the rows to the table.
     * 
     * @param rows the rows to add.
     */
    public void addRows(List<Row> rows) {
        // Appends through the model; the table must already be built from a spec.
        checkSwing();
        if (table == null)
            throw new IllegalStateException("table not initialized");
        ((RowTableModel) table.getModel()).add(rows);
    }

    /**
     * Add a row.
     * 
     * @param row the row.
     */
    public void addRow(Row row) {
        checkSwing();
        if (table == null)
            throw new IllegalStateException("table not initialized");
        ((RowTableModel) table.getModel()).add(row);
    }

    /**
     * Add the default values specified in the columsSpec to the table.
     */
    public void addDefaultRow() {
        // The new row has a null id and a copy-free list of the spec's default values, so it is
        // excluded from selection id lists.
        checkSwing();
        if (table == null)
            throw new IllegalStateException("table not initialized");
        final List<Object> defaultValues = this.columnsSpec.getDefaultValues();
        Row r = new Row(null, defaultValues.size());
        r.setValues(defaultValues);
        ((RowTableModel) table.getModel()).add(r);
    }

    /**
     * Passes view indices straight to the model, which is valid because the sorter maps indexes to
     * themselves.
     */
    public void removeSelectedRows() {
        checkSwing();
        ((RowTableModel) table.getModel()).removeRows(table.getSelectedRows());
    }

    /**
     * Throws an Error rather than an exception, so a call from another thread is not caught by
     * ordinary catch blocks.
     */
    private void checkSwing() throws IllegalAccessError {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalAccessError("Must be called in EventDispatchThread");
    }

    public void addRowSelectionListener(RowSelectionListener listener) {
        this.listeners.add(listener);
    }

    public int getSelectedRowCount() {
        checkSwing();
        return table.getSelectedRowCount();
    }

    /**
     * Unlike the selection listener, this keeps null ids in the result, one entry per selected
     * row.
     */
    public List<Number> getSelectedItemsIds() {
        checkSwing();
        List<Number> result = new ArrayList<Number>();
        int[] lines = this.table.getSelectedRows();
        RowTableModel model = (RowTableModel) this.table.getModel();
        for (int i = 0; i < lines.length; i++) {
            int index = lines[i];
            result.add(model.getRow(index).getId());
        }
        return result;
    }

    /**
     * Indices outside the model's range are dropped; no thread check is made here.
     */
    public List<Row> getSelectedRows() {
        List<Row> result = new ArrayList<Row>();
        int[] lines = this.table.getSelectedRows();
        RowTableModel model = (RowTableModel) this.table.getModel();
        for (int i = 0; i < lines.length; i++) {
            int index = lines[i];
            if (index >= 0 && index < model.getRowCount())
                result.add(model.getRow(index));
        }
        return result;
    }

    /**
     * Inserts a default row at the first selected index, or at the beginning if nothing is
     * selected.
     */
    public void insertDefaultRow() {
        // The row count is only a starting value for finding the smallest selected index: a
        // selection of 5, 2 and 7 inserts at 2, pushing the old row 2 down.
        checkSwing();
        if (table == null)
            throw new IllegalStateException("table not initialized");
        final List<Object> defaultValues = this.columnsSpec.getDefaultValues();
        Row r = new Row(null, defaultValues.size());
        r.setValues(defaultValues);
        int[] indexes = table.getSelectedRows();
        int insertAt = table.getRowCount();
        if (indexes.length > 0) {
            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i] < insertAt) {
                    insertAt = indexes[i];
                }
            }
        } else {
            // insert at the beginning
            insertAt = 0;
        }
        ((RowTableModel) table.getModel()).insert(insertAt, r);
    }

    /**
     * Copy all selected rows after the last selected row.
     */
    public void cloneSelectedRows() {
        // Each copy gets a null id and a new list holding the same value objects; copies go in
        // selection order right after the highest selected index, so selecting rows 1 and 4
        // inserts both copies at index 5.
        checkSwing();
        List<Row> rows = getSelectedRows();

        List<Row> newRows = new ArrayList<Row>(rows.size());
        for (Row row : rows) {
            final List<Object> newValues = new ArrayList<Object>(row.getValues().size());
            newValues.addAll(row.getValues());
            final Row nRow = new Row(null, newValues.size());
            nRow.setValues(newValues);
            newRows.add(nRow);
        }

        int[] indexes = table.getSelectedRows();
        int insertAt = 0;
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] > insertAt) {
                insertAt = indexes[i];
            }
        }
        ((RowTableModel) table.getModel()).insert(insertAt + 1, newRows);
    }

    /**
     * After the move only one row is selected, one above the row getSelectedRow returns at that
     * point, so a multi-row selection collapses to a single row.
     */
    public void moveSelectedRowsUp() {
        checkSwing();
        int[] indexes = table.getSelectedRows();
        ((RowTableModel) table.getModel()).move(indexes, false);
        final int i = table.getSelectedRow() - 1;
        table.getSelectionModel().setSelectionInterval(i, i);
    }

    /**
     * Mirror of moveSelectedRowsUp: the selection collapses to one row, one below the current
     * selected row.
     */
    public void moveSelectedRowsDown() {
        checkSwing();
        int[] indexes = table.getSelectedRows();
        ((RowTableModel) table.getModel()).move(indexes, true);
        final int i = table.getSelectedRow() + 1;
        table.getSelectionModel().setSelectionInterval(i, i);

    }

    public LightPanel getLightPanel() {
        return this.panel;
    }

    public List<Row> getRows() {
        checkSwing();
        RowTableModel rowTableModel = (RowTableModel) this.table.getModel();
        int rowCount = rowTableModel.getRowCount();
        List<Row> l = new ArrayList<Row>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            l.add(rowTableModel.getRow(i));
        }
        return l;
    }

    /**
     * Describes the row layout by the spec's column ids, in column order, tagged with this table's
     * uuid.
     */
    public RowSpec getRowSpec() {
        RowSpec s = new RowSpec();
        s.setIds(columnsSpec.getColumnsIds().toArray(new String[columnsSpec.getColumnCount()]));
        s.setTableId(getUUID());
        return s;
    }

    public void ensureRowCount(int count) {
        checkSwing();
        if (table == null)
            throw new IllegalStateException("table not initialized");
        ((RowTableModel) table.getModel()).ensureRowCount(count);
    }

    /**
     * The model places the given rows starting at model index offset, which lets windows fetched
     * by dynamic loading fill in part of the table.
     */
    public void setRows(List<Row> rows, int offset) {
        checkSwing();
        if (table == null)
            throw new IllegalStateException("table not initialized");
        ((RowTableModel) table.getModel()).setRows(rows, offset);
    }

    public RowSelectionSpec getSelectionSpec() {
        return this.selectionSpec;
    }

    /**
     * Builds the popup from the action tree, turning groups into submenus and putting a separator
     * before any action marked as separated, then shows it at the last right-click point.
     */
    public void openMenu(final LightUITable lightTable, RowActionGroup actions) {
        JPopupMenu popup = new JPopupMenu();
        for (RowAction action : actions.getChildren()) {
            if (action instanceof RowActionGroup) {
                RowActionGroup gr = (RowActionGroup) action;
                JMenu menu = createJMenu(lightTable, gr);
                if (action.isSeparated())
                    popup.addSeparator();
                popup.add(menu);
            } else {
                JMenuItem menu = createJMenuItem(lightTable, action);
                if (action.isSeparated())
                    popup.addSeparator();
                popup.add(menu);
            }
        }
        popup.show(table, this.lastRightClick.x, this.lastRightClick.y);
    }

    /**
     * Enabled items send "menu-item-pressed" with the action as the only value; disabled items get
     * no listener and are greyed out.
     */
    private JMenuItem createJMenuItem(final LightUITable lightTable, final RowAction action) {
        JMenuItem menu = new JMenuItem(action.getName());
        if (action.isEnabled()) {
            menu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    List<Object> values = new ArrayList<Object>();
                    values.add(action);
                    panel.getUIContext().actionPerformed(lightTable, "menu-item-pressed", values);
                }
            });
        } else {
            menu.setEnabled(false);
        }
        return menu;
    }

    /**
     * The submenu's enabled state follows the LightUITable, not the group; nested groups recurse
     * to any depth.
     */
    private JMenu createJMenu(final LightUITable lightTable, RowActionGroup group) {
        JMenu m = new JMenu(group.getName());
        m.setEnabled(lightTable.isEnabled());
        for (RowAction action : group.getChildren()) {
            if (action instanceof RowActionGroup) {
                RowActionGroup gr = (RowActionGroup) action;
                JMenu menu = createJMenu(lightTable, gr);
                if (action.isSeparated())
                    m.addSeparator();
                m.add(menu);
            } else {
                JMenuItem menu = createJMenuItem(lightTable, action);
                if (action.isSeparated())
                    m.addSeparator();
                m.add(menu);
            }
        }
        return m;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(Math.round(100 * Fonts.getDPI()), Math.round(100 * Fonts.getDPI()));
    }

    /**
     * Offset and size of the last requested window, shared by the scroll throttle, discardCache
     * and fetch; -1 means nothing has been requested yet.
     */
    private int lastContentOffsetRequested = -1;
    private int lastContentSizeRequested = -1;
    /**
     * Stamped by fetch and compared with the clock to decide whether the next request may skip the
     * throttle delay.
     */
    private long lastContentRequestTime;

    /**
     * Does nothing when the flag is unchanged; enabling needs a built table and scroll pane, since
     * the listener is attached to the current viewport at once.
     */
    public void setDynamicLoad(boolean dynamicLoad) {
        if (dynamicLoad != this.dynamicLoad) {
            if (dynamicLoad) {
                final SwingThrottle requestThrottle = new SwingThrottle(500, new Runnable() {
                    @Override
                    public void run() {
                        fetch();
                    }
                });
                final SwingThrottle scrollThrottle = new SwingThrottle(50, new Runnable() {
                    @Override
                    public void run() {
                        // The top edge of the visible area gives the first row; moving the
                        // rectangle down by its height gives the row at the bottom edge, which is
                        // -1 past the last row, and then the row count is used as the last row.
                        Rectangle vr = table.getVisibleRect();
                        int firstRow = table.rowAtPoint(vr.getLocation());
                        if (firstRow < 0)
                            firstRow = 0;
                        vr.translate(0, vr.height);
                        int visibleRows = table.rowAtPoint(vr.getLocation()) - firstRow;
                        int lastRow = visibleRows > 0 ? visibleRows + firstRow : table.getRowCount();
                        // Example: rows 100 to 130 visible give 60 lines, raised to 200, and an
                        // offset of 115 - 100 = 15; near the top a negative offset is clamped to
                        // 0.
                        int fetchedLines = (lastRow - firstRow) * 2;
                        if (fetchedLines < REQUEST_MIN_ROW_COUNT)
                            fetchedLines = REQUEST_MIN_ROW_COUNT;
                        int offset = (lastRow + firstRow) / 2 - fetchedLines / 2;
                        if (offset < 0)
                            offset = 0;
                        // Skips the request when the visible rows plus a 50-row margin lie inside
                        // the last window: after requesting offset 15 and size 200, viewing rows
                        // 100 to 130 gives 180 <= 215 and 50 >= 15, so nothing is sent, while rows
                        // 170 to 200 give 250 > 215 and trigger a request.
                        if (lastContentOffsetRequested >= 0 && lastRow + 50 <= lastContentOffsetRequested + lastContentSizeRequested
                                && Math.max(0, firstRow - 50) >= lastContentOffsetRequested)
                            // no need to refresh if the value displayed are already loaded
                            return;

                        // fetch reads these fields when it runs, so a delayed request sends the
                        // newest window stored here, not the one current when it was scheduled.
                        if (lastContentOffsetRequested >= 0) {
                            lastContentOffsetRequested = offset;
                            lastContentSizeRequested = fetchedLines;

                            // request immediately if nothing was requested for a while
                            if (!requestThrottle.isRunning() && System.currentTimeMillis() - lastContentRequestTime > 500)
                                requestThrottle.executeNow();
                            else
                                requestThrottle.execute();
                        } else {
                            // ASAP when not yet loaded
                            lastContentOffsetRequested = offset;
                            lastContentSizeRequested = fetchedLines;
                            requestThrottle.executeNow();
                        }
                    }
                });
                // The first viewport change runs the scroll computation at once while nothing has
                // been loaded; later changes go through the 50 ms throttle.
                viewPortListener = new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        // be fast when not yet loaded
                        if (lastContentOffsetRequested < 0)
                            scrollThrottle.executeNow();
                        else
                            scrollThrottle.execute();
                    }
                };
                scrollpane.getViewport().addChangeListener(viewPortListener);
            } else {
                // Detaches from the current scroll pane, and clearing the field keeps a later
                // rebuild from reattaching it.
                this.scrollpane.getViewport().removeChangeListener(viewPortListener);
                viewPortListener = null;
            }
            this.dynamicLoad = dynamicLoad;
        }

    }

    /**
     * Requests again the rows around the visible area.
     * 
     * @return the stage of the content request.
     */
    public CompletionStage<Integer> discardCache() {

        // Same window arithmetic as the scroll throttle, but without the already-loaded check or
        // any throttle, so the request is always sent.
        Rectangle vr = table.getVisibleRect();
        int firstRow = table.rowAtPoint(vr.getLocation());
        if (firstRow < 0)
            firstRow = 0;
        vr.translate(0, vr.height);
        int visibleRows = table.rowAtPoint(vr.getLocation()) - firstRow;
        int lastRow = visibleRows > 0 ? visibleRows + firstRow : table.getRowCount();
        int fetchedLines = (lastRow - firstRow) * 2;
        if (fetchedLines < REQUEST_MIN_ROW_COUNT)
            fetchedLines = REQUEST_MIN_ROW_COUNT;
        int offset = (lastRow + firstRow) / 2 - fetchedLines / 2;
        if (offset < 0)
            offset = 0;

        // Overwrites the shared window so later scroll checks compare against this request;
        // lastContentRequestTime is not updated here.
        lastContentOffsetRequested = offset;
        lastContentSizeRequested = fetchedLines;

        return this.lightUITable.getContext().loadContentRequested(this.lightUITable, lastContentOffsetRequested, lastContentSizeRequested);
    }

    /**
     * Stamps the request time first, then asks the context for the window currently stored in the
     * shared fields.
     */
    private void fetch() {
        lastContentRequestTime = System.currentTimeMillis();
        this.lightUITable.getContext().loadContentRequested(this.lightUITable, lastContentOffsetRequested, lastContentSizeRequested);
    }

}
