package org.dordanex.sql.component.factory;

import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.ui.UIType;

/**
 * Create a component for a (supported) {@link SQLElement} and a {@link UIType} (which can be seen as an extended <code>MIME-type</code> for components).
 */
public interface
UITypeComponentFactory<S extends SQLElement>
{
    /**
     * Create a component for the specified arguments.
     * @param el the element to create the component with
     * @param uiType the desired component type
     * @return a new component, or <code>null</code> if it can't create it
     */
    SQLComponent create(S el, UIType<?> uiType);
}
