package org.dalvivia.lightui;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionStage;

import org.dalvivia.lightui.listener.PrinterSelectionListener;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;

/**
 * Displays LightUI elements and sends back the user actions. The elements are mapped to the
 * objects displaying them (see {@link #mapElement(LightUIElement, Object)}) and found back by
 * their UUID.
 */
public abstract class UIContext {

    public static enum MessageType {
        ERROR, INFORMATION, WARNING, QUESTION, PLAIN
    }

    // frames

    /**
     * Display the frame : it and its descendants now belong to this context.
     * 
     * @param f the frame.
     * @return when the frame is displayed.
     */
    public <T extends LightUIFrame> CompletionStage<Void> showFrame(LightUIFrame f) {
        // The context is set before _showFrame, so the frame is already bound to this context
        // while it is being displayed.
        f.setContext(this);
        return this._showFrame(f);
    }

    /**
     * Subclasses display the frame here; showFrame has already set its context.
     */
    protected abstract CompletionStage<Void> _showFrame(LightUIFrame f);

    protected abstract CompletionStage<Void> closeFrame(LightUIFrame f);

    /**
     * Called once the window of the frame is closed.
     */
    public abstract void frameClosed(LightUIFrame f);

    public abstract Locale getLocale();

    public abstract void setMainPanel(LightUIPanel panel);

    // changes of the tree

    /**
     * Display newElement in place of oldElement, which must have been replaced in the tree.
     */
    public abstract void replace(LightUIElement oldElement, LightUIElement newElement);

    /**
     * Display element with its current state in place of oldElement, possibly the same.
     */
    protected abstract void update(LightUIElement oldElement, LightUIElement element);

    public abstract void update(LightUISpreadsheet spreadsheet, Sheet sheet, List<SheetCell> modifiedCells);

    // messages

    public abstract void showErrorMessage(LightUIElement comp, String txt, String title, Throwable t);

    /**
     * No throwable: the abstract form receives null for it.
     */
    public void showErrorMessage(LightUIElement comp, String txt, String title) {
        this.showErrorMessage(comp, txt, title, null);
    }

    /**
     * No title: the abstract form receives null for it.
     */
    public void showErrorMessage(LightUIElement comp, String txt, Throwable t) {
        this.showErrorMessage(comp, txt, null, t);
    }

    public abstract CompletionStage<Void> showMessage(LightUIElement comp, String txt, String title, MessageType type);

    // menus

    public abstract void openTableMenu(LightUITable table, RowActionGroup actions);

    /**
     * Open a popup menu on comp at x, y (in the coordinates of comp). A <code>null</code> item
     * is a separator.
     */
    public abstract void openPopupMenu(LightUIElement comp, Menu menu, int x, int y);

    // tables and combos

    public abstract void setTableSelection(LightUITable table, List<? extends Integer> selection);

    public abstract void setTableContent(LightUITable table, RowsBulk rowsBulk);

    public abstract CompletionStage<?> discardTableContent(LightUITable table);

    /**
     * Set the displayed items of a combo.
     * 
     * @param uuid the UUID of the combo.
     * @param text the text the items match, empty for the whole list.
     * @param list the items.
     * @param openPopup <code>true</code> to show them to the user.
     */
    public abstract void setComboContent(String uuid, String text, LightUIComboBoxElementList list, boolean openPopup);

    public abstract void comboContentRequested(LightUIComboBox combobox, String text);

    public abstract void tableSelectionChanged(LightUITable table);

    public abstract void tableSearchChanged(LightUITable table);

    public abstract void tableSortChanged(LightUITable table);

    public abstract void loadColumnsRequested(LightUITable table);

    /**
     * Load rows of the table.
     * 
     * @return the number of rows loaded.
     */
    public abstract CompletionStage<Integer> loadContentRequested(LightUITable table, int offset, int minSize);

    // other services

    public abstract void browse(String url, LightUIElement source);

    public abstract void syncRequested(LightUIFrame frame);

    public abstract void openPrinterSelector(PrinterSelectionListener listener);

    public abstract void printerSelected(String requestUID, String printerName);

    public abstract void closeSession();

    protected abstract void copyToClipboard(String str);

    // user actions

    /**
     * The user acted on an element : the new value is stored in it and its listeners are told.
     * 
     * @param element the element.
     * @param type the type of action, eg "mouse-clicked".
     * @param values the parameters of the action.
     * @return when the listeners are done.
     */
    public CompletionStage<Void> actionPerformed(LightUIElement element, String type, List<?> values) {
        // The stage from _actionPerformed is returned as is, so callers wait for the listeners
        // through it.
        return this._actionPerformed(element, type, values);
    }

    protected abstract CompletionStage<Void> _actionPerformed(LightUIElement element, String type, List<?> values);

    // mapping between elements and what displays them

    public final void mapElement(LightUIElement element, Object o) {
        // Final, so subclasses can't split or reorder these steps: registration always comes
        // before the subclass mapping.
        this.registerElement(element);
        this._mapElement(element, o);
    }

    /**
     * @return what displayed the element, <code>null</code> if it wasn't mapped.
     */
    public final Object unMap(LightUIElement element) {
        // As in mapElement, the registry step comes first; the result is whatever _unMap returns.
        this.unregisterElement(element);
        return this._unMap(element);
    }

    protected abstract void _mapElement(LightUIElement element, Object o);

    protected abstract Object _unMap(LightUIElement element);

    /**
     * Package-private abstract methods can only be implemented by subclasses in this package.
     */
    abstract void registerElement(LightUIElement element);

    abstract void unregisterElement(LightUIElement element);

    /**
     * @param uuid the UUID of a mapped element.
     * @return the element, <code>null</code> if none is mapped with this UUID.
     */
    public abstract LightUIElement getLightUIElement(String uuid);
}
