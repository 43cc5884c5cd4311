package org.dalvivia.lightui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dordanex.json.JSONObject;
import org.dalvivia.lightui.listener.ActionEvent;

/**
 * A combo whose items are searched by a provider with the text typed by the user (the filter).
 * The items of the last search are its values. A menu of items (eg "Add") may be attached : the
 * UI context sends "menu-item-pressed" with the UUID of the item.
 */
public class LightUIAutoCompleteComboBox extends LightUIComboBox {

    private static final long serialVersionUID = 1L;

    /**
     * Never null: setFilter maps null to the empty string.
     */
    private String filter = "";
    private LightUIComboBoxElementProvider itemProvider;
    private boolean truncated;
    private boolean searchIfEmpty;
    private boolean comboBoxFilterEnabled = true;
    /**
     * Copy-on-write lets fireUserActionPerformed loop over the items while others are added or
     * removed, without ConcurrentModificationException.
     */
    private final List<LightUIComboBoxMenuItem> menuItems = new CopyOnWriteArrayList<>();
    private final PropertyChangeSupport valueSupport = new PropertyChangeSupport(this);

    public LightUIAutoCompleteComboBox() {
        super();
        this.setType(TYPE_AUTOCOMPLETE_COMBOBOX);
    }

    /**
     * @return the text to search, never <code>null</code>.
     */
    public String getFilter() {
        return this.filter;
    }

    public void setFilter(String filter) {
        this.filter = filter == null ? "" : filter;
    }

    public void setItemProvider(LightUIComboBoxElementProvider itemProvider) {
        this.itemProvider = itemProvider;
    }

    /**
     * Set the provider and fill the values with its items for the current filter.
     */
    public void setItemProviderAndFill(LightUIComboBoxElementProvider itemProvider) {
        this.setItemProvider(itemProvider);
        // itemProvider must not be null. The filter is searched even when empty, unlike
        // getItems(String) without searchIfEmpty.
        final LightUIComboBoxElementList list = itemProvider.getItems(this.filter);
        this.setValues(list.getElements(), list.isTruncated());
    }

    public void setSearchIfEmpty(boolean searchIfEmpty) {
        this.searchIfEmpty = searchIfEmpty;
    }

    public void setComboBoxFilterEnabled(boolean comboBoxFilterEnabled) {
        this.comboBoxFilterEnabled = comboBoxFilterEnabled;
    }

    /**
     * @return <code>true</code> if the typed text filters the items.
     */
    public boolean isComboFiltered() {
        return this.comboBoxFilterEnabled;
    }

    /**
     * @return <code>true</code> if the provider had more items than the values.
     */
    public boolean isTruncated() {
        return this.truncated;
    }

    /**
     * Synchronized on the combo, like clearValues, addValues and getValues, so getValues sees the
     * old or the new values, never a half-filled list.
     */
    private synchronized void setValues(List<LightUIComboBoxElement> values, boolean truncated) {
        this.clearValues();
        this.addValues(values);
        this.truncated = truncated;
    }

    /**
     * Search the items matching text, they become the values.
     * 
     * @param text the text typed by the user.
     * @return the items, empty without provider or for an empty text if not
     *         {@link #setSearchIfEmpty(boolean) searching empty texts}.
     */
    public LightUIComboBoxElementList getItems(String text) {
        final LightUIComboBoxElementList res;
        // For null or empty text without searchIfEmpty, the result is an empty, non-truncated
        // list, which clears the values.
        if (this.itemProvider == null || ((text == null || text.isEmpty()) && !this.searchIfEmpty)) {
            res = new LightUIComboBoxElementList(Collections.emptyList(), false);
        } else {
            res = this.itemProvider.getItems(text);
        }
        // The values are replaced even by an empty result, so items of an earlier search don't
        // linger.
        this.setValues(res.getElements(), res.isTruncated());
        // Read after the values are replaced. If the selection is no longer among them,
        // getSelectedValue asks the provider.
        res.setSelectedItem(this.getSelectedValue());
        return res;
    }

    /**
     * Search the items matching the filter, then select the one matching it exactly (or the only
     * one) and refresh the displayed combo.
     */
    public void applyFilter() {
        final List<LightUIComboBoxElement> items = this.getItems(this.filter).getElements();
        Integer matchedId = null;
        for (final LightUIComboBoxElement e : items) {
            // A case-insensitive exact match on value1 wins. Otherwise a lone result is taken. For
            // example, for filter "ab", items "Abc" and "ab" select "ab", while "Abc" alone
            // selects "Abc".
            if (this.filter.equalsIgnoreCase(e.getValue1())) {
                matchedId = e.getId();
                break;
            }
        }
        if (matchedId == null && items.size() == 1) {
            matchedId = items.get(0).getId();
        }
        // A null matchedId clears the selection.
        this.filterApplied(matchedId, items.size());
        this.update();
    }

