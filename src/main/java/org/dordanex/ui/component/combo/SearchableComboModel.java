package org.dordanex.ui.component.combo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.dordanex.ui.component.ComboLockedMode;
import org.dordanex.utils.Value;
import org.dordanex.utils.checks.ValidListener;
import org.dordanex.utils.checks.ValidObject;
import org.dordanex.utils.checks.ValidState;

/**
 * The value, parsing and validity of a searchable combo, whatever its user interface. The user
 * interface holds the selection (see {@link #getSelection()}) and tells this model what the user
 * types ({@link #textChanged(String)}) and picks ({@link #setComboItemFromSource(ISearchableComboItem)}).
 * 
 * @param <T> type of the value.
 * @param <A> type of the actions of the user interface.
 */
public abstract class SearchableComboModel<T, A> implements ValidObject {

    private final ComboLockedMode mode;
    private final T emptyValue;
    private final ISearchableComboItem<T> emptyItem;
    private boolean includeEmpty;
    private Function<? super T, ? extends ISearchableComboItem<T>> itemFactory;
    private Function<String, T> parser;

    // the value of the last typed text, picked item or set value
    private Value<T> parsedValue;
    private ValidState parsedValidState;
    // whether the selection is known to be in the source
    private boolean selectionInSource;

    private ValidState validState;
    private final List<ValidListener> validListeners;
    private T lastValue;
    private final PropertyChangeSupport supp;

    /**
     * Creates a model.
     * 
     * @param mode what values are accepted.
     * @param emptyValue the value when nothing is selected.
     * @param emptyLabel the text of the item that clears the combo.
     */
    public SearchableComboModel(ComboLockedMode mode, T emptyValue, String emptyLabel) {
        this.mode = Objects.requireNonNull(mode, "null mode");
        this.emptyValue = emptyValue;
        this.emptyItem = new ISearchableComboItem<T>(emptyValue, emptyLabel, null);
        this.includeEmpty = true;
        this.itemFactory = (o) -> new ISearchableComboItem<T>(o, String.valueOf(o), null);
        this.parser = null;
        // Starts empty and valid, matching lastValue, so that no value event fires until the value
        // really changes.
        this.parsedValue = Value.getSome(emptyValue);
        this.parsedValidState = ValidState.getTrueInstance();
        this.selectionInSource = false;
        this.validState = ValidState.getTrueInstance();
        this.validListeners = new ArrayList<ValidListener>();
        this.lastValue = emptyValue;
        this.supp = new PropertyChangeSupport(this);
    }

    /**
     * The model stores no selection; every read asks the user interface.
     */
    protected abstract ISearchableComboItem<T> getSelection();

    /**
     * Changes the selection of the user interface, which must then call {@link #selectionChanged()}
     * or {@link #updateValidState(boolean)}.
     * 
     * @param val the new selection, <code>null</code> for none.
     */
    protected abstract void setSelection(ISearchableComboItem<T> val);

    /**
     * Tells the user interface to show the selection.
     */
    protected abstract void selectionChanged();

    /**
     * Called only when the mode requires values in the list.
     */
    protected abstract boolean isValueInList(T val);

    public final ComboLockedMode getMode() {
        return this.mode;
    }

    // * user input

    /**
     * The user typed some text.
     * 
     * @param text the whole text of the combo.
     */
    public void textChanged(String text) {
        // text must not be null; the empty text always means the empty value, even without a
        // parser.
        if (text.isEmpty()) {
            this.parsedValue = Value.getSome(this.emptyValue);
            this.parsedValidState = ValidState.getTrueInstance();
        } else if (this.parser == null) {
            this.parsedValue = Value.getNone();
            // Without a parser, typed text is never a value: the user must pick an item, which
            // goes through setComboItemFromSource().
            this.parsedValidState = ValidState.create(false, "Choisissez un élément de la liste");
        } else {
            T parsed;
            String error = null;
            try {
                parsed = this.parser.apply(text);
            } catch (RuntimeException e) {
                // An exception and a null result are both a refusal; the message of the exception
                // is added to the error.
                parsed = null;
                error = e.getMessage();
            }
            if (parsed == null) {
                this.parsedValue = Value.getNone();
                this.parsedValidState = ValidState.create(false, "« " + text + " » n'est pas une valeur valide" + (error == null ? "" : " : " + error));
            } else {
                this.parsedValue = Value.getSome(parsed);
                this.parsedValidState = ValidState.getTrueInstance();
            }
        }
        // A parsed empty value is handled like a refused text: both clear any selection.
        if (this.parsedValue.hasValue() && !isEmpty(this.parsedValue.getValue())) {
            final T val = this.parsedValue.getValue();
            final ISearchableComboItem<T> sel = getSelection();
            if (sel != null && Objects.equals(sel.getOriginal(), val)) {
                // keep the typed text, even if the selection shows it differently
                updateValidState(true);
            } else {
                // A typed value is not known to be in the source until setSelectionInSource() says
                // so.
                this.selectionInSource = false;
                setSelection(createItem(val));
            }
        } else if (getSelection() != null) {
            this.selectionInSource = false;
            setSelection(null);
        } else {
            // There is no selection to change, so the state is updated here; this is what reports
            // a refused text.
            updateValidState(true);
        }
    }

    /**
     * The user picked an item of the list.
     * 
     * @param item the item, one that {@link #createItem(Object)} or {@link #getPreItems(boolean)}
     *        returned.
     */
    public void setComboItemFromSource(ISearchableComboItem<T> item) {
        this.parsedValue = Value.getSome(item.getOriginal());
        this.parsedValidState = ValidState.getTrueInstance();
        // The empty item is found by identity; an item holding the empty value clears the combo
        // too.
        if (item == this.emptyItem || isEmpty(item.getOriginal())) {
            this.selectionInSource = false;
            setSelection(null);
        } else {
            this.selectionInSource = true;
            setSelection(item);
        }
    }

