/*
 * Drives the searchable combos of the demo panel through the events their inner autocomplete combo
 * receives. The tests check each combo's value, its validity, the effect of its locked mode, the
 * shared editable list, and the message shown for an empty addition. A final test checks that a
 * late reply from the Swing side does not overwrite text typed in the meantime. Before each test,
 * the demo panel is rebuilt and its combos and buttons are collected in traversal order, and get
 * relies on that order.
 */
package org.dalvivia.lightui.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.swing.AbstractSwingUIContext;
import org.dalvivia.lightui.swing.SearchableCombo;
import org.dalvivia.lightui.swing.SwingUIContext;
import org.dordanex.ui.component.ComboLockedMode;
import org.junit.Before;
import org.junit.Test;

public class LightUISearchableComboBoxTest {

    private final List<LightUISearchableComboBox<String>> combos = new ArrayList<>();
    private final List<LightUIButton> buttons = new ArrayList<>();

    @SuppressWarnings("unchecked")
    @Before
    public void createDemoPanel() {
        // Descendants are collected in tree order, so list indexes follow the demo panel's layout.
        LightUISearchableComboBoxDemo.createPanel().forEachDescendant((e) -> {
            if (e instanceof LightUISearchableComboBox)
                this.combos.add((LightUISearchableComboBox<String>) e);
            else if (e instanceof LightUIButton)
                this.buttons.add((LightUIButton) e);
        });
    }

    private LightUISearchableComboBox<String> get(ComboLockedMode mode) {
        // This needs the demo to create exactly one combo per mode, in enum order; the first test
        // checks the count.
        return this.combos.get(mode.ordinal());
    }

    // what the Swing combo sends when the user types
    private static LightUIAutoCompleteComboBox type(LightUISearchableComboBox<?> combo, String text) {
        // The autocomplete combo is the first element of the searchable combo's first line.
        final LightUIAutoCompleteComboBox inner = combo.getChild(0, LightUILine.class).getChild(0, LightUIAutoCompleteComboBox.class);
        inner.fireUserActionPerformed("text-changed", Collections.singletonList(text));
        return inner;
    }

    @Test
    public void typingFiltersAndOnlyUnlockedCombosTakeValuesOutsideTheList() {
        assertEquals(ComboLockedMode.values().length, this.combos.size());
        final LightUISearchableComboBox<String> locked = get(ComboLockedMode.LOCKED);
        final LightUIAutoCompleteComboBox inner = type(locked, "TT");
        // LOCKED only accepts list values, so typed text that matches no item leaves no value and
        // an invalid state.
        assertNull(locked.getValue());
        assertFalse(locked.getValidState().isValid());
        final List<LightUIComboBoxElement> found = inner.getItems("TT").getElements();
        assertEquals(Arrays.asList("testtt", "testtt after"), found.stream().map(LightUIComboBoxElement::getValue1).collect(Collectors.toList()));
        // the user picks the second item
        inner.setSelectedId(found.get(1).getId());
        assertEquals("testtt after", locked.getValue());
        assertTrue(locked.getValidState().isValid());
        // with no text the first item clears the combo
        final LightUIComboBoxElement clear = inner.getItems("").getElements().get(0);
        assertEquals("effacer", clear.getValue1());
        inner.setSelectedId(clear.getId());
        assertNull(locked.getValue());
        assertEquals("", inner.getFilter());

        final LightUISearchableComboBox<String> unlocked = get(ComboLockedMode.UNLOCKED);
        type(unlocked, "zz");
        // An UNLOCKED combo takes the typed text itself as its value.
        assertEquals("zz", unlocked.getValue());

        // "Set Value" gives every combo a text outside the list
        this.buttons.get(1).fireUserActionPerformed("button-pressed", null);
        for (final LightUISearchableComboBox<String> combo : this.combos) {
            // valueMustBeInList decides the outcome: such combos reject the text and are invalid,
            // the others take "Nouvelle valeur" and are valid.
            final boolean locked2 = combo.getMode().valueMustBeInList();
            assertEquals(combo.getMode().toString(), locked2 ? null : "Nouvelle valeur", combo.getValue());
            assertEquals(!locked2, combo.getValidState().isValid());
        }
    }

