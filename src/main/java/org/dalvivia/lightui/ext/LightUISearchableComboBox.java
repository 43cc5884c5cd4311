/*
 * Searchable combo box that keeps its value, parsing and validity in a SearchableComboModel and
 * shows them through an inner LightUIAutoCompleteComboBox, translating between model items and
 * integer element ids. Typed text flows from the inner combo's setFilter to model.textChanged, and
 * the combo then queries the element provider built by createElementProvider, whose items are
 * numbered by mapItem and recorded in mapElement and mapItem. A user pick goes back through that
 * id map to model.setComboItemFromSource. Model-driven changes arrive through setSelection and
 * selectionChanged, which push text and id into the inner combo while the updating flag stops them
 * from echoing back. setItemProvider must be called before selections that consult the provider.
 */
package org.dalvivia.lightui.ext;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.Action;

import org.dordanex.ui.component.ComboLockedMode;
import org.dordanex.ui.component.InteractionMode;
import org.dordanex.ui.component.combo.ISearchableComboItem;
import org.dordanex.ui.component.combo.MutableSearchableComboProvider;
import org.dordanex.ui.component.combo.SearchableComboModel;
import org.dordanex.ui.component.combo.SearchableComboProvider;
import org.dordanex.ui.valuewrapper.ValueWrapper;
import org.dordanex.utils.SystemUtils;
import org.dordanex.utils.Value;
import org.dordanex.utils.cc.TruncatableList;
import org.dordanex.utils.checks.ValidListener;
import org.dordanex.utils.checks.ValidState;
import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIComboBoxElementList;
import org.dalvivia.lightui.LightUIComboBoxElementProvider;
import org.dalvivia.lightui.LightUIComboBoxMenuItem;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.UIContext;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

public class LightUISearchableComboBox<T> extends LightUIPanel implements ValueWrapper<T>, InteractionMode.InteractionComponent {

    private final SearchableComboModel<T, Action> model;
    private LightUIAutoCompleteComboBox combo;
    /**
     * Current model item, written here only by setSelection, which the model calls back.
     */
    private ISearchableComboItem<T> selection;
    /**
     * Cap on source items per query; getItems asks the source for one more than this to detect
     * truncation.
     */
    private int maximumResult;
    /**
     * Element id to element, used to resolve ids coming back from the inner combo; items without
     * an original all go under -1, so only the last of them is kept.
     */
    protected Map<Integer, LightUIComboBoxElement> mapElement = new HashMap<Integer, LightUIComboBoxElement>();
    /**
     * Item to element id, scanned linearly in setSelectedId and selectionChanged to match a picked
     * id or an equal original.
     */
    private Map<ISearchableComboItem<T>, Integer> mapItem = new HashMap<ISearchableComboItem<T>, Integer>();
    private SearchableComboProvider<T> provider;
    /**
     * True while selectionChanged pushes model state into the inner combo; the combo's overrides
     * test it so that push is not reported back to the model.
     */
    private boolean updating;
    /**
     * Next element id; it only increases, so every mapped item with an original gets a fresh id,
     * even if an equal item was listed by an earlier query.
     */
    private int id = 0;

    /**
     * Crée une comboBox;
     * 
     * @param mode mode de verrouillage.
     */
    public LightUISearchableComboBox(ComboLockedMode mode) {
        this(mode, 0);
    }