    /**
     * Records whether the selection is in the source.
     * 
     * @param b <code>true</code> if the source provides the selection.
     */
    public void setSelectionInSource(boolean b) {
        this.selectionInSource = b;
        updateValidState(true);
    }

    public boolean isSelectionInSource() {
        return this.selectionInSource;
    }

    /**
     * The value of the last text typed, item picked or value set.
     * 
     * @return the value, none if the text couldn't be parsed.
     */
    public Value<T> getParsedValue() {
        return this.parsedValue;
    }

    /**
     * Whether the last text typed could be parsed.
     * 
     * @return the state, its text tells what is wrong.
     */
    public ValidState getParsedValidState() {
        return this.parsedValidState;
    }

    /**
     * Computes the validity and notifies listeners if it changed.
     * 
     * @param checkValue <code>true</code> if the value may have changed too, so that value listeners
     *        are notified.
     */
    public void updateValidState(boolean checkValue) {
        final ISearchableComboItem<T> sel = getSelection();
        final ValidState newState;
        // A parse error wins over the list check, and the list is checked only for a selection, so
        // having no selection is valid.
        if (!this.parsedValidState.isValid())
            newState = this.parsedValidState;
        else if (this.mode.valueMustBeInList() && sel != null && !isValueInList(sel.getOriginal()))
            newState = ValidState.create(false, "« " + sel.asString() + " » n'est pas dans la liste");
        else
            newState = ValidState.getTrueInstance();
        if (!newState.equals(this.validState)) {
            this.validState = newState;
            // Iterates over a copy so that a listener may add or remove listeners while it is
            // notified.
            for (final ValidListener l : new ArrayList<ValidListener>(this.validListeners))
                l.validChange(this, newState);
        }
        if (checkValue) {
            // getValue() turns a selection outside a required list into the empty value, so
            // listeners see the empty value while the state is invalid.
            final T newValue = getValue();
            if (!Objects.equals(this.lastValue, newValue)) {
                final T oldValue = this.lastValue;
                // Updated before firing, so that a listener calling back here does not fire the
                // same change again.
                this.lastValue = newValue;
                this.supp.firePropertyChange("value", oldValue, newValue);
            }
        }
    }

    // * items

    /**
     * The items shown before the items of the source.
     * 
     * @param emptyFilter <code>true</code> if the user typed nothing.
     * @return the item to clear the combo if it is included and nothing is typed, else nothing.
     */
    public List<ISearchableComboItem<T>> getPreItems(boolean emptyFilter) {
        // Once something is typed, the empty item is left out even if it would match.
        if (emptyFilter && this.includeEmpty())
            return Collections.singletonList(this.emptyItem);
        return Collections.emptyList();
    }

    public boolean includeEmpty() {
        return this.includeEmpty;
    }

    public void setIncludeEmpty(boolean b) {
        this.includeEmpty = b;
    }

    public ISearchableComboItem<T> createItem(T o) {
        return this.itemFactory.apply(o);
    }

    public void setItemFactory(Function<? super T, ? extends ISearchableComboItem<T>> f) {
        // Never null, since createItem() calls it without a check.
        this.itemFactory = Objects.requireNonNull(f, "null factory");
    }

    /**
     * Sets how typed text becomes a value. The parser throws an exception or returns
     * <code>null</code> if the text isn't a value. Without parser, only items of the list can be
     * picked.
     * 
     * @param p the parser.
     */
    public void setParser(Function<String, T> p) {
        // null is accepted and puts the combo back to picking from the list only.
        this.parser = p;
    }

    // * value

    private boolean isEmpty(T val) {
        // null always counts as empty, whatever the empty value.
        return val == null || Objects.equals(val, this.emptyValue);
    }

    /**
     * Selects a value.
     * 
     * @param v the new value, <code>null</code> or the empty value to clear.
     */
    public void setValue(T v) {
        // null is stored as the empty value; any earlier parse error is dropped.
        this.parsedValue = Value.getSome(v == null ? this.emptyValue : v);
        this.parsedValidState = ValidState.getTrueInstance();
        final ISearchableComboItem<T> sel = getSelection();
        if (isEmpty(v)) {
            this.selectionInSource = false;
            setSelection(null);
        } else if (sel != null && Objects.equals(sel.getOriginal(), v)) {
            // Same value: the item and selectionInSource are kept, and the interface is only told
            // to show it.
            selectionChanged();
        } else {
            // A value set from code is not known to be in the source.
            this.selectionInSource = false;
            setSelection(createItem(v));
        }
    }

    /**
     * The value of the selection.
     * 
     * @return the selected value, the empty value if none or if the mode refuses it.
     */
    public T getValue() {
        final ISearchableComboItem<T> sel = getSelection();
        if (sel == null)
            return this.emptyValue;
        final T val = sel.getOriginal();
        if (this.mode.valueMustBeInList() && !isValueInList(val))
            return this.emptyValue;
        return val;
    }

    public void addValueListener(PropertyChangeListener l) {
        this.supp.addPropertyChangeListener(l);
    }

    public void rmValueListener(PropertyChangeListener l) {
        this.supp.removePropertyChangeListener(l);
    }

    @Override
    public ValidState getValidState() {
        return this.validState;
    }

    @Override
    public void addValidListener(ValidListener l) {
        // Duplicates are allowed and are notified twice; a removal drops only one.
        this.validListeners.add(l);
    }

    @Override
    public void removeValidListener(ValidListener l) {
        this.validListeners.remove(l);
    }
}
