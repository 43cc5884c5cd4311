/*
 * Exercises the light UI element model with no display. It covers the text dump of a tree,
 * listener and popup dispatch, JSON round trips of panels and spreadsheets, and replacing elements
 * in their parent. It also covers combo selection, autocomplete filtering through an item
 * provider, paging of table rows, dialog results and form layout spans. createFrame and
 * createTable build the shared fixtures; each test builds its own copy, so no state is shared
 * between tests. reparse passes JSON through its text form so that copies are rebuilt only from
 * parsed data.
 */
package org.dalvivia.lightui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;
import org.junit.Test;

public class LightUIModelTest {

    // the tree of SwingLightDemo : frame, panel, lines with a button, a text field and a combo
    private static LightUIFrame createFrame() {
        final LightUIFrame f = new LightUIFrame("main");
        final LightUIPanel panel = new LightUIPanel();
        final LightUILine line1 = new LightUILine();
        line1.addChild(new LightUIButton("Press me"));
        line1.addChild(new LightUITextField("t1"));
        panel.addChild(line1);
        final LightUILine line2 = new LightUILine();
        line2.setGridAlignment(LightUILine.GridAlign.LEFT);
        final LightUIComboBox combo = new LightUIComboBox();
        combo.addValue(new LightUIComboBoxElement(0, "zero", "0"));
        combo.addValue(new LightUIComboBoxElement(1, "one", "1"));
        line2.addChild(combo);
        panel.addChild(line2);
        f.setContentPanel(panel);
        return f;
    }

