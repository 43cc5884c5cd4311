/*
 * Contract for one preference page: build its UI, apply or reset values, and tell listeners when
 * its modified state changes.
 */
package org.dordanex.ui.preferences;

import org.dordanex.utils.checks.ValidObject;

public interface PreferencePanel extends ValidObject {
    String getTitleName();

    void uiInit();

    void apply();

    boolean userValidationRequired();

    void restoreToDefaults();

    void addModifyChangeListener(PreferencePanelListener listener);

    boolean isModified();
}
