/*
 * Keeps a modified flag for a preference panel and reports its changes to
 * PreferencePanelListeners. Action events set the flag, and apply() has the subclass store its
 * values and then clears it. Panels compare and hash by title name, and validation always reports
 * a valid state.
 */
package org.dalvivia.lightui.preferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Calendar;

import javax.swing.event.EventListenerList;

import org.dordanex.ui.preferences.PreferencePanel;
import org.dordanex.ui.preferences.PreferencePanelListener;
import org.dordanex.utils.checks.ValidListener;
import org.dordanex.utils.checks.ValidState;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUIPanel;

public abstract class DefaultPreferencePanel extends LightUIPanel implements PreferencePanel, ActionListener {
    /**
     * Construction time in milliseconds; for a panel built at 10000, a change fired at 11500 is
     * dropped, since 12000 is not below 11500.
     */
    private long showTime = Calendar.getInstance().getTimeInMillis();
    private boolean hasBeenModified = false;

    @Override
    public void uiInit() {
    }

    @Override
    public final void apply() {
        // Values are stored before the flag is cleared, so if storeValues throws, the panel stays
        // modified.
        this.storeValues();
        this.fireModifyChange(false);
    }

    public abstract void storeValues();

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DefaultPreferencePanel) {
            DefaultPreferencePanel p = (DefaultPreferencePanel) obj;
            return p.getTitleName().equals(getTitleName());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares title names, so panels that are equal share a hash.
        return getTitleName().hashCode();
    }

    EventListenerList listeners = new EventListenerList();

    @Override
    public void addModifyChangeListener(PreferencePanelListener l) {
        this.listeners.add(PreferencePanelListener.class, l);
        // Replays the current flag to every registered listener, not only the new one, and is
        // dropped like any other change inside the startup window.
        this.fireModifyChange(this.hasBeenModified);
    }

    public void fireModifyChange(boolean b) {
        long time = Calendar.getInstance().getTimeInMillis();
        // changes within the first 2 seconds after creation are ignored
        if (showTime + 2000 < time) {
            this.hasBeenModified = b;
            for (PreferencePanelListener l : this.listeners.getListeners(PreferencePanelListener.class)) {
                l.valueModifyChanged(b);
            }
        }
    }

    @Override
    public boolean isModified() {
        return hasBeenModified;
    }

    private void addListener(LightUIElement c) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every action event delivered here marks the panel as modified.
        fireModifyChange(true);
    }

    public ContainerListener containerListener = new ContainerAdapter() {
        @Override
        public void componentAdded(ContainerEvent e) {
        }
    };

    @Override
    public ValidState getValidState() {
        return ValidState.getTrueInstance();
    }

    @Override
    public void addValidListener(ValidListener l) {

    }

    @Override
    public void removeValidListener(ValidListener l) {

    }

    @Override
    public boolean userValidationRequired() {
        return true;
    }

}
