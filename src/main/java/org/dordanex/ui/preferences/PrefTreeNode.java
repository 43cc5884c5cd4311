/*
 * Builds a searchable tree node that holds a factory for its preference panel, so the panel is
 * only made when createPanel is called. The class-based constructors turn the class's public
 * no-argument constructor into that factory. Any failure while creating the panel is reported and
 * gives null.
 */
package org.dordanex.ui.preferences;

import java.lang.reflect.Constructor;

import org.dordanex.ui.TM;
import org.dordanex.utils.ExceptionHandler;
import org.dordanex.utils.cc.I2ExnFactory;

public class PrefTreeNode
        extends
        SearchableTreeNode {

    private final I2ExnFactory<PreferencePanel, ?, ?> createPanel;

    /**
     * Any lookup failure, such as no public no-argument constructor, becomes an
     * IllegalArgumentException that keeps the cause.
     */
    static final <T> Constructor<T> getCtor(Class<T> clazz) {
        try {
            return clazz.getConstructor();
        } catch (Exception e) {
            throw new IllegalArgumentException("No default constructor in " + clazz, e);
        }
    }

    public PrefTreeNode(Class<? extends PreferencePanel> nClazz, String name, String keywords[]) {
        this(nClazz, name, keywords, false);
    }

    public PrefTreeNode(Class<? extends PreferencePanel> nClazz, String name, String keywords[],
            boolean bold) {
        // the constructor is looked up right away so a missing one fails here
        this(getCtor(nClazz)::newInstance, name, keywords, bold);
    }

    public PrefTreeNode(I2ExnFactory<PreferencePanel, ?, ?> createPanel, String name,
            String[] keywords) {
        this(createPanel, name, keywords, false);
    }

    public PrefTreeNode(I2ExnFactory<PreferencePanel, ?, ?> createPanel, String name,
            String[] keywords, boolean bold) {
        // The name is used for both of the first two parent arguments.
        super(name, name, keywords, bold);
        this.createPanel = createPanel;
    }

    public PreferencePanel createPanel() {
        try {
            return createPanel.createChecked();
        } catch (Exception e) {
            // Errors from the factory, including a failing panel constructor, go to the handler
            // with a translated message, and callers get null instead.
            ExceptionHandler.handle(TM.tr("prefCreationError"), e);
            return null;
        }
    }

}
