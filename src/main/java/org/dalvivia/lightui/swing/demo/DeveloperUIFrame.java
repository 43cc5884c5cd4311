/*
 * Builds a demo screen that shows LightUI widgets, one section per widget kind, inside a single
 * frame. The constructor creates one vertically scrollable panel and passes it to a series of
 * section builders. Each builder appends a header line and then a line holding the widget, and
 * most attach an ActionListener that prints the event type and the widget's current value to
 * standard output. A few sections start background threads that sleep and then change content,
 * either by adding children and calling update, or by pushing new rows through getContext(). The
 * constructor installs a footer with a single right-aligned button, and main hands a new instance
 * to the demo launcher.
 */
package org.dalvivia.lightui.swing.demo;

import java.awt.Color;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvivia.lightui.ColumnSpec;
import org.dalvivia.lightui.ColumnsSpec;
import org.dalvivia.lightui.LightUIBadge;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIButtonLink;
import org.dalvivia.lightui.LightUIButtonUnmanaged;
import org.dalvivia.lightui.LightUIButtonWithContext;
import org.dalvivia.lightui.LightUIButtonWithSelectionContext;
import org.dalvivia.lightui.LightUICheckBox;
import org.dalvivia.lightui.LightUIColorPicker;
import org.dalvivia.lightui.LightUIComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIComboBoxElementList;
import org.dalvivia.lightui.LightUIDate;
import org.dalvivia.lightui.LightUIDropDownButton;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUIImage;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIList;
import org.dalvivia.lightui.LightUIListRow;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUIPasswordField;
import org.dalvivia.lightui.LightUIProgressBar;
import org.dalvivia.lightui.LightUIRadioButtons;
import org.dalvivia.lightui.LightUISlider;
import org.dalvivia.lightui.LightUITab;
import org.dalvivia.lightui.LightUITabbed;
import org.dalvivia.lightui.LightUITable;
import org.dalvivia.lightui.LightUIText;
import org.dalvivia.lightui.LightUITextField;
import org.dalvivia.lightui.LightUITree;
import org.dalvivia.lightui.LightUITreeItem;
import org.dalvivia.lightui.Row;
import org.dalvivia.lightui.RowAction;
import org.dalvivia.lightui.RowActionGroup;
import org.dalvivia.lightui.RowSelectionSpec;
import org.dalvivia.lightui.RowsBulk;
import org.dalvivia.lightui.TableContent;
import org.dalvivia.lightui.TableSpec;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

/**
 * A frame with no fields: every widget is reachable only through the panel tree or through the
 * listener closures that capture it.
 */
public class DeveloperUIFrame extends LightUIFrame {

    /**
     * Assembles the whole screen eagerly, so every section listed here exists before the frame is
     * shown.
     */
    public DeveloperUIFrame() {
        super("DeveloperUIFrame");

        // Sets the frame's id, separate from the title passed to super.
        this.setId("dev.frame");

        // The one content panel that every section builder appends to, so the order of the builder
        // calls below is the top-to-bottom order on screen.
        final LightUIPanel panel = new LightUIPanel();
        // Vertical scrolling lets the stacked sections grow taller than the window. Margins are
        // set on the left, right and top only, 10 each, and the bottom keeps its default.
        panel.setVerticallyScrollable(true);
        panel.setMarginLeft(10);
        panel.setMarginRight(10);
        panel.setMarginTop(10);

        // An empty first line is added before any section.
        LightUILine l0 = new LightUILine();
        panel.addLine(l0);
        final LightUIPanel pTest = new LightUIPanel();
        LightUILine lt1 = new LightUILine();
        lt1.addChild(new LightUILabel("Hello"));
        lt1.addChild(new LightUITextField("b1"));
        lt1.addChild(new LightUILabel("Comment ca va"));
        lt1.addChild(new LightUITextField("d1"));
        pTest.addLine(lt1);

        LightUILine lt2 = new LightUILine();
        lt2.addChild(new LightUILabel("Where are"));
        lt2.addChild(new LightUITextField("b2"));
        lt2.addChild(new LightUILabel("You"));
        lt2.addChild(new LightUITextField("d2"));
        pTest.addLine(lt2);

        // Each call appends two or more lines to the shared panel, so reordering these calls
        // reorders the sections on screen.
        createProgressPanel(panel);
        createComboPanel(panel);
        createRadioButtonsPanel(panel);
        createTextFieldPanel(panel);
        createComboPanel(panel);
        createPasswordFieldPanel(panel);
        createCheckBoxPanel(panel);

        createButtonPanel(panel);

        createDatePanel(panel);

        // Installed only after every section has been added, so the panel is complete when the
        // frame receives it.
        this.setContentPanel(panel);

        // The footer is a separate panel, so it sits apart from the scrollable content.
        this.setFooterPanel(createFooterPanel());

    }

