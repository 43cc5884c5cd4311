/*
 * Edits the rows of a join table as a vertical stack of lines, each holding an ElementComboBox
 * followed by "-" and "+" buttons. Each combo picks the element that one join row references.
 * show() rebuilds the lines from the join rows reached through the link's path and remembers each
 * row's ID per combo. fillContext() turns the non-empty combos back into join rows, reusing those
 * IDs so that existing rows are updated. Removed or cleared combos are detached from the shared
 * listeners and kept in comboPool for reuse. The constructor and show() always leave at least one
 * line, and the remove buttons are disabled while only one line remains.
 */
package org.dordanex.sql.view;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.dordanex.sql.TM;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.sql.model.graph.Link;
import org.dordanex.sql.model.graph.Step;
import org.dordanex.sql.sqlobject.ElementComboBox;
import org.dordanex.sql.ui.dmc.DataModificationContext;
import org.dordanex.ui.component.InteractionMode;
import org.dordanex.utils.checks.EmptyListener;
import org.dordanex.utils.checks.EmptyObj;
import org.dordanex.utils.checks.ValidListener;
import org.dordanex.utils.checks.ValidObject;
import org.dordanex.utils.checks.ValidState;

/**
 * Combo box based editor, with buttons to add and remove lines, for the rows of a join table.
 */
public final class JoinComboComponent extends JoinComponentAbstract {

    /**
     * One listener instance is shared by every combo, so passivateCombo can detach it by
     * reference.
     */
    private final PropertyChangeListener valueL;
    private final EmptyListener emptyL;
    private final ValidListener validL;

    // Line count and selected elements
    private InteractionMode interactionMode;
    /**
     * Combos currently on screen in the order they were added. Because addCombo inserts panels at
     * a given index, this order can differ from the order on screen.
     */
    private final List<ElementComboBox> comboList;
    /**
     * Keyed by combo identity. Only combos filled by show() have an entry, so lines the user added
     * produce new join rows in fillContext.
     */
    private final Map<ElementComboBox, Number> joinIDs;
    /**
     * Detached combos, each still inside its own button panel, reused before any new one is built.
     */
    private final List<ElementComboBox> comboPool;

    // uniqueness of values
    private boolean uniqueValuesRequired = false;
    private ValidState uniqueValues = ValidState.getTrueInstance();

