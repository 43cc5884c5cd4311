/*
 * Gates a UI-type factory behind a component-code test. create asks the predicate about the
 * requested code and returns null for any code it rejects, so the caller can try its next factory.
 * Otherwise it hands the element and UI type to the wrapped factory.
 */
package org.dordanex.sql.component.factory;

import java.util.Objects;
import java.util.function.Predicate;

import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.ui.UIType;

/**
 * A component factory that checks the component code.
 * @param <S> the type of element
 */
public class
IDComponentFactory<S extends SQLElement>
implements ComponentFactory<S>
{

    private final Predicate<? super String> compIDPredicate;
    private final UITypeComponentFactory<? super S> f;

    public IDComponentFactory(final String fixedID, final UITypeComponentFactory<? super S> f) {
        // fixedID::equals matches only that exact string, and a null fixedID throws
        // NullPointerException when this method reference is evaluated.
        this(fixedID::equals, f);
    }

    public IDComponentFactory(final Predicate<? super String> compIDPredicate, final UITypeComponentFactory<? super S> f) {
        this.compIDPredicate = Objects.requireNonNull(compIDPredicate);
        this.f = Objects.requireNonNull(f);
    }

    @Override
    public final SQLComponent create(final S elem, final String compID, final UIType<?> uiType) {
        if (!compIDPredicate.test(compID))
            return null;
        return f.create(elem, uiType);
    }
}