    /**
     * Called once the items of the filter are searched : select the matched item.
     * 
     * @param matchedId the id of the item matching the filter, <code>null</code> if none.
     * @param matchCount the number of items found.
     */
    public void filterApplied(Integer matchedId, int matchCount) {
        // Marked as the program's selection, not the user's. Subclasses may use matchCount.
        this.setSelectedId(matchedId, false);
    }

    /**
     * The selected item, asked to the provider if it isn't among the values.
     */
    @Override
    public LightUIComboBoxElement getSelectedValue() {
        final LightUIComboBoxElement res = super.getSelectedValue();
        // Used only when the id isn't among the values. The provider's element isn't added to
        // them.
        if (res == null && this.getSelectedId() != null && this.itemProvider != null) {
            return this.itemProvider.createFromComboBoxElementId(this.getSelectedId());
        }
        return res;
    }

    /**
     * The displayed combo shows the item the user chose : if handling the choice selected another
     * one (eg an item that clears the combo), the displayed combo is updated.
     */
    @Override
    public void setSelectedId(Integer id) {
        super.setSelectedId(id);
        // If the selected id now differs from id, handling the choice changed it. A null id never
        // triggers an update.
        if (id != null && !id.equals(this.getSelectedId())) {
            this.update();
        }
    }

    @Override
    protected void setSelectedId(Integer id, boolean fromUser) {
        // The old id is read first so that the event carries both. Equal ids fire nothing.
        final Integer old = this.getSelectedId();
        super.setSelectedId(id, fromUser);
        if (!Objects.equals(old, id)) {
            this.valueSupport.firePropertyChange("value", old, id);
        }
    }

    public void addValueListener(PropertyChangeListener l) {
        // Listeners get old and new ids, either of which may be null.
        this.valueSupport.addPropertyChangeListener("value", l);
    }

    public void rmValueListener(PropertyChangeListener l) {
        this.valueSupport.removePropertyChangeListener("value", l);
    }

    public void addMenuItem(LightUIComboBoxMenuItem item) {
        this.menuItems.add(item);
    }

    public void removeMenuItem(LightUIComboBoxMenuItem item) {
        this.menuItems.remove(item);
    }

    public List<LightUIComboBoxMenuItem> getMenuItems() {
        // A copy, so callers can't change the menu through it.
        return new ArrayList<>(this.menuItems);
    }

    /**
     * A "menu-item-pressed" action whose first parameter is the UUID of a menu item is passed to
     * the listeners of this item (the event source is the item, its element this combo), other
     * actions to the ones of this combo. The text of a "text-changed" action becomes the filter,
     * an emptied text clears the selection.
     */
    @Override
    public void fireUserActionPerformed(String type, List<?> params) {
        // A first parameter that isn't a String throws ClassCastException. A null one becomes the
        // empty filter.
        if ("text-changed".equals(type) && params != null && !params.isEmpty()) {
            this.setFilter((String) params.get(0));
            if (this.getFilter().isEmpty()) {
                // Goes through the user path, so the selection change counts as the user's.
                this.setSelectedId(null);
            }
        }
        if ("menu-item-pressed".equals(type) && params != null && !params.isEmpty()) {
            for (final LightUIComboBoxMenuItem item : this.menuItems) {
                // Matches only when the first parameter equals the item's UUID.
                if (item.getUUID().equals(params.get(0))) {
                    item.fireActionEvent(new ActionEvent(this.getContext(), item, type, params, this));
                    // A handled menu item skips the listeners of the combo.
                    return;
                }
            }
        }
        // Also reached for "text-changed", so the combo's listeners see the already updated
        // filter.
        super.fireUserActionPerformed(type, params);
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("filter", this.filter);
        o.put("truncated", this.truncated);
        o.put("search-if-empty", this.searchIfEmpty);
        o.put("filter-enabled", this.comboBoxFilterEnabled);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // Missing keys fall back to the constructor defaults: empty filter, not truncated, no
        // empty search, filtering enabled.
        this.filter = o.optString("filter", "");
        this.truncated = o.optBoolean("truncated", false);
        this.searchIfEmpty = o.optBoolean("search-if-empty", false);
        this.comboBoxFilterEnabled = o.optBoolean("filter-enabled", true);
    }
}
