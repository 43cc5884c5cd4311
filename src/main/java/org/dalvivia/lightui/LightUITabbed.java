package org.dalvivia.lightui;

/**
 * Tabs, one panel shown at a time.
 */
public class LightUITabbed extends LightUIContainer {

    private static final long serialVersionUID = 1L;

    public LightUITabbed() {
        super();
        this.setType(TYPE_TABBED_UI);
    }

    /**
     * Adds a tab, which becomes one page of the tabs.
     */
    public void addChild(LightUITab tab) {
        super.addChild(tab);
    }
}