    /**
     * Returns a fresh one-line panel holding the "Fermer" button. The line fills its height and
     * aligns its content to the right.
     */
    private LightUIPanel createFooterPanel() {

        LightUILine line = new LightUILine();
        line.setFillHeight(true);
        line.setGridAlignment(LightUILine.GridAlign.RIGHT);

        LightUIButton cancelButton = new LightUIButton("Fermer");
        // The type and vertical alignment codes are passed through as given. A left margin of 2
        // spaces the button from anything placed before it on the line.
        cancelButton.setType(22);
        cancelButton.setVerticalAlignment(1);
        cancelButton.setMarginLeft(2);
        line.addChild(cancelButton);

        LightUIPanel p = new LightUIPanel();
        p.addLine(line);
        return p;

    }

    /**
     * Every section builder starts with the same header: a plain "LightUI" label followed by a
     * second label built with the extra true argument, here "ProgressBar".
     */
    private void createProgressPanel(final LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("ProgressBar", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        l2.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUIProgressBar progress = new LightUIProgressBar();
        // The bar starts at 80 with the text "Compiling", and nothing in this frame changes it
        // afterwards.
        progress.setValue(80, "Compiling");
        l2.addChild(progress);
        panel.addLine(l2);
    }

    /**
     * Adds an empty left-aligned line at once, then fills it from a background thread. The caller
     * gets control back before any label exists.
     */
    private void createRepleacedLine(final LightUIPanel panel) {
        final LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        panel.addLine(l1);

        // Runs on its own thread, so the four one-second waits do not block the caller. The panel
        // and the line are shared with whatever displays them.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Four passes: after about 1, 2, 3 and 4 seconds the labels "0", "1", "2" and "3"
                // are appended, in that order.
                for (int i = 0; i < 4; ++i) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LightUILabel label = new LightUILabel(String.valueOf(i));
                    // Odd indices are bold, so in the example above "1" and "3" are bold and "0"
                    // and "2" are not.
                    label.setFontBold(i % 2 != 0);
                    l1.addChild(label);

                    System.err.println("DeveloperUIFrame.createRepleacedLine(...).new Runnable() {...}.run() replace" + panel);
                    // Called after each addition, so update runs four times, once per new label.
                    panel.update();
                }
            }
        });
        t.start();
    }

    /**
     * Builds a three-column table with four fixed rows, a preset selection and a right-click menu.
     */
    public void createTablePanel(final LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Table", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();

        final LightUITable table = new LightUITable();

        List<ColumnSpec> cols = new ArrayList<ColumnSpec>();
        // Column 0 holds strings and is widened to 400. Columns 1 and 2 hold integers. The fourth
        // constructor argument differs per column ("vide", "0", "1").
        ColumnSpec col0 = new ColumnSpec("col0", String.class, "Colonne 0", "vide");
        col0.setWidth(400);
        cols.add(col0);
        cols.add(new ColumnSpec("col1", Integer.class, "Colonne 1", "0"));
        cols.add(new ColumnSpec("col2", Integer.class, "Colonne 2", "1"));

        // An empty list of possible ids is given to the column set.
        List<String> possibleIds = new ArrayList<String>();
        ColumnsSpec columns = new ColumnsSpec(cols, possibleIds);

        final TableSpec tableSpec = new TableSpec(columns);

        // Selection ids 11 and 14: 11 matches row r1 among the initial rows with ids 10 to 13,
        // while 14 matches none of them and only matches Row4 from the refresh thread below.
        List<Integer> selectedIds = new ArrayList<Integer>();
        selectedIds.add(11);
        selectedIds.add(14);
        RowSelectionSpec selectionSpec = new RowSelectionSpec(selectedIds);
        tableSpec.setSelection(selectionSpec);

        List<Row> rows = new ArrayList<Row>();
        // Each row is built with its id, then its values are added in column order: string,
        // integer, integer. A row with values in another order would not match the column types.
        Row r0 = new Row(10);
        r0.addValue("Row0");
        r0.addValue(100);
        r0.addValue(1);
        rows.add(r0);
        Row r1 = new Row(11);
        r1.addValue("Row1");
        r1.addValue(101);
        r1.addValue(1);
        rows.add(r1);
        Row r2 = new Row(12);
        r2.addValue("Row2");
        r2.addValue(102);
        r2.addValue(1);
        rows.add(r2);
        Row r3 = new Row(13);
        r3.addValue("Row3");
        r3.addValue(103);
        r3.addValue(1);
        rows.add(r3);

        // The content is set on the spec before the spec is attached to the table.
        tableSpec.setContent(new TableContent(rows));

        table.setTableSpec(tableSpec);
        l2.addChild(table);

        panel.addLine(l2);

        // created but never started
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Waits two seconds, then replaces the spec's content with one row, Row4 (id 14),
                // which is also one of the selected ids.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                System.out.println("DeveloperUIFrame.createTablePanel(...).new Runnable() {...}.run()");
                List<Row> newrows = new ArrayList<Row>();
                Row r4 = new Row(14);
                r4.addValue("Row4");
                r4.addValue(103);
                r4.addValue(1);
                newrows.add(r4);

                tableSpec.setContent(new TableContent(newrows));

                // Reads the rows back through the table rather than using newrows, so this relies
                // on the table holding the same spec object set earlier.
                List<Row> listRows = table.getTableSpec().getContent().getRows();

                // The bulk starts at 0 and spans the full row count, here 1. The context then
                // sends it for this table.
                final RowsBulk rowsBulk = new RowsBulk(listRows, 0, listRows.size(), false);
                getContext().setTableContent(table, rowsBulk);

            }
        });

        // One listener handles two event types. A right-click builds a context menu, and a menu
        // choice reports which action was picked.
        table.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String type = evt.getType();
                System.out.println("DeveloperUIFrame LightUITable actionPerformed : " + type + " : " + table.getSelectedIds() + " : " + evt.getParams());
                if (type.equals("right-click-pressed")) {
                    // The root group holds a1, then a2 marked as separated, then a3 built with
                    // false and labelled as disabled, then a nested "Print" group with d1 and d2.
                    // The menu is rebuilt on every right-click.
                    RowActionGroup actions = new RowActionGroup("root");
                    actions.add(new RowAction("a1", "Action 1"));
                    RowAction rowAction = new RowAction("a2", "Action 2");
                    rowAction.setSeparated(true);
                    actions.add(rowAction);
                    actions.add(new RowAction("a3", "Action disabled", false));
                    RowActionGroup actions2 = new RowActionGroup("Print");
                    actions2.add(new RowAction("d1", "Document 1"));
                    actions2.add(new RowAction("d2", "Document 2"));
                    actions.add(actions2);

                    // The menu is opened through the frame's context for this table, not on the
                    // table itself.
                    getContext().openTableMenu(table, actions);
                } else if (type.equals("menu-item-pressed")) {
                    // The table sends the chosen RowAction as the event's first parameter.
                    RowAction rowAction = (RowAction) evt.getParams().get(0);
                    // The action id printed here is the one given when the menu was built, for
                    // example "a1" or "d2".
                    System.out.println("DeveloperUIFrame LightUITable actionPerformed : " + type + " : " + rowAction.getId() + " pressed");
                }
            }
        });
    }

    /**
     * Builds a table with dynamic loading turned on that starts empty and gets its rows from a
     * thread two seconds later.
     */
    public void createBigTablePanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Table (big)", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();

        final LightUITable table = new LightUITable();

        List<ColumnSpec> cols = new ArrayList<ColumnSpec>();
        ColumnSpec col0 = new ColumnSpec("col0", String.class, "Colonne 0", "vide");
        col0.setWidth(400);
        cols.add(col0);
        cols.add(new ColumnSpec("col1", Integer.class, "Colonne 1", "0"));
        cols.add(new ColumnSpec("col2", Integer.class, "Colonne 2", "1"));

        List<String> possibleIds = new ArrayList<String>();
        ColumnsSpec columns = new ColumnsSpec(cols, possibleIds);

        final TableSpec tableSpec = new TableSpec(columns);

        List<Integer> selectedIds = new ArrayList<Integer>();
        selectedIds.add(11);
        selectedIds.add(14);
        RowSelectionSpec selectionSpec = new RowSelectionSpec(selectedIds);
        tableSpec.setSelection(selectionSpec);

        // The content starts as an empty TableContent, so nothing is shown until the thread below
        // delivers rows.
        tableSpec.setContent(new TableContent());

        table.setDynamicLoad(true);
        table.setTableSpec(tableSpec);

        // Started here, before the table is added to the line, so its two-second sleep gives the
        // setup below time to finish first.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // The first 100 rows are the ones sent to the client. Each row i has id 10+i, text
                // "Row"+i, 100+i and 1+i; for example i=5 gives id 15, "Row5", 105 and 6.
                List<Row> rows = new ArrayList<Row>();
                for (int i = 0; i < 100; ++i) {
                    Row r0 = new Row(10 + i);
                    r0.addValue("Row" + i);
                    r0.addValue(100 + i);
                    r0.addValue(1 + i);
                    rows.add(r0);
                }

                // The full set of 1000 rows, ids 10 to 1009, is built the same way and becomes the
                // spec's content, so the first 100 match the rows sent.
                List<Row> allrows = new ArrayList<Row>();
                for (int i = 0; i < 1000; ++i) {
                    Row r0 = new Row(10 + i);
                    r0.addValue("Row" + i);
                    r0.addValue(100 + i);
                    r0.addValue(1 + i);
                    allrows.add(r0);
                }

                tableSpec.setContent(new TableContent(allrows));

                // The bulk carries only the 100 rows but passes 1000, the size of the full list,
                // as its third argument. With dynamic loading on, this gives the full count
                // alongside the first batch.
                final RowsBulk bulk = new RowsBulk(rows, 0, allrows.size(), false);
                getContext().setTableContent(table, bulk);
            }
        });

        t.start();

        l2.addChild(table);

        panel.addLine(l2);

    }

    /**
     * Adds a date field set to today's date, and a listener that prints the field's value as a
     * date on each event.
     */
    public void createDatePanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Date", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        // Final so that the anonymous listener below can read it.
        final LightUIDate dateField = new LightUIDate();
        dateField.setDate(LocalDate.now());

        l2.addChild(dateField);
        panel.addLine(l2);

        dateField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUIDate actionPerformed : " + evt.getType() + " : " + dateField.getValueAsDate());
            }
        });

    }

    /**
     * Adds a text field created with "t1" and starting with "hello". Each event prints the field's
     * current text.
     */
    public void createTextFieldPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("TextField", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        final LightUITextField textField = new LightUITextField("t1");
        textField.setStringValue("hello");
        l2.addChild(textField);
        panel.addLine(l2);

        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUITextField actionPerformed : " + evt.getType() + " : " + textField.getText());
            }
        });
    }

    /**
     * Adds a read-only text block with no listener.
     */
    public void createTextPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Text", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        // The text holds two paragraphs split by "\r\n\r\n", so the second starts after a blank
        // line.
        LightUIText text = new LightUIText(
                "Donec ullamcorper aliquam urna. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Etiam sed cursus diam, sed elementum libero. Vivamus eget risus et nunc pellentesque lacinia eu a nisi. Morbi cursus, felis sed rutrum placerat, odio elit vehicula dui, ut malesuada urna erat nec sapien. Nam a consectetur magna, ut vestibulum nisl. Aliquam varius sapien id dui convallis, et venenatis arcu finibus. Morbi in erat at ligula tempor mollis nec in ante. Nunc a ipsum at mi porta aliquet nec eget velit. Nullam imperdiet dui nulla. Quisque venenatis mauris vel feugiat molestie. Vestibulum elit justo, sodales vel tincidunt ut, pellentesque eget neque. Donec scelerisque eleifend augue vel ornare.\r\n"
                        + "\r\n"
                        + "Phasellus id tempor ligula. Nulla tempor mollis eros, id tempus est fermentum ac. Aenean nec volutpat tortor. Etiam lobortis quam id quam tincidunt, eu efficitur sem suscipit. Etiam consectetur dolor velit, id varius purus gravida quis. Pellentesque consectetur id turpis commodo auctor. Nam dapibus faucibus tristique. Integer pharetra justo vel mi pellentesque iaculis. Proin commodo metus a purus dignissim, at malesuada augue ultricies. Aliquam eget ipsum ac nisi pulvinar mattis. Vivamus euismod lacus at nisl congue lacinia faucibus sed tellus. Morbi posuere porta fringilla. Cras justo elit, viverra non tempor sed, iaculis a odio. Proin nec quam lacus. Maecenas fringilla est id accumsan varius. Sed convallis risus et elit volutpat scelerisque.");

        l2.addChild(text);
        panel.addLine(l2);
    }

    /**
     * Adds a list of ten rows with ids 0 to 9 and texts "row 0" to "row 9". Events print the ids
     * of the selected rows.
     */
    public void createListPanel(final LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("List", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();

        ArrayList<LightUIListRow> rows = new ArrayList<LightUIListRow>();

        // The list is built from the ArrayList before the loop below fills it, so the rows reach
        // the list only through that same ArrayList object.
        final LightUIList list = new LightUIList(rows);

        for (int i = 0; i < 10; ++i) {
            LightUIListRow row = new LightUIListRow(i, "row " + i);
            rows.add(row);

        }

        l2.addChild(list);
        panel.addLine(l2);

        list.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUIList actionPerformed : " + evt.getType() + " : " + list.getSelectedRowIds());
            }
        });
    }

    /**
     * Adds a drop-down button "Choix" whose menu holds ten buttons, labelled "Bouton 0" to "Bouton
     * 9".
     */
    public void createDropDownPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("DropDownButton", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();

        LightUIDropDownButton b = new LightUIDropDownButton("Choix");

        for (int i = 0; i < 10; ++i) {
            // A new final variable each pass, so each listener captures its own button and prints
            // that button's id rather than the last one's.
            final LightUIButton action1 = new LightUIButton("b" + i);
            action1.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    System.out.println("DeveloperUIFrame LightUIDropDownButton actionPerformed : " + evt.getType() + " : " + action1.getId());
                }
            });
            b.addChild(action1);
            // The label is replaced after the button joins the drop-down: button 3 is created with
            // "b3" and shown as "Bouton 3".
            action1.setLabel("Bouton " + i);

        }

        l2.addChild(b);
        panel.addLine(l2);

    }

    /**
     * Adds one badge reading "error" in white on red, with no listener.
     */
    public void createBadgePanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Badge", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        l2.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUIBadge badge = new LightUIBadge("error");
        badge.setBackgroundColor(Color.RED);
        badge.setForeColor(Color.WHITE);
        l2.addChild(badge);
        panel.addLine(l2);
    }

    /**
     * Adds an image loaded from a resource path at a fixed size of 831 by 693. The variable name
     * badge is reused here for an image.
     */
    public void createImagePanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Image", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        l2.setGridAlignment(LightUILine.GridAlign.LEFT);

        LightUIImage badge = new LightUIImage("/application/images/dashboard.png");
        badge.setWidth(831);
        badge.setHeight(693);
        l2.addChild(badge);
        panel.addLine(l2);
    }

    /**
     * Builds a two-level tree titled "Hello" and prints the selected item's value on each event.
     */
    public void createTreePanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Tree", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        l2.setGridAlignment(LightUILine.GridAlign.LEFT);

        final LightUITree tree = new LightUITree("Items");

        tree.setTitle("Hello");

        // Each item takes display text and a value. The value, for example "i1-2", is what
        // getSelectedItemValue reports in the listener.
        LightUITreeItem i1 = new LightUITreeItem("item 1", "i1");
        // Item 1 starts expanded so its three children show. Item 2 is not marked open, though its
        // child "item 2-3" is, with two children of its own.
        i1.setOpen(true);

        i1.addItem(new LightUITreeItem("item 1-1", "i1-1"));
        i1.addItem(new LightUITreeItem("item 1-2", "i1-2"));
        i1.addItem(new LightUITreeItem("item 1-3", "i1-3"));

        tree.addItem(i1);

        LightUITreeItem i2 = new LightUITreeItem("item 2", "i2");
        i2.addItem(new LightUITreeItem("item 2-1", "i2-1"));
        i2.addItem(new LightUITreeItem("item 2-2", "i2-2"));
        LightUITreeItem item = new LightUITreeItem("item 2-3", "i2-3");
        item.addItem(new LightUITreeItem("item 2-3 a", "i2-3a"));
        item.addItem(new LightUITreeItem("item 2-3 b", "i2-3b"));
        item.setOpen(true);
        i2.addItem(item);

        tree.addItem(i2);

        l2.addChild(tree);
        panel.addLine(l2);

        tree.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUITree actionPerformed : " + evt.getType() + " : " + tree.getSelectedItemValue());
            }
        });
    }

    /**
     * Adds a tab container with four tabs, "Tab 0" to "Tab 3". Each holds one left-aligned line
     * with a label naming its tab.
     */
    public void createTabbedPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Tabbed", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();

        LightUITabbed tabbed = new LightUITabbed();
        for (int i = 0; i < 4; ++i) {
            LightUITab tab = new LightUITab("Tab " + i);
            LightUILine l = new LightUILine();
            l.setGridAlignment(LightUILine.GridAlign.LEFT);
            l.addChild(new LightUILabel("Label in Tab " + i));
            tab.addChild(l);
            tabbed.addChild(tab);
        }

        l2.addChild(tabbed);
        panel.addLine(l2);
    }

    /**
     * Adds a password field starting with "hello". Events print getValue, not getText as the
     * text-field section does.
     */
    public void createPasswordFieldPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("PasswordField", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        final LightUIPasswordField textField = new LightUIPasswordField();
        textField.setStringValue("hello");
        l2.addChild(textField);
        panel.addLine(l2);

        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUIPasswordField actionPerformed : " + evt.getType() + " : " + textField.getValue());
            }
        });
    }

    /**
     * Adds a combo with two elements and a button that swaps the elements out through the context.
     */
    public void createComboPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("ComboBox", true));
        panel.addLine(l1);
        LightUILine l2 = new LightUILine();
        final LightUIComboBox combo = new LightUIComboBox();
        // Elements have ids 10 and 20, each with two strings. The listener prints the selected
        // value on every event.
        combo.addValue(new LightUIComboBoxElement(10, "hello", "world"));
        combo.addValue(new LightUIComboBoxElement(20, "you", "and you"));
        l2.addChild(combo);
        panel.addLine(l2);
        combo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUIComboBox actionPerformed : " + evt.getType() + " : " + combo.getSelectedValue());
            }
        });

        LightUIButton button = new LightUIButton("change items");
        l2.addChild(button);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println(
                        "SwingLightDemo.main(...).new Runnable() {...}.run().new LightUIActionListener() {...}.actionPerformed()" + evt.getType() + " source:" + evt.getSource());
                // The local elements are cleared first. The new pair, ids 10 and 11, is then sent
                // through the frame context keyed by the combo's UUID.
                combo.clearValues();
                List<LightUIComboBoxElement> list = new ArrayList<LightUIComboBoxElement>();
                list.add(new LightUIComboBoxElement(10, "aa", "a"));
                list.add(new LightUIComboBoxElement(11, "bb", "b"));
                // The new elements are wrapped with false before being sent. The empty string and
                // final false are passed to setComboContent as they stand.
                LightUIComboBoxElementList l = new LightUIComboBoxElementList(list, false);
                getContext().setComboContent(combo.getUUID(), "", l, false);
            }
        });
    }

    /**
     * Adds a full-width slider over the range 0 to 3 starting at "1", and prints the selected
     * value on each event.
     */
    public void createSliderPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Slider", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        final LightUISlider slider = new LightUISlider();

        slider.setMaxValue(3);
        slider.setMinValue(0);
        slider.setFillWidth(true);
        slider.setStringValue("1");

        // One label per step in the 0 to 3 range, four in all, so every position has text.
        slider.setLabel(0, "zero");
        slider.setLabel(1, "one");
        slider.setLabel(2, "two");
        slider.setLabel(3, "three");

        l2.addChild(slider);
        panel.addLine(l2);

        slider.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUISlider actionPerformed : " + evt.getType() + " : " + slider.getSelectedValue());
            }
        });
    }

    /**
     * Adds radio buttons titled "Label" with choices A, B and C plus the extra argument 1. Events
     * print the selected choice's index.
     */
    public void createRadioButtonsPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("RadioButtons", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        final LightUIRadioButtons buttons = new LightUIRadioButtons("Label", Arrays.asList("A", "B", "C"), 1);

        l2.addChild(buttons);
        panel.addLine(l2);

        buttons.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUIRadioButtons actionPerformed : " + evt.getType() + " : " + buttons.getSelectedChoiceIndex());
            }
        });
    }

    /**
     * Adds a checkbox that starts checked and prints whether it is checked on each event.
     */
    public void createCheckBoxPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("CheckBox", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        final LightUICheckBox checkbox = new LightUICheckBox("label");
        checkbox.setChecked(true);

        l2.addChild(checkbox);
        panel.addLine(l2);

        checkbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUICheckBox actionPerformed : " + evt.getType() + " : " + checkbox.isChecked());
            }
        });
    }

    /**
     * Adds one line holding five buttons of different kinds. Only the first has a listener, which
     * prints the event type.
     */
    public void createButtonPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Button", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        l2.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUIButton b1 = new LightUIButton("Button");
        l2.addChild(b1);

        b1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUIButton actionPerformed : " + evt.getType());
            }
        });

        // Built with no arguments, so its label is set afterwards; b4 is labelled the same way.
        LightUIButton b2 = new LightUIButtonWithContext();
        b2.setLabel("With Context");

        l2.addChild(b2);
        LightUIButtonUnmanaged b3 = new LightUIButtonUnmanaged("Unmanaged");
        l2.addChild(b3);
        // Given an empty RowSelectionSpec.
        LightUIButton b4 = new LightUIButtonWithSelectionContext(new RowSelectionSpec());
        b4.setLabel("With Selection Context");
        l2.addChild(b4);
        // A link button built with a URL and true, then given the label "Link".
        LightUIButtonLink b5 = new LightUIButtonLink("https://www.dalvivia.org/logo.png", true);
        b5.setLabel("Link");
        l2.addChild(b5);
        panel.addLine(l2);
    }

    /**
     * Adds a button that opens a second frame each time it is pressed.
     */
    public void createNewFrameButtonPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("Frame", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        l2.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUIButton b1 = new LightUIButton("Press to open frame");
        l2.addChild(b1);

        b1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Each press builds a new 300 by 200 frame whose content is one line with a
                // "Hello" label.
                LightUIFrame frame = new LightUIFrame("new");
                frame.setWidth(300);
                frame.setHeight(200);
                LightUIPanel contentPanel = new LightUIPanel();
                LightUILine line = new LightUILine();
                line.addChild(new LightUILabel("Hello"));
                contentPanel.addLine(line);
                frame.setContentPanel(contentPanel);

                // Shown through the context carried by the event rather than through this frame's
                // getContext().
                evt.getContext().showFrame(frame);
            }
        });
        panel.addLine(l2);
    }

    /**
     * Adds a color picker that starts orange and prints the chosen color on each event.
     */
    private void createColorPickerPanel(LightUIPanel panel) {
        LightUILine l1 = new LightUILine();
        l1.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUILabel label = new LightUILabel("LightUI");
        l1.addChild(label);
        l1.addChild(new LightUILabel("ColorPicker", true));
        panel.addLine(l1);

        LightUILine l2 = new LightUILine();
        l2.setGridAlignment(LightUILine.GridAlign.LEFT);
        LightUIColorPicker p = new LightUIColorPicker();
        p.setSelectedColor(Color.ORANGE);
        l2.addChild(p);

        // The listener captures p, which is not declared final. This relies on p being effectively
        // final, so assigning p again anywhere in the method would stop the code compiling.
        p.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("DeveloperUIFrame LightUIColorPicker actionPerformed : " + evt.getType() + " : " + p.getSelectedColor());

            }
        });
        panel.addLine(l2);
    }

    /**
     * Builds the frame, which runs every constructor section, and passes it to the demo launcher
     * to display.
     */
    public static void main(String[] args) throws Exception {
        LightUIFrameDemo.showFrame(new DeveloperUIFrame());

    }

}