    /**
     * Builds the model and the inner combo with overrides wiring both to this object, then makes
     * the combo this panel's only child.
     */
    public LightUISearchableComboBox(ComboLockedMode mode, int columns) {

        // Nombre de résultats maximal
        this.maximumResult = SystemUtils.getIntProperty("searchableCombo.maxResults", 300);

        // The selection lives in this object, so the model reads and writes it through the
        // callbacks below. getEmptyValue is called here, before any subclass constructor runs, so
        // overrides must not rely on subclass fields.
        this.model = new SearchableComboModel<T, Action>(mode, getEmptyValue(), "effacer") {
            @Override
            protected ISearchableComboItem<T> getSelection() {
                return LightUISearchableComboBox.this.getSelection();
            }

            @Override
            protected void setSelection(ISearchableComboItem<T> val) {
                LightUISearchableComboBox.this.setSelection(val);
            }

            @Override
            protected void selectionChanged() {
                LightUISearchableComboBox.this.selectionChanged();
            }

            @Override
            protected boolean isValueInList(T val) {
                return LightUISearchableComboBox.this.isValueInList(val);
            }
        };
        this.combo = new LightUIAutoCompleteComboBox() {

            @Override
            public void setFilter(String filter) {
                // Only a real change of text is handled; while updating, the new text is applied
                // without telling the model, so showing a selection's text does not count as
                // typing.
                if (!super.getFilter().equals(filter)) {
                    super.setFilter(filter);
                    if (!LightUISearchableComboBox.this.updating)
                        LightUISearchableComboBox.this.model.textChanged(filter);
                }
            }

            @Override
            public void filterApplied(Integer matchedId, int matchCount) {
                super.filterApplied(matchedId, matchCount);
                // In LOCKED mode the selected id is cleared after every filter pass, whatever the
                // match count.
                if (LightUISearchableComboBox.this.getMode().equals(ComboLockedMode.LOCKED)) {
                    this.setSelectedId(null);
                }
            }

            @Override
            protected void setSelectedId(Integer id, boolean fromUser) {

                super.setSelectedId(id, fromUser);
                // Only user picks are pushed to the model; programmatic selection comes from the
                // model already (through selectionChanged, while updating) and would loop otherwise.
                if (fromUser && !LightUISearchableComboBox.this.updating) {
                    final LightUIComboBoxElement selectedValue = this.getSelectedValue();
                    if (selectedValue != null) {
                        ISearchableComboItem<T> comboItem = null;
                        // Reverse lookup of the first item whose id equals the picked id; when
                        // several items share -1, which one is found depends on HashMap order.
                        for (Map.Entry<ISearchableComboItem<T>, Integer> item : LightUISearchableComboBox.this.mapItem.entrySet()) {
                            if (item.getValue().equals(id)) {
                                comboItem = item.getKey();
                                break;
                            }

                        }
                        // A picked id with no matching item is not passed to the model.
                        if (comboItem != null) {
                            LightUISearchableComboBox.this.model.setComboItemFromSource(comboItem);
                        }
                        return;
                    }
                }
            }

        };
        // A positive column count sets the minimum input size; zero or a negative count leaves it
        // unset, and getColumns then reports 0.
        combo.setMinInputSize(columns == 0 ? null : columns > 0 ? columns : null);
        combo.setSearchIfEmpty(true);
        setSoleChild(combo);
    }

    /**
     * Returns the number of columns of the text box of this.
     * 
     * @return the number of columns.
     */
    public final int getColumns() {
        final Integer minSize = this.combo.getMinInputSize();
        return minSize == null ? 0 : minSize.intValue();
    }

    @Override
    public void addActionListener(ActionListener listener) {
        this.combo.addActionListener(listener);
    }

    /**
     * Only modes whose value must be in the list track the in-source flag; in the other modes the
     * add and remove actions leave it alone.
     */
    private void setSelectionInSource(boolean added) {
        if (this.getMode().valueMustBeInList()) {
            this.model.setSelectionInSource(added);
        }
    }

    public void setComboBoxFilterEnabled(boolean filterEnabled) {
        this.combo.setComboBoxFilterEnabled(filterEnabled);
    }

    public boolean isComboFiltered() {
        return this.combo.isComboFiltered();
    }

    /**
     * Renvoie la source utilisée pour filtrer cette combo.
     * 
     * @return la liste des éléments de la combo.
     */
    public final SearchableComboProvider<T> getItemProvider() {
        return this.provider;
    }

    /**
     * Remplace la source qui sert à filtrer cette combo.
     * 
     * @param sourceProvider la nouvelle source.
     * @throws NullPointerException si sourceProvider est <code>null</code>.
     * @throws IllegalArgumentException si le mode permet de modifier la liste et que sourceProvider
     *         n'est pas un {@link MutableSearchableComboProvider}.
     */
    public final void setItemProvider(SearchableComboProvider<T> sourceProvider) {
        setItemProvider(sourceProvider, null);
    }

