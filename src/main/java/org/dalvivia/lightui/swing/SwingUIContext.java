/*
 * Connects LightUI elements to a Swing component tree and handles what users do with them. The
 * static get finds the context for an element or component by climbing the Swing parent chain, and
 * caches a new context on the topmost JComponent when none is found. Events come in through
 * _actionPerformed and go to actionPerformedSynch. That method first stores the event's value into
 * the element where its branch needs it, then notifies listeners. The other methods open URIs
 * after checking that local files exist, copy text to the system clipboard, and queue item lists
 * for autocomplete combo boxes.
 */
package org.dalvivia.lightui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

import javax.swing.JComponent;

import org.dordanex.ui.TM;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.FileUtils;
import org.dordanex.utils.concurrent.CompletableRunnableFuture;
import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUICheckBox;
import org.dalvivia.lightui.LightUIColorPicker;
import org.dalvivia.lightui.LightUIComboBox;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUIList;
import org.dalvivia.lightui.LightUIPasswordField;
import org.dalvivia.lightui.LightUIRadioButtons;
import org.dalvivia.lightui.LightUISlider;
import org.dalvivia.lightui.LightUITable;
import org.dalvivia.lightui.LightUITree;
import org.dalvivia.lightui.MouseEvent;
import org.dalvivia.lightui.RowAction;
import org.dalvivia.lightui.UIContext;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;

public class SwingUIContext extends AbstractSwingUIContext {
    /**
     * Client-property key under which a context is stored on a JComponent, so every descendant
     * that calls get finds the same instance.
     */
    private static final String CTXT_PROPNAME = SwingUIContext.class.getName();

    /**
     * An argument that is neither a LightUI element nor a Component fails with ClassCastException
     * at the cast below.
     */
    public static final UIContext get(final Object comp) {
        final LightUIElement l = LightUIElement.getOrNull(comp);
        if (l != null)
            return l.getContext();
        Component comp2 = (Component) comp;
        JComponent lastJComp = null;
        // go up the hierarchy
        while (comp2 != null) {
            if (comp2 instanceof JComponent) {
                lastJComp = (JComponent) comp2;
                // The nearest JComponent ancestor that already holds a context wins, even if
                // higher ancestors hold a different one.
                final SwingUIContext uiCtxt = (SwingUIContext) lastJComp.getClientProperty(CTXT_PROPNAME);
                if (uiCtxt != null)
                    return uiCtxt;
            }
            comp2 = comp2.getParent();
        }
        // No cached context exists, so the new one is attached to the highest JComponent seen.
        // Later lookups from any component under it then return this instance.
        if (lastJComp != null) {
            final SwingUIContext res = new SwingUIContext(lastJComp);
            lastJComp.putClientProperty(CTXT_PROPNAME, res);
            return res;
        }
        // Reached only when the chain has no JComponent, so comp2 is null here. The resulting
        // context is not cached, and each such call builds a new one.
        return new SwingUIContext(comp2);
    }

    public SwingUIContext() {
        this(null);
    }

    public SwingUIContext(final Component comp) {
        super(comp);
    }

    @Override
    public void frameClosed(final LightUIFrame f) {
        f.closed();
    }

    @Override
    protected CompletionStage<Void> _actionPerformed(LightUIElement e, String eventType, List<?> values) {
        // Wraps the synchronous dispatch in a CompletableRunnableFuture so callers get a
        // CompletionStage. runSync is called before the stage is returned.
        return CompletableRunnableFuture.create(() -> actionPerformedSynch(e, eventType, values)).runSync();
    }

