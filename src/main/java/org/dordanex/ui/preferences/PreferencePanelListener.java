/*
 * Callback told whether a preference panel's values now count as modified.
 */
package org.dordanex.ui.preferences;

import java.util.EventListener;

public interface PreferencePanelListener extends EventListener{
    void valueModifyChanged(boolean modified);
}
