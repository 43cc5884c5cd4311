package org.dordanex.sql.component.factory;

import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.ui.UIType;

/**
 * Creates a {@link SQLComponent} from a {@link SQLElement} and an {@link UIType} (which can be seen as an extended <code>MIME-type</code> for components).
 * @param <S> the type of element
 */
public interface
ComponentFactory<S extends SQLElement>
{
    /**
     * Create a component for the specified arguments.
     * @param elem the element to create the component with
     * @param compCode the code of the component, <code>"default component code"</code> by default. The method must return <code>null</code> for codes
     *        it doesn't handle.
     * @param uiType the desired component type
     * @return a new component, or <code>null</code> if it can't create it
     */
    SQLComponent create(S elem, String compCode, UIType<?> uiType);
}
