/*
 * Adapts a factory written for the narrower element type CS so it can be registered where a
 * factory for S is expected. It casts each element to the stored class, then delegates.
 */
package org.dordanex.sql.component.factory;

import java.util.Objects;

import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.ui.UIType;

public final class CastUITypeComponentFactory<S extends SQLElement, CS extends S> implements UITypeComponentFactory<S> {

    private final Class<CS> ctorElemClass;
    private final UITypeComponentFactory<CS> ctor;

    public CastUITypeComponentFactory(Class<CS> ctorElemClass, UITypeComponentFactory<CS> ctor) {
        this.ctorElemClass = Objects.requireNonNull(ctorElemClass);
        this.ctor = Objects.requireNonNull(ctor);
    }

    @Override
    public final SQLComponent create(S el, UIType<?> uiType) {
        // Class.cast throws ClassCastException when el is not a CS, and lets null through, so a
        // wrong element fails here rather than inside ctor.
        return ctor.create(ctorElemClass.cast(el), uiType);
    }

}