    /**
     * The actual action for each component type.
     * 
     * @param e the source of the action.
     * @param eventType the type of the event, eg "mouse-clicked".
     * @param values the parameters of the event.
     */
    private void actionPerformedSynch(final LightUIElement e, String eventType, List<?> values) {
        // The mouse and popup event names are checked before the element type, so they go to
        // MouseEvent.fire for elements of any type.
        if (eventType.equals("mouse-pressed")) {
            MouseEvent.fire(e, values, LightUIElement::fireMousePressed);
        } else if (eventType.equals("mouse-released")) {
            MouseEvent.fire(e, values, LightUIElement::fireMouseReleased);
        } else if (eventType.equals("mouse-clicked")) {
            MouseEvent.fire(e, values, LightUIElement::fireMouseClicked);
        } else if (eventType.equals("popup-triggered")) {
            MouseEvent.fire(e, values, LightUIElement::firePopupEvent);
        } else {
            // Most branches first copy values.get(0) into the element so listeners read the
            // updated state. Those branches throw on an empty list or on a value of the wrong
            // class.
            switch (e.getType()) {
            case 0:
                e.fireUserActionPerformed(eventType, values);
                break;
            case 1:
            case 27:
                e.setStringValue(values.get(0).toString());
                e.fireUserActionPerformed(eventType, values);
                break;
            case 2: {
                final Object val = values.get(0);
                // Only checks that the string value is already stored; this branch never sets it.
                assert Objects.equals(val, e.getStringValue()) : "Should have been done by ComponentCreator";
                e.fireUserActionPerformed(eventType, values);
                break;
            }
            case 3:
                ((LightUIComboBox) e).setSelectedId((Integer) values.get(0));
                e.fireUserActionPerformed(eventType, values);
                break;
            case 4:
                if (!values.isEmpty() && values.get(0) instanceof RowAction) {
                    e.fireUserActionPerformed(eventType, values);
                    break;
                }
                e.fireUserActionPerformed(eventType, values);
                break;
            case 5: {
                ((LightUICheckBox) e).setChecked((Boolean) values.get(0));
                e.fireUserActionPerformed(eventType, values);
                break;
            }
            case 34: {
                ((LightUIRadioButtons) e).setSelectedChoiceIndex((Integer) values.get(0));
                e.fireUserActionPerformed(eventType, values);
                break;
            }
            case 12:
                e.fireUserActionPerformed(eventType, values);
                break;
            case 9:
                ((LightUITree) e).setStringValue(values.get(0).toString());
                e.fireUserActionPerformed(eventType, values);
                break;
            case 20:
                e.fireUserActionPerformed(eventType, values);
                break;
            case 11:
                ((LightUIList) e).setSelectedRowIds(CollectionUtils.<Long>castList(values, Long.class));
                e.fireUserActionPerformed(eventType, values);
                break;
            case 18:
                ((LightUISlider) e).setSelectedValue((Integer) values.get(0));
                e.fireUserActionPerformed(eventType, values);
                break;
            case 40:
                e.fireUserActionPerformed(eventType, values);
                break;
            case 31:
                // Only "selection-changed" updates the selected id. "text-changed" and
                // "menu-item-pressed" fire with no state change, and any other event name throws
                // before listeners are notified.
                if (eventType.equals("selection-changed")) {
                    ((LightUIAutoCompleteComboBox) e).setSelectedId((Integer) values.get(0));
                } else if (!eventType.equals("text-changed") && !eventType.equals("menu-item-pressed")) {
                    Thread.dumpStack();
                    throw new IllegalArgumentException("unknown type : " + eventType);
                }
                e.fireUserActionPerformed(eventType, values);
                break;
            case 32: {
                ((LightUIColorPicker) e).setSelectedColor((Color) values.get(0));
                e.fireUserActionPerformed(eventType, values);
                break;
            }

            case 35:
                ((LightUIPasswordField) e).setStringValue(values.get(0).toString());
                e.fireUserActionPerformed(eventType, values);
                break;
            default:
                // The listeners receive this fixed event name instead of eventType.
                e.fireUserActionPerformed("unknown user action", values);
                break;
            }
        }
    }

    @Override
    public void browse(final String uriS, LightUIElement source) {
        // A null result means the string could not be parsed and an error has already been shown.
        final URI uri = createURI(uriS, source);
        if (uri == null)
            return;
        // Only file URIs get an existence check. For example, "file:/tmp/a.txt" is checked as the
        // path "/tmp/a.txt", and other schemes are passed straight on.
        if ("file".equals(uri.getScheme())) {
            final File f = new File(uri.getPath());
            if (!f.exists()) {
                showMessage(source, TM.getInstance(getLocale()).translate("missingFile", f), null, UIContext.MessageType.WARNING);
                return;
            }
        }

        try {
            // A failure to open the URI is reported to the user rather than thrown to the caller.
            FileUtils.browse(uri);
        } catch (IOException e) {
            showErrorMessage(source, org.dordanex.utils.i18n.TM.getInstance(getLocale()).translate("linkOpenError", uri), "");
        }
    }

    /**
     * Shows an error and returns null instead of throwing. For example, "a b" contains a space,
     * which fails URI parsing and yields null.
     */
    protected final URI createURI(final String uriS, LightUIElement source) {
        final URI uri;
        try {
            uri = new URI(uriS);
        } catch (URISyntaxException exn) {
            showErrorMessage(source, "Couldn't get URI", exn);
            return null;
        }
        return uri;
    }

    @Override
    public void syncRequested(LightUIFrame f) {
    }

    @Override
    public void tableSelectionChanged(LightUITable lightTable) {
        // Fires with a null value list, so listeners for this event must not read values.
        lightTable.fireUserActionPerformed("selection-changed", null);
    }

    @Override
    public void loadColumnsRequested(LightUITable s) {
    }

    @Override
    public void printerSelected(String requestUID, String printerName) {
    }

    @Override
    protected void copyToClipboard(final String str) {
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        final StringSelection data = new StringSelection(str);
        // The selection is also passed as the clipboard owner.
        clipboard.setContents(data, data);
    }

    @Override
    public void comboContentRequested(LightUIComboBox combobox, String text) {
        // Only autocomplete combo boxes get content here; any other combo box is ignored.
        if (combobox instanceof LightUIAutoCompleteComboBox) {
            final LightUIAutoCompleteComboBox c = (LightUIAutoCompleteComboBox) combobox;
            // getItems(text) is called inside the queued task, so the items are computed when the
            // queue runs it and not at request time.
            executeInQueue(() -> setComboContent(c.getUUID(), text, c.getItems(text), true));
        }
    }

    @Override
    public void update(LightUISpreadsheet spreadsheet, Sheet sheet, List<SheetCell> modifiedCells) {
    }
}