    public final void setItemProvider(SearchableComboProvider<T> sourceProvider, final Runnable reload) {

        // The field is replaced before the mutable check, so after an IllegalArgumentException
        // getItemProvider returns the rejected provider while the inner combo keeps its previous
        // element provider.
        this.provider = Objects.requireNonNull(sourceProvider, "null provider");
        final LightUIComboBoxElementProvider elementProvider = createElementProvider(sourceProvider);
        // Mutable-list modes get menu entries to add the parsed text to the source or remove the
        // current value; each call to this method adds these entries again.
        if (getMode().isListMutable()) {

            if (sourceProvider instanceof MutableSearchableComboProvider == false)
                throw new IllegalArgumentException("sourceProvider is not a MutableSearchableComboProvider");
            LightUIComboBoxMenuItem menu = new LightUIComboBoxMenuItem("Ajouter à la liste");
            this.combo.addMenuItem(menu);
            LightUIComboBoxMenuItem menu2 = new LightUIComboBoxMenuItem("Supprimer de la liste");
            this.combo.addMenuItem(menu2);

            final MutableSearchableComboProvider<T> mProvider = (MutableSearchableComboProvider<T>) sourceProvider;
            menu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    final Value<T> toAdd = LightUISearchableComboBox.this.model.getParsedValue();
                    // When the typed text fails to parse, the model's validation text is shown
                    // instead of adding anything, as for an empty text.
                    if (!toAdd.hasValue()) {
                        evt.getContext().showMessage(LightUISearchableComboBox.this.combo, LightUISearchableComboBox.this.model.getParsedValidState().getValidationText(), "Erreur",
                                UIContext.MessageType.ERROR);
                    } else if (Objects.equals(toAdd.getValue(), getEmptyValue())) {
                        evt.getContext().showMessage(LightUISearchableComboBox.this.combo, "Saisissez la valeur à ajouter", "Erreur", UIContext.MessageType.ERROR);
                    } else {
                        T value = toAdd.getValue();
                        mProvider.addItem(value);
                        // The in-source flag is then set to true without asking the provider, and
                        // only in must-be-in-list modes.
                        setSelectionInSource(true);
                    }
                }
            });
            menu2.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Removes the current value rather than the typed text, then clears the
                    // in-source flag in must-be-in-list modes.
                    mProvider.removeItem(getValue());
                    setSelectionInSource(false);
                }
            });
        }
        if (reload != null) {
            LightUIComboBoxMenuItem item = new LightUIComboBoxMenuItem("Recharger de la liste");
            this.combo.addMenuItem(item);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    reload.run();
                }
            });
        }
        this.combo.setItemProvider(elementProvider);
        model.updateValidState(false);
    }

    /**
     * Adapts the source to the inner combo: each query yields the model's pre-items followed by at
     * most getMaximumResult source items, all numbered through mapItem.
     */
    public LightUIComboBoxElementProvider createElementProvider(final SearchableComboProvider<T> sourceProvider) {
        return new LightUIComboBoxElementProvider() {

            @Override
            public LightUIComboBoxElementList getItems(String normalizedText) {
                assert normalizedText != null;

                final List<LightUIComboBoxElement> elements = new ArrayList<LightUIComboBoxElement>();
                // Starts true so a query that fails before the flag is computed reports its list
                // as truncated.
                boolean truncated = true;
                try {
                    // One extra item lets TruncatableList.create, capped at the maximum, tell
                    // whether more existed: with the default 300, a source returning 301 items
                    // gives 300 elements with truncated true.
                    final List<T> sourceItems = sourceProvider.getItems(normalizedText, getMaximumResult() + 1);
                    final TruncatableList<T> truncatedItems = TruncatableList.create(sourceItems, getMaximumResult());
                    truncated = truncatedItems.isTruncated();
                    // Pré-items du modèle en tête, puis les éléments de la source
                    final List<ISearchableComboItem<T>> list = new ArrayList<ISearchableComboItem<T>>(truncatedItems.getList().size());
                    // Which pre-items are added depends only on whether the normalized text is
                    // empty.
                    list.addAll(model.getPreItems(normalizedText.isEmpty()));
                    for (T sourceItem : truncatedItems.getList()) {
                        final ISearchableComboItem<T> item = createItem(sourceItem);
                        list.add(item);
                    }
                    for (ISearchableComboItem<T> item : list) {
                        final LightUIComboBoxElement element = mapItem(item);
                        elements.add(element);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new LightUIComboBoxElementList(elements, truncated);

            }

            @Override
            public LightUIComboBoxElement createFromComboBoxElementId(Integer id) {
                // Ids not produced by mapItem give null.
                return mapElement.get(id);
            }
        };
    }

    /**
     * Numbers an item and records it in both maps: an item whose original is null gets -1, any
     * other item gets the next counter value. Example: on a fresh combo, an item with no original
     * followed by items a and b get -1, 0 and 1.
     */
    protected LightUIComboBoxElement mapItem(ISearchableComboItem<T> item) {
        if (item == null)
            return null;

        final String text = item.asString();
        int itemId = -1;
        if (item.getOriginal() != null) {
            itemId = id;
            id++;
        }
        LightUIComboBoxElement element = new LightUIComboBoxElement(itemId, text);
        element.setLeftIcon(item.getIconName());
        this.mapElement.put(itemId, element);
        this.mapItem.put(item, itemId);
        return element;
    }

    public void refresh() {
        // filtre sur la valeur actuelle
        this.combo.applyFilter();

    }

    /**
     * @param maximum the maximumResult
     */
    public final void setMaximumResult(int maximum) {
        this.maximumResult = maximum;
    }

    /**
     * @return the maximumResult
     */
    public final int getMaximumResult() {
        return this.maximumResult;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        this.combo.setEnabled(enabled);
    }

    /**
     * Renvoie si cette combo permet de sélectionner l'élément vide.
     * 
     * @return <code>true</code> si l'élément vide peut être sélectionné.
     * @see #setIncludeEmpty(boolean)
     */
    public final boolean includeEmpty() {
        return this.model.includeEmpty();
    }

    /**
     * Permet ou non de sélectionner l'élément vide dans cette combo.
     * 
     * @param include <code>true</code> si l'élément vide doit pouvoir être sélectionné.
     * @see #includeEmpty()
     */
    public final void setIncludeEmpty(boolean include) {
        this.model.setIncludeEmpty(include);
    }

    /**
     * Ajoute un item dans le menu de combobox.
     * 
     * @param menuItem l'item à ajouter.
     */
    public void addMenuItem(LightUIComboBoxMenuItem menuItem) {
        this.combo.addMenuItem(menuItem);

    }

    /**
     * Supprime un item du menu de combobox.
     * 
     * @param menuItem l'item à supprimer.
     */
    public void removeMenuItem(LightUIComboBoxMenuItem menuItem) {
        this.combo.removeMenuItem(menuItem);
    }

    // * selection

    protected void setSelection(ISearchableComboItem<T> val) {
        this.selection = val;
        selectionChanged();
        // Vérifie auprès de la source si la valeur sélectionnée y figure
        if (this.model.getMode().valueMustBeInList() && val != null) {
            if (!this.model.isSelectionInSource()) {
                final boolean providesItem;
                try {
                    providesItem = this.provider.providesItem(val.getOriginal());
                } catch (Exception e) {
                    throw new IllegalStateException("Couldn't check " + val, e);
                }
                model.setSelectionInSource(providesItem);
            }
        }
    }

    /**
     * Notifie l'UI que la sélection a changée.
     */
    private void selectionChanged() {
        this.updating = true;
        final ISearchableComboItem<T> sel = getSelection();
        // While the text does not parse, the text box stays as typed and no id is selected; only
        // validity is recomputed.
        if (model.getParsedValidState().isValid()) {
            this.combo.setFilter(sel == null ? "" : sel.asString());
            // Set selection dans le combo
            Integer mappedId;
            // Lookup order: the item itself, then any mapped item with an equal original, then a
            // new element for this item. Example: an item built by the model for value b matches
            // the listed b element by original.
            if (sel == null) {
                mappedId = null;
            } else {
                mappedId = mapItem.get(sel);
                if (mappedId == null) {
                    // cherche un item ayant le même objet d'origine
                    for (final Map.Entry<ISearchableComboItem<T>, Integer> e : this.mapItem.entrySet()) {
                        if (Objects.equals(e.getKey().getOriginal(), sel.getOriginal())) {
                            mappedId = e.getValue();
                            break;
                        }
                    }
                }
                if (mappedId == null) {
                    // here we need to add one item (this sel)
                    mappedId = mapItem(sel).getId();
                }
            }
            this.combo.setSelectedId(mappedId);
        }

        model.updateValidState(true);
        this.updating = false;
    }

    /**
     * Value for the empty item.
     * 
     * @return the default value, <code>null</code> by default.
     */
    protected T getEmptyValue() {
        return null;
    }

    ISearchableComboItem<T> getSelection() {
        return this.selection;
    }

    protected final ISearchableComboItem<T> createItem(T originalItem) {
        return this.model.createItem(originalItem);
    }

    public final void setItemFactory(Function<? super T, ? extends ISearchableComboItem<T>> factory) {
        this.model.setItemFactory(factory);
    }

    public final void setParser(Function<String, T> parser) {
        this.model.setParser(parser);
    }

    // * value

    protected boolean isValueInList(T val) {
        return this.model.isSelectionInSource();
    }

    public final ComboLockedMode getMode() {
        return this.model.getMode();
    }

    public boolean isLocked() {
        return this.model.getMode().valueMustBeInList();
    }

    @Override
    public final ValidState getValidState() {
        return this.model.getValidState();
    }

    @Override
    public final void addValidListener(ValidListener listener) {
        this.model.addValidListener(listener);
    }

    @Override
    public final void removeValidListener(ValidListener listener) {
        this.model.removeValidListener(listener);
    }

    @Override
    public final void resetValue() {
        // Clears with null rather than getEmptyValue, which in the text subclass is "".
        setValue(null);
    }

    @Override
    public final void setValue(T val) {
        this.model.setValue(val);
    }

    @Override
    public final T getValue() {
        return this.model.getValue();
    }

    @Override
    public final void addValueListener(PropertyChangeListener listener) {
        this.model.addValueListener(listener);
    }

    @Override
    public final void rmValueListener(PropertyChangeListener listener) {
        this.model.rmValueListener(listener);
    }

    @Override
    public LightUISearchableComboBox<T> getUIComp() {
        return this;
    }
}