    @Test
    public void textThatDoesNotParseIsInvalid() {
        final LightUISearchableComboBox<String> combo = get(ComboLockedMode.UNLOCKED);
        // A parser that throws leaves no value, and the exception message ends up in the
        // validation text.
        combo.setParser((s) -> {
            throw new IllegalArgumentException("not a number");
        });
        type(combo, "abc");
        assertNull(combo.getValue());
        assertTrue(combo.getValidState().getValidationText().contains("not a number"));
    }

    @Test
    public void editableListTakesTheTypedText() {
        final LightUISearchableComboBox<String> combo = get(ComboLockedMode.LOCKED_LIST_EDITABLE);
        final LightUIAutoCompleteComboBox inner = type(combo, "neuf");
        assertNull(combo.getValue());
        // "Ajouter à la liste"
        inner.fireUserActionPerformed("menu-item-pressed", Collections.singletonList(inner.getMenuItems().get(0).getUUID()));
        assertEquals("neuf", combo.getValue());
        assertTrue(combo.getValidState().isValid());
        // the list is shared by the combos
        assertEquals(Arrays.asList("neuf"), type(get(ComboLockedMode.LOCKED), "neu").getItems("neu").getElements().stream().map(LightUIComboBoxElement::getValue1).collect(Collectors.toList()));
    }

    @Test
    public void addingAnEmptyTextAddsNothing() {
        final LightUISearchableComboBox<String> combo = get(ComboLockedMode.LOCKED_LIST_EDITABLE);
        final List<String> messages = new ArrayList<>();
        final LightUIFrame frame = new LightUIFrame();
        // The frame holds the combo's grandparent panel, so once shown the combo has a context in
        // which to display its message.
        frame.setContentPanel((LightUIPanel) combo.getParent().getParent());
        new SwingUIContext() {
            @Override
            protected CompletionStage<Void> _showFrame(LightUIFrame f) {
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public CompletionStage<Void> showMessage(LightUIElement comp, String txt, String title, MessageType type) {
                messages.add(txt);
                return CompletableFuture.completedFuture(null);
            }
        }.showFrame(frame);
        final LightUIAutoCompleteComboBox inner = type(combo, "");
        final int count = inner.getItems("").getElements().size();
        // "Ajouter à la liste"
        inner.fireUserActionPerformed("menu-item-pressed", Collections.singletonList(inner.getMenuItems().get(0).getUUID()));
        // Adding an empty text shows one message and leaves the number of items unchanged.
        assertEquals(1, messages.size());
        assertEquals(count, inner.getItems("").getElements().size());
    }

    @Test
    public void lateReplyLeavesTheTypedText() {
        final LightUISearchableComboBox<String> combo = get(ComboLockedMode.UNLOCKED);
        final LightUIAutoCompleteComboBox inner = type(combo, "c");
        final SwingUIContext ctx = new SwingUIContext();
        // The Swing component is built and searched on the Swing thread, and join waits for it.
        final SearchableCombo sc = ctx.invokeLater(() -> AbstractSwingUIContext.getFirst(ctx.getComponentCreator().createComponent(null, combo), SearchableCombo.class)).join();
        // the user typed on before the reply to an empty text, which has "c" selected, arrives
        ctx.invokeLater(() -> {
            // Typing on the Swing side moves the search text past "c" before the reply arrives.
            sc.setSearchText("cd");
            return null;
        }).join();
        // This reply answers the empty filter and arrives after the user has typed on, so it must
        // leave the search text alone.
        ctx.setComboContent(inner.getUUID(), "", inner.getItems(""), false);
        assertEquals("cd", ctx.invokeLater(sc::getSearchText).join());
    }
}
