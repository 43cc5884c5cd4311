package org.dordanex.sql.component.factory;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;

import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.ui.SwingUIType;
import org.dordanex.sql.ui.UIType;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ListMap;
import org.dordanex.utils.cc.CookiesItem;
import org.dordanex.utils.cc.Mergeable;
import org.dordanex.utils.concurrent.ConcurrentUtils;

/**
 * Une collection de {@link ComponentFactory}, qui peut être utilisée par un {@link SQLElementDirectory} via
 * {@link #ITEM}.
 * <p>
 * Les {@link ComponentFactory} sont rangées par code d'élément ({@link #byCode}) ou par classe d'élément ({@link #byClass}), les dernières ajoutées
 * étant essayées en premier. Il est souvent plus facile de créer des {@link UITypeComponentFactory} (comme des lambdas), et de les mettre dans une
 * {@link IDComponentFactory}, par exemple avec {@link #add(String, String, UITypeComponentFactory)}.
 */
public class
ComponentFactories
implements Mergeable
{
    /** The item. */
    public static final CookiesItem<ComponentFactories> ITEM = CookiesItem.createItem(ComponentFactories.class, ComponentFactories.class);

    /**
     * install the specified factory into the directory.
     * @param dir the directory
     * @param f instance to install
     * @return <code>f</code>
     */
    public static final ComponentFactories put(final SQLElementDirectory dir, final ComponentFactories f) {
        ITEM.put(dir.getCookies(), f);
        return f;
    }

    /**
     * Get the elements factories for the specified directory.
     *
     * @param dir the directory
     * @return its factories, usually not <code>null</code>.
     */
    public static final ComponentFactories get(final SQLElementDirectory dir) {
        return ITEM.get(dir.getCookies());
    }

    public final static SQLComponent createSwingSQLComponent(final SQLElement elem) {
        return createSQLComponent(elem, SwingUIType.INSTANCE);
    }

    public final static SQLComponent createSQLComponent(final SQLElement elem, final UIType<?> uiType) {
        return createSQLComponent(elem, uiType, "default component code");
    }

    public final static SQLComponent createSQLComponent(final SQLElement elem, final UIType<?> uiType, final String compID) {
        final ComponentFactories factories = get(elem.getDirectory());
        if (factories == null) {
            return null;
        }
        return factories.create(elem, uiType, compID);
    }

    /**
     * Multiple factories may share one code; the null key holds the fallbacks, which create()
     * tries only after code and class lookups fail.
     */
    @GuardedBy("this")
    private final ListMap<String, ComponentFactory<SQLElement>> byCode = new ListMap<String, ComponentFactory<SQLElement>>();
    /**
     * Keyed by the concrete element class, never a superclass, which is why add(Class,
     * ComponentFactory) rejects abstract classes.
     */
    @GuardedBy("this")
    private final ListMap<Class<?>, ComponentFactory<?>> byClass = new ListMap<Class<?>, ComponentFactory<?>>();

    public final ComponentFactory<SQLElement> add(final String elemCode, final UIType<?> fixedType,
            final Function<SQLElement, ? extends SQLComponent> ctor) {
        return add(elemCode, fixedType, "default component code", ctor);
    }

    public final ComponentFactory<SQLElement> add(final String elemCode, final UIType<?> fixedType, final String fixedID,
            final Function<SQLElement, ? extends SQLComponent> ctor) {
        Objects.requireNonNull(ctor);
        // The adapter returns null for any other UIType, so create() moves on to older factories
        // instead of building a component of the wrong kind.
        return add(elemCode, new IDComponentFactory<>(fixedID, (el, uiType) -> {
                    // Compared by identity, so fixedType must be the same instance that callers
                    // pass in, such as SwingUIType.INSTANCE.
                    if (fixedType != uiType) {
                        return null;
                    }
                    return ctor.apply(el);
                }));
    }

    public final ComponentFactory<SQLElement> add(final String elemCode, final UITypeComponentFactory<SQLElement> ctor) {
        return add(elemCode, "default component code", ctor);
    }

    public final ComponentFactory<SQLElement> add(final String elemCode, final String fixedID, final UITypeComponentFactory<SQLElement> ctor) {
        return add(elemCode, new IDComponentFactory<SQLElement>(fixedID, ctor));
    }

    /**
     * Ajoute une {@link IDComponentFactory} effectuant un cast sur le type d'élément.
     * @param <CS> le type d'élément accepté par <code>ctor</code>.
     * @param elemCode le code de la table des éléments.
     * @param fixedID le type de composant.
     * @param ctor la factory de composants pour les éléments <code>CS</code>.
     * @param ctorElemClass la classe des éléments acceptés par <code>ctor</code>.
     * @return la factory ajoutée.
     */
    public final <CS extends SQLElement> ComponentFactory<SQLElement> add(final String elemCode, final String fixedID,
            final UITypeComponentFactory<CS> ctor, final Class<CS> ctorElemClass) {
        // The cast wrapper lets a factory for a subclass be keyed by code; an element of that code
        // but another class throws ClassCastException.
        return add(elemCode, new IDComponentFactory<SQLElement>(fixedID, new CastUITypeComponentFactory<>(ctorElemClass, ctor)));
    }

    public final synchronized <T extends ComponentFactory<SQLElement>> T add(final String elemCode, final T ctor) {
        // A null code would collide with the fallback key, hence the requireNonNull.
        byCode.add(Objects.requireNonNull(elemCode), Objects.requireNonNull(ctor));
        return ctor;
    }

    public final synchronized <T extends ComponentFactory<SQLElement>> T addFallback(final T ctor) {
        // to be tried last
        byCode.add(null, Objects.requireNonNull(ctor));
        return ctor;
    }

    public final <CS extends SQLElement, S extends CS> ComponentFactory<S> add(final Class<S> elemClass, final UITypeComponentFactory<CS> ctor) {
        return add(elemClass, "default component code", ctor);
    }

    public final <CS extends SQLElement, S extends CS> ComponentFactory<S> add(final Class<S> elemClass, final String fixedID,
            final UITypeComponentFactory<CS> ctor) {
        return add(elemClass, new IDComponentFactory<>(fixedID, ctor));
    }

    public final synchronized <S extends SQLElement> ComponentFactory<S> add(final Class<S> elemClass, final ComponentFactory<S> ctor) {
        // lookup is by exact class, so an abstract class would never match
        if (Modifier.isAbstract(elemClass.getModifiers())) {
            throw new IllegalArgumentException(elemClass + "  will be ignored");
        }
        byClass.add(Objects.requireNonNull(elemClass), Objects.requireNonNull(ctor));
        return ctor;
    }

    public final synchronized boolean remove(final String elemCode, final ComponentFactory<SQLElement> ctor) {
        // The true flag drops the key once its list is empty, which lets createFromList assert
        // that any list it receives is non-empty.
        return byCode.removeOne(Objects.requireNonNull(elemCode), Objects.requireNonNull(ctor), true);
    }

    public final synchronized boolean removeFallback(final ComponentFactory<SQLElement> ctor) {
        return byCode.removeOne(null, Objects.requireNonNull(ctor), true);
    }

    public final synchronized boolean remove(final Class<? extends SQLElement> elemClass, final ComponentFactory<?> ctor) {
        return byClass.removeOne(Objects.requireNonNull(elemClass), Objects.requireNonNull(ctor), true);
    }

    public final SQLComponent create(final SQLElement elem, final UIType<?> uiType) {
        return create(elem, uiType, "default component code");
    }

    /**
     * Lookup order is by code, then by exact class, then fallbacks; within each list the most
     * recently added factory wins.
     */
    public final synchronized SQLComponent create(final SQLElement elem, final UIType<?> uiType, final String id) {
        SQLComponent fromCode = createFromList(byCode.get(elem.getCode()), elem, uiType, id);
        if (fromCode != null) {
            return fromCode;
        }
        // if we can't find by code, then we look at the exact class
        SQLComponent fromClass = createFromList(byClass.get(elem.getClass()), elem, uiType, id);
        if (fromClass != null) {
            return fromClass;
        }
        final SQLComponent fallback = createFromList(byCode.get(null), elem, uiType, id);
        if (fallback != null) {
            return fallback;
        }

        // Identity comparison against the literal works because callers using the default pass
        // that same interned constant; an equal string built at run time would still show its
        // code.
        final String codeMsg = (id == "default component code") ? "" : " (code: " + id + ")";
        throw new IllegalStateException("No SQLComponent found for " + elem + " and " + uiType + codeMsg);
    }

    /**
     * With throwExn false, a component whose UI is of the wrong base class gives null rather than
     * an exception.
     */
    public static SQLComponent checkUIType(final UIType<?> expected, final boolean throwExn, final SQLComponent res) {
        if (!expected.getBaseClass().isInstance(res.getUIComp())) {
            if (throwExn) {
                throw new IllegalStateException("UI component not of " + expected.getBaseClass() + " : " + res);
            } else {
                return null;
            }
        }
        return res;
    }

    /**
     * Elements of each list are cast unchecked to ComponentFactory<S>; this holds because each
     * list is filled only by the add method matching that key.
     */
    private final <S extends SQLElement> SQLComponent createFromList(final List<? extends ComponentFactory<?>> list, final S elem, final UIType<?> uiType,
            final String id) {
        if (list == null) {
            return null;
        }
        final int size = list.size();
        assert size > 0 : "removeEmptyColl parameter of removeOne() didn't work";

        // last added factories are tried first
        final ListIterator<? extends ComponentFactory<?>> iter = list.listIterator(size);
        while (iter.hasPrevious()) {
            @SuppressWarnings("unchecked")
            final ComponentFactory<S> casted = (ComponentFactory<S>) iter.previous();
            final SQLComponent res = casted.create(elem, id, uiType);
            if (res != null) {
                // A factory returning a component of the wrong UI class throws here instead of
                // being skipped.
                checkUIType(uiType, true, res);
                // The component is stamped with the requested id, so every result carries the code
                // it was asked for.
                if (!id.equals(res.getCode())) {
                    assert !res.hasCode() : "Factory shouldn't return an instance already set to " + res.getCode() + " for " + id + " : " + casted;
                    res.setCode(id);
                }
                return res;
            }
        }
        return null;
    }

    @Override
    public Object mergeInto(final Object obj) {
        if (!(obj instanceof ComponentFactories)) {
            return null;
        }
        final ComponentFactories o = (ComponentFactories) obj;
        // Both monitors are taken because the ListMaps are guarded by their owners; entries
        // already present in o are not added again.
        ConcurrentUtils.runLocked(this, o, () -> {
                CollectionUtils.addIfNotPresent(o.byClass, byClass);
                CollectionUtils.addIfNotPresent(o.byCode, byCode);
            });
        return obj;
    }
}