    /**
     * A table of <code>rowCount</code> rows : ID 10 + i, "Row" + i, 100 + i.
     */
    public static LightUITable createTable(final int rowCount) {
        // col0 holds strings and defaults to "vide"; col1 holds integers and defaults to "0";
        // tableRowsBulk checks both defaults.
        final List<ColumnSpec> cols = List.of(new ColumnSpec("col0", String.class, "Colonne 0", "vide"), new ColumnSpec("col1", Integer.class, "Colonne 1", "0"));
        final TableSpec spec = new TableSpec(new ColumnsSpec(cols, new ArrayList<>()));
        final List<Row> rows = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            // Ids start at 10, so row i has id 10 + i; for example row 200 has id 210, the first
            // id of the bulk read in tableRowsBulk.
            final Row r = new Row(10 + i);
            r.addValue("Row" + i);
            r.addValue(100 + i);
            rows.add(r);
        }
        spec.setContent(new TableContent(rows));
        final LightUITable table = new LightUITable("t");
        table.setTableSpec(spec);
        return table;
    }

    private static JSONObject reparse(JSONObject o) {
        // Converting to a string and parsing again keeps the copy from sharing objects held inside
        // the original JSONObject.
        return (JSONObject) JSON.parse(o.toString());
    }

    @Test
    public void dumpShowsTheTree() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each nesting level indents its line by two more spaces: frame, panel, line1, button,
        // text field, line2 and combo give the seven lines checked below.
        createFrame().dump(new PrintStream(out, true, StandardCharsets.UTF_8), 0, false);
        final String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
        assertEquals(7, lines.length);
        assertTrue(lines[0], lines[0].startsWith("LightUIFrame type:13 id:main"));
        assertTrue(lines[1], lines[1].startsWith("  LightUIPanel type:8"));
        assertTrue(lines[3], lines[3].startsWith("      LightUIButton type:20 id:Press me label:'Press me'"));
        assertTrue(lines[6], lines[6].startsWith("      LightUIComboBox type:3"));
    }

    @Test
    public void buttonListenerGetsItsEvent() {
        final LightUIButton button = new LightUIButton("OK");
        final List<ActionEvent> events = new ArrayList<>();
        button.addActionListener(events::add);
        // A second listener checks that the source passed to each listener is the button itself.
        button.addActionListener((ctxt, src, type, params) -> assertSame(button, src));
        button.fireUserActionPerformed("pressed", List.of(1));
        assertEquals(1, events.size());
        assertSame(button, events.get(0).getSource());
        assertSame(button, events.get(0).getUIElement());
        assertEquals("pressed", events.get(0).getType());
        assertEquals(List.of(1), events.get(0).getParams());
        // Once the button is destroyed, firing reaches no listener, so the count stays at 1.
        button.destroy();
        button.fireUserActionPerformed("pressed", null);
        assertEquals(1, events.size());
    }

    @Test
    public void popupMenuItemGetsTheElement() {
        final LightUILabel label = new LightUILabel("label");
        final List<ActionEvent> events = new ArrayList<>();
        // Two popup providers: the first gives an item with an id and a label, the second uses the
        // constructor that takes only a label.
        label.addPopupListener(e -> List.of(new MenuItem("paste", "Coller", events::add)));
        label.addPopupListener(e -> List.of(new MenuItem("Autre", events::add)));
        final List<MouseEvent> mouse = new ArrayList<>();
        // The second number of the list becomes the event's Y coordinate, as the assertion below
        // shows.
        MouseEvent.fire(label, List.of(5, 7, 3, 1), (elem, e) -> mouse.add(e));
        final Menu menu = label.createPopupMenu(mouse.get(0));
        assertEquals(7, mouse.get(0).getY());
        // the items of the two providers, separated
        assertEquals(3, menu.getItems().size());
        // A null entry at index 1 separates the items of the two providers.
        assertNull(menu.getItems().get(1));
        // The event's source is the menu item, while its UI element is the label the item is
        // invoked on.
        menu.getItems().get(0).actionPerformed(label);
        assertEquals("paste", ((MenuItem) events.get(0).getSource()).getId());
        assertSame(label, events.get(0).getUIElement());
    }

    @Test
    public void panelJSONRoundTrip() {
        final LightUIFrame f = createFrame();
        final LightUIPanel footer = new LightUIPanel();
        final LightUICheckBox check = new LightUICheckBox("check");
        check.setChecked(true);
        check.setBackgroundColor(Color.PINK);
        check.setMarginLeft(5);
        footer.addNewLine(check);
        f.setFooterPanel(footer);

        // The footer check box carries a non-default colour and margin, so the round trip also
        // covers style attributes.
        final JSONObject json = f.toJSON();
        final LightUIFrame copy = (LightUIFrame) LightUIElement.createFromJSON(reparse(json));
        // Equal JSON before and after the rebuild shows that no attribute is lost.
        assertEquals(json, copy.toJSON());
        assertEquals(2, copy.getContentPanel().getChildrenCount());
        assertEquals("one", copy.getContentPanel().getChild(1, LightUILine.class).getChild(0, LightUIComboBox.class).getValues().get(1).getValue1());
        final LightUICheckBox checkCopy = copy.getFooterPanel().getChild(0, LightUILine.class).getChild(0, LightUICheckBox.class);
        assertTrue(checkCopy.isChecked());
        assertEquals(Color.PINK, checkCopy.getBackgroundColor());
        // Parent links are rebuilt on load: check box, then line, then footer panel.
        assertSame(copy.getFooterPanel(), checkCopy.getParent().getParent());
    }

    @Test
    public void sheetJSONRoundTrip() {
        final LightUISpreadsheet spreadsheet = new LightUISpreadsheet();
        final Sheet sheet = new Sheet();
        sheet.setName("Feuille1");
        final SheetCell a1 = new SheetCell();
        a1.setValue("Total");
        a1.setBold(true);
        sheet.put("A1", a1);
        final SheetCell b2 = new SheetCell();
        b2.setValue(12);
        b2.setFormula("=A2*2");
        sheet.put("B2", b2);
        spreadsheet.add(sheet);

        final JSONObject json = spreadsheet.toJSON();
        // The sheet holds a bold text cell and a cell with both a value and a formula, so the
        // round trip carries both kinds.
        final LightUISpreadsheet copy = (LightUISpreadsheet) LightUIElement.createFromJSON(reparse(json));
        assertEquals(json.toString(), copy.toJSON().toString());
        // The sheet was named "Feuille1", so this lookup passes only if the name match ignores
        // case.
        final Sheet sheetCopy = copy.getSheet("feuille1");
        // The rebuilt sheet is linked back to the spreadsheet that owns it.
        assertSame(copy, sheetCopy.getSpreadsheet());
        assertEquals(sheet.toJSON().toString(), sheetCopy.toJSON().toString());
    }

    @Test
    public void replaceBySwapsInParent() {
        final LightUIFrame f = createFrame();
        final LightUILine line = f.getContentPanel().getChild(0, LightUILine.class);
        final LightUIElement old = line.getChild(1);
        final LightUILabel label = new LightUILabel("new");
        // The replacement takes the old element's index 1 in its line. The old element is
        // detached, and the new label reaches the frame through its new parents.
        old.replaceBy(label);
        assertSame(label, line.getChild(1));
        assertSame(line, label.getParent());
        assertNull(old.getParent());
        assertSame(f, label.getFrame());

        // the content panel of a frame
        final LightUIPanel panel = new LightUIPanel();
        // Replacing a frame's content panel also updates the frame's content panel reference and
        // its child 0.
        f.getContentPanel().replaceBy(panel);
        assertSame(panel, f.getContentPanel());
        assertSame(panel, f.getChild(0));
    }

    @Test
    public void comboSelectionAsTheContextSetsIt() {
        final LightUIComboBox combo = (LightUIComboBox) createFrame().getContentPanel().getChild(1, LightUILine.class).getChild(0);
        combo.setSelectedId(1);
        assertEquals("one", combo.getSelectedValue().getValue1());
        // No element has id 5, so nothing is selected.
        combo.setSelectedId(5);
        assertNull(combo.getSelectedValue());

        // a selection pushed back while handling the user's one is the program's
        final List<Boolean> fromUser = new ArrayList<>();
        // When the selection comes from the user, the override sets it again through the public
        // setter during the same call.
        final LightUIComboBox c = new LightUIComboBox() {
            @Override
            protected void setSelectedId(Integer id, boolean user) {
                super.setSelectedId(id, user);
                fromUser.add(user);
                if (user) {
                    this.setSelectedId(id);
                }
            }
        };
        c.setSelectedId(1);
        c.setSelectedId(2);
        // Trace: setSelectedId(1) enters with user true and records true, then the nested call
        // enters with false and records false; setSelectedId(2) repeats this, giving true, false,
        // true, false.
        assertEquals(List.of(true, false, true, false), fromUser);
        assertEquals(Integer.valueOf(2), c.getSelectedId());
    }

    @Test
    public void autoCompleteComboSearchesItsProvider() {
        final LightUIAutoCompleteComboBox combo = new LightUIAutoCompleteComboBox();
        final List<String> months = Arrays.asList("mai 2020", "mars 2020", "juin 2020");
        // The provider returns the months that contain the filter, using their list index as id,
        // and builds "id N" for an id it is asked to recreate.
        combo.setItemProvider(new LightUIComboBoxElementProvider() {
            @Override
            public LightUIComboBoxElementList getItems(String filter) {
                final List<LightUIComboBoxElement> res = new ArrayList<>();
                for (int i = 0; i < months.size(); i++) {
                    if (months.get(i).contains(filter)) {
                        res.add(new LightUIComboBoxElement(i, months.get(i)));
                    }
                }
                return new LightUIComboBoxElementList(res, false);
            }

            @Override
            public LightUIComboBoxElement createFromComboBoxElementId(Integer id) {
                return new LightUIComboBoxElement(id, "id " + id);
            }
        });
        final List<Object> changes = new ArrayList<>();
        combo.addValueListener(evt -> changes.add(evt.getNewValue()));

        // an empty text gives nothing unless asked
        assertTrue(combo.getItems("").getElements().isEmpty());
        combo.setSearchIfEmpty(true);
        // With search on empty text enabled, "" is contained in every month, so all three come
        // back.
        assertEquals(3, combo.getItems("").getElements().size());

        combo.setFilter("ma");
        // "ma" matches "mai 2020" and "mars 2020"; with two candidates nothing gets selected.
        combo.applyFilter();
        assertEquals(2, combo.getValues().size());
        assertNull(combo.getSelectedValue());
        combo.setFilter("juin");
        // "juin" matches only one month (id 2), and that single match becomes the selection.
        combo.applyFilter();
        assertEquals("juin 2020", combo.getSelectedValue().getValue1());
        // the user picks an item not among the values
        combo.setSelectedId(0);
        assertEquals("id 0", combo.getSelectedValue().getValue1());
        // The value listener received the new ids 2 and then 0.
        assertEquals(List.of(2, 0), changes);

        final LightUIComboBoxMenuItem item = new LightUIComboBoxMenuItem("Ajouter");
        final List<ActionEvent> events = new ArrayList<>();
        item.addActionListener(events::add);
        combo.addMenuItem(item);
        // The item's UUID as parameter routes the press to that menu item's listeners, with the
        // combo as the event's UI element.
        combo.fireUserActionPerformed("menu-item-pressed", List.of(item.getUUID()));
        assertSame(item, events.get(0).getSource());
        assertSame(combo, events.get(0).getUIElement());
    }

    @Test
    public void tableRowsBulk() {
        final LightUITable table = createTable(250);
        final TableSpec spec = table.getTableSpec();
        spec.setSelection(new RowSelectionSpec(List.of(11, 14)));

        assertEquals(250, table.getRowsCount());
        // 250 rows from offset 200 leave only 50, even though 100 were asked for; the first of
        // them has id 10 + 200 = 210.
        final RowsBulk bulk = table.getRowsBulk(200, 100);
        assertEquals(200, bulk.getOffset());
        assertEquals(250, bulk.getTotal());
        assertEquals(50, bulk.getRows().size());
        assertEquals(Integer.valueOf(210), bulk.getRows().get(0).getId());
        // An offset past the last row gives an empty bulk.
        assertTrue(table.getRowsBulk(300, 10).getRows().isEmpty());
        assertEquals(List.of(11, 14), table.getSelectedIds());
        assertEquals(List.of("vide", "0"), spec.getColumns().getDefaultValues());
        table.setSortedIds(List.of(new SortSpec("col1", "desc")));
        assertEquals("col1", spec.getColumns().getSortedIds().get(0).getColumnId());
    }

    @Test
    public void dialogReturnsThePressedOption() {
        final LightUIFrame owner = new LightUIFrame("owner");
        // The dialog gets two custom options, "2" and "3".
        final LightUIDialogFrame d = new LightUIDialogFrame(owner, new LightUIText("1 + 1 = ?"), "Hello", LightUIDialogFrame.OptionType.DEFAULT, UIContext.MessageType.QUESTION,
                Arrays.asList("2", "3"));
        assertTrue(d.isModal());
        assertSame(owner, d.getOwner());
        final LightUILine buttons = d.getFooterPanel().getChild(0, LightUILine.class);
        // Pressing the first button makes waitAndClose return its index 0 and leaves the dialog
        // closed and destroyed.
        buttons.getChild(0).fireUserActionPerformed("pressed", null);
        assertEquals(0, d.waitAndClose(1));
        assertTrue(d.isClosed());
        assertTrue(d.isDestroyed());
    }

    @Test
    public void formLayouterSpans() {
        final LightUIPanel p = new LightUIPanel();
        // Two label-field pairs per line.
        final FormLayouter l = new FormLayouter(p, 2);
        // The last argument 0 gives the field a whole line: a line of two pairs has four cells, so
        // after its label the field spans three.
        l.add("Numero", new LightUITextField("1"), 0);
        l.add("A", new LightUITextField("2"));
        l.add("B", new LightUITextField("3"));
        l.add("CDE", new LightUITextField("4"));
        // a whole line, then two lines of two label-field pairs
        assertEquals(3, p.getChildrenCount());
        assertEquals(3, p.getChild(0, LightUILine.class).getChild(1).getGridWidth());
        // "A" and "B" share the second line: two labels and two fields.
        assertEquals(4, p.getChild(1, LightUILine.class).getChildrenCount());
        // "CDE" starts the third line, so its field sits at index 1.
        assertEquals("4", p.getChild(2, LightUILine.class).getChild(1).getId());
    }
}