    public JoinComboComponent(SQLElementLink link) {
        super(link);
        // Composition links are rejected here.
        if (link.getLinkType() == SQLElementLink.LinkType.COMPOSITION)
            throw new IllegalArgumentException("Cannot point to our own private : " + link);
        this.getComp().setLayout(new BoxLayout(this.getComp(), BoxLayout.PAGE_AXIS));

        this.valueL = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // warn our listener that the value has changed
                JoinComboComponent.this.fireValueChange();
                JoinComboComponent.this.updateUniqueValues();
            }
        };
        this.emptyL = new EmptyListener() {
            @Override
            public void emptyChange(EmptyObj src, boolean newValue) {
                JoinComboComponent.this.updateEmpty();
            }
        };
        this.validL = new ValidListener() {
            @Override
            public void validChange(ValidObject src, ValidState newValue) {
                JoinComboComponent.this.fireValidChange();
            }
        };

        this.comboList = new ArrayList<ElementComboBox>();
        this.joinIDs = new IdentityHashMap<ElementComboBox, Number>();
        this.comboPool = new ArrayList<ElementComboBox>();

        // The mode is set before the first combo exists, because updatePanelEditable reads it when
        // the combo is activated.
        this.setEditable(InteractionMode.READ_WRITE);
        // we will always have at least one
        this.addCombo(0);
    }

    @Override
    public void addToGraph(SQLRowValues res) {
        // The first step reaches the join table. On that row the code requests the foreign field
        // of the second step and the join table's primary key as nulls, the two values show()
        // later reads.
        final FKPath path = this.getLink().getPath();
        final Step fromJoin = path.getStep(1);
        res.putRowValues(path.getStep(0)).putNulls(fromJoin.getSingleField().getName(), fromJoin.getFrom().getKey().getName());
    }

    protected final void updateUniqueValues() {
        ValidState newValidState = ValidState.getTrueInstance();
        if (this.areUniqueValuesRequired()) {
            // For example, values 3, null, 3: the null is skipped and the second 3 fails to be
            // added, which sets a false state with the translated duplicates message.
            final Set<Integer> values = new HashSet<Integer>();
            for (final ElementComboBox combo : this.comboList) {
                // empty combos are not duplicates
                final Integer value = combo.getValue();
                if (value == null)
                    continue;
                else if (!values.add(combo.getValue())) {
                    newValidState = ValidState.createCached(false, TM.getInstance(this.getComp().getLocale()).translate("joinComp.duplicates"));
                    break;
                }
            }
        }
        this.setUniqueValues(newValidState);
    }

    protected final void setUniqueValues(ValidState uniqueValues) {
        // Listeners are notified only when the state really changes, as judged by equals.
        if (!this.uniqueValues.equals(uniqueValues)) {
            this.uniqueValues = uniqueValues;
            this.fireValidChange();
        }
    }

    /**
     * Set whether the rows of this join should each reference a different element. By default, they don't.
     * 
     * @param required <code>true</code> if each element should be unique.
     */
    public final void setUniqueValuesRequired(boolean required) {
        // Setting the same value again does nothing. A real change rechecks the current combos at
        // once.
        if (required != this.areUniqueValuesRequired()) {
            this.uniqueValuesRequired = required;
            this.updateUniqueValues();
        }
    }

    public final boolean areUniqueValuesRequired() {
        return this.uniqueValuesRequired;
    }

    @Override
    public final ValidState getValidState() {
        // The uniqueness state is ANDed with the state of every visible combo.
        ValidState res = this.uniqueValues;
        for (final ElementComboBox combo : this.comboList) {
            res = res.and(combo.getValidState());
        }
        return res;
    }

    @Override
    public final boolean isEmpty() {
        // One non-empty combo is enough to make the whole component non-empty.
        for (final ElementComboBox combo : this.comboList) {
            if (!combo.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Change the interaction mode of this component.
     * 
     * @param mode the new interaction mode.
     */
    @Override
    public final void setEditable(InteractionMode mode) {
        this.interactionMode = mode;
        // Only existing combos are updated here; combos added later get the mode through
        // activateCombo.
        for (final ElementComboBox combo : this.comboList) {
            this.updatePanelEditable(combo);
        }
    }

    private void updatePanelEditable(ElementComboBox combo) {
        this.updateComboEditable(combo);
        this.udpateRemoveButton(combo);
        this.udpateAddButton(combo);
    }

    private void updateComboEditable(ElementComboBox combo) {
        combo.setInteractionMode(this.interactionMode);
    }

    private void udpateRemoveButton(ElementComboBox combo) {
        // Relies on the layout built in createComboComponent: index 0 is the combo, 1 the remove
        // button and 2 the add button. Reordering that panel breaks these casts.
        final JButton removeButton = (JButton) combo.getParent().getComponent(1);
        // The last remaining line cannot be removed, even in an editable mode.
        removeButton.setEnabled(this.interactionMode.isEditable() && this.comboList.size() > 1);

    }

    private void udpateAddButton(ElementComboBox combo) {
        final JButton addButton = (JButton) combo.getParent().getComponent(2);
        addButton.setEnabled(this.interactionMode.isEditable());
    }

    private final ElementComboBox createComboComponent() {

        final JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.LINE_AXIS));

        // The combo's parent is btnPanel, which every other method treats as the line's container
        // through getParent().
        final ElementComboBox combo = new ElementComboBox();
        btnPanel.add(combo);

        final JButton removeBtn = new JButton(new AbstractAction("-") {
            @Override
            public void actionPerformed(ActionEvent e) {
                JoinComboComponent.this.removeCombo(combo);
            }

        });
        btnPanel.add(removeBtn);

        final JButton addBtn = new JButton(new AbstractAction("+") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The line's index in the parent is read at click time, so the new line is
                // inserted right below the clicked one.
                final int panelIndex = btnPanel.getParent().getComponentZOrder(btnPanel);
                JoinComboComponent.this.addCombo(panelIndex + 1);
            }
        });
        btnPanel.add(addBtn);

        return combo;
    }

    private ElementComboBox addCombo(int index) {
        // Fires the change events itself, unlike addComboNoFire, which show() uses to add many
        // lines and notify once.
        final ElementComboBox res = this.addComboNoFire(index);
        this.getComp().revalidate();
        this.fireValidChange();
        this.fireValueChange();
        this.updateEmpty();
        return res;
    }

    private ElementComboBox addComboNoFire(int index) {
        final ElementComboBox newCombo;
        if (this.comboPool.isEmpty()) {
            newCombo = this.createComboComponent();
            // Only newly built combos are initialised with the owned element; pooled ones were set
            // up when they were built.
            newCombo.init(this.getLink().getOwned());
        } else {
            // A pooled combo comes back together with its button panel.
            newCombo = this.comboPool.remove(0);
        }
        this.comboList.add(newCombo);
        // Sets the button states for the new combo and attaches the shared listeners.
        this.activateCombo(newCombo);
        // reset the appropriate buttons
        for (final ElementComboBox c : this.comboList) {
            if (c != newCombo)
                this.udpateRemoveButton(c);
        }
        // Container.add with index -1 appends the panel at the end.
        this.getComp().add(newCombo.getParent(), index);
        return newCombo;
    }

    private void activateCombo(final ElementComboBox combo) {
        this.updatePanelEditable(combo);
        combo.addValidListener(this.validL);
        combo.addValueListener(this.valueL);
        combo.addEmptyListener(this.emptyL);
    }

    private void passivateCombo(final ElementComboBox combo) {
        combo.removeValidListener(this.validL);
        combo.rmValueListener(this.valueL);
        combo.removeEmptyListener(this.emptyL);
        // The value is reset after the listeners are removed, so the reset doesn't fire this
        // component's value or empty events.
        combo.resetValue();
    }

    private void removeCombo(final ElementComboBox combo) {
        (this.comboList).remove(combo);
        // The join ID is dropped so that a pooled combo reused later won't update the old row.
        this.joinIDs.remove(combo);

        this.getComp().remove(combo.getParent());
        this.getComp().revalidate();

        this.passivateCombo(combo);

        this.comboPool.add(combo);
        // reset the appropriate buttons
        for (final ElementComboBox c : this.comboList) {
            this.udpateRemoveButton(c);
        }

        this.fireValidChange();
        this.fireValueChange();
        this.updateEmpty();
        // Removing a line may remove a duplicate, so uniqueness is checked again.
        this.updateUniqueValues();
    }

    @Override
    public final void resetValue() {
        // show(null) clears every line and then adds one empty combo.
        this.show(null);
    }

    private void clear() {
        // Removes every line panel at once; their combos then go to the pool.
        this.getComp().removeAll();
        for (final ElementComboBox combo : this.comboList) {
            this.passivateCombo(combo);
            this.comboPool.add(combo);
        }
        this.comboList.clear();
        this.joinIDs.clear();
    }

    /**
     * Shows one combo for each join row of the passed values, selecting the referenced element.
     * 
     * @return <code>false</code> if the join rows are not available.
     */
    @Override
    public final boolean show(SQLRowAccessor vals) {
        if (vals != null) {
            // The last step's link is the foreign field from the join row to the referenced
            // element.
            final Link lastLink = this.getLink().getPath().getStep(-1).getSingleLink();
            // all the join rows
            final Collection<SQLRowValues> joins = ((SQLRowValues) vals).getDistantRows(this.getLink().getPath().minusLast(), true);
            // Returning before clear() leaves the current lines untouched when the join rows are
            // not loaded.
            if (joins == null)
                return false;

            this.clear();

            for (final SQLRowValues joinVals : joins) {
                // Index -1 appends, so the lines follow the order of the join rows.
                final ElementComboBox newCombo = this.addComboNoFire(-1);
                newCombo.setValue(joinVals.getForeignID(lastLink.getLabel().getName()));

                // The join row's ID is kept so that fillContext updates this row instead of
                // inserting a new one.
                this.joinIDs.put(newCombo, joinVals.getIDNumber());
            }
        } else {
            this.clear();
        }

        // ensure that there is at least one combo
        if (this.comboList.isEmpty())
            this.addComboNoFire(0);

        // The events fire once, after all the lines have been rebuilt.
        this.getComp().revalidate();
        this.fireValidChange();
        this.fireValueChange();
        this.updateEmpty();

        return true;
    }

    /**
     * Fills the context with the join rows from this panel.
     * 
     * @param ctxt where to add the rows.
     */
    @Override
    public final void fillContext(DataModificationContext ctxt) {
        // the path itself
        final Step firstStep = this.getLink().getPath().getStep(0);

        // When every combo is empty, the else branch asks the context to delete all links for the
        // path.
        if (!this.isEmpty()) {
            final Link lastLink = this.getLink().getPath().getStep(-1).getSingleLink();
            for (final ElementComboBox combo : this.comboList) {
                // Empty lines next to filled ones are skipped and produce no join row.
                if (!combo.isEmpty()) {
                    // keep the old id so that the existing row is updated
                    final Number oldJoinID = this.joinIDs.get(combo);
                    // A fresh row on the join table, the destination of the first step.
                    final SQLRowValues newJoin = new SQLRowValues(firstStep.getTo());
                    if (oldJoinID != null) {
                        // Setting the old ID makes the context update the existing join row
                        // instead of inserting one.
                        newJoin.setID(oldJoinID);
                    }
                    assert newJoin.isSingle();
                    // declare the wanted path
                    ctxt.getUserValues().put(firstStep, newJoin);
                    // and set the foreign field
                    newJoin.put(lastLink.getLabel(), combo.getValue());
                }
            }
        } else {
            // we want to delete all links for the select path
            ctxt.getUserValues().setEmpty(firstStep);
        }
    }
}
