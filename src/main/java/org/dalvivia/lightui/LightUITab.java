package org.dalvivia.lightui;

/**
 * A tab of a {@link LightUITabbed} : a panel whose label is the tab title.
 */
public class LightUITab extends LightUIPanel {

    private static final long serialVersionUID = 1L;

    public LightUITab(String title) {
        super();
        this.setType(TYPE_TAB);
        // The label is the text shown on the tab.
        this.setLabel(title);
    }
}
