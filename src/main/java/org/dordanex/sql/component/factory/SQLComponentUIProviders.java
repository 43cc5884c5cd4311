package org.dordanex.sql.component.factory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;

import org.dordanex.sql.component.RVSQLComponent;
import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.ui.UIType;

public final class
SQLComponentUIProviders
{
    public static final SQLComponentUIProviders INSTANCE = new SQLComponentUIProviders();

    /**
     * Les suffixes des noms de classes : element suffix and component suffix.
     */
    private static final String ELEM_CLASSNAME_SUFFIX = "SQLElement";
    private static final String COMP_CLASSNAME_SUFFIX = "SQLComponent";

    /**
     * Get the name of an {@link SQLComponent} from the name of an {@link SQLElement}, by searching in the package equivalent.
     * @param pkgName the package of the class (of an {@link SQLElement}).
     * @param simpleName the simple name of class (of an {@link SQLElement}).
     * @return the name of an {@link SQLComponent} or <code>null</code> if the package or the suffix ({@link #ELEM_CLASSNAME_SUFFIX}) doesn't match.
     */
    public final static String getClassNameFromPackage(final String pkgName, final String simpleName) {

        // With no dot, lastDot is -1, so the whole name is compared with "element" and the
        // component package has no prefix.
        final int lastDot = pkgName.lastIndexOf('.');
        // si le module ne contient pas element à la fin ce n'est pas la peine de regarder l'autre nom
        if (!"element".equals(pkgName.substring(lastDot + 1)) || !simpleName.endsWith(ELEM_CLASSNAME_SUFFIX))
                return null;

        // Example: "a.b.element" with "FooSQLElement" gives "a.b.component." plus
        // "FooSQLComponent".
        final String compPkgName = pkgName.substring(0, lastDot + 1) + "component.";
        final String compClassName = simpleName.substring(0, simpleName.length() - ELEM_CLASSNAME_SUFFIX.length()) + COMP_CLASSNAME_SUFFIX;
        return compPkgName + compClassName;
    }

    /**
     * Get a {@link SQLComponent} class from an {@link SQLElement} class. This method derives the name of a component from an
     * element, and thus requires that the element follows this naming convention.
     * @param elemClass the type of element
     * @return the class of component, or <code>null</code> when one can't be found.
     * @see #getClassNameFromPackage(String, String)
     */
    public final static Class<? extends SQLComponent> getFromPackage(final Class<? extends SQLElement> elemClass) {
        final String className = getClassNameFromPackage(elemClass.getPackage().getName(), elemClass.getSimpleName());
        if (className != null) {
            try {
                // A class of that name that is not an SQLComponent fails asSubclass and is treated
                // like a missing class.
                return Class.forName(className).asSubclass(SQLComponent.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                // rien le bon nommage de classe n'existe pas
            }
        }
        return null;
    }

    /**
     * Trouve le type du paramètre du constructeur public à un seul paramètre assignable à {@link SQLElement}.
     * @param clazz la classe du composant.
     * @return le type d'élément auquel correspond le constructeur, ou <code>null</code> s'il n'y en a pas.
     * @throws IllegalArgumentException S'il y a plusieurs constructeurs de ce genre.
     */
    public final static Class<? extends SQLElement> getConstructorParameterType(final Class<? extends SQLComponent> clazz)
            throws IllegalArgumentException {
        Class<? extends SQLElement> elemClass = null;
        // Only public constructors are seen; constructors taking a non-SQLElement single parameter
        // are ignored.
        for (final Constructor<?> ctor : clazz.getConstructors()) {
            if (ctor.getParameterCount() == 1) {
                final Class<?> paramType = ctor.getParameterTypes()[0];
                if (SQLElement.class.isAssignableFrom(paramType)) {
                    if (elemClass != null) {
                        throw new IllegalArgumentException("Multiple constructors with SQLElement parameter: " + elemClass + " and " + paramType);
                    }
                    elemClass = paramType.asSubclass(SQLElement.class);
                }
            }
        }
        return elemClass;
    }

    @GuardedBy("this")
    private final Map<UIType<?>, SQLComponentUIProvider<?>> map = new HashMap<>();

    public final synchronized void register(SQLComponentUIProvider<?> c) {
        // Keyed by UIType equality; registering a second provider for a type throws, though the
        // map already holds the new provider by then.
        final SQLComponentUIProvider<?> prev = map.put(c.getUIType(), c);
        if (prev != null) {
            throw new IllegalStateException("Replaced : " + prev);
        }
    }

    public final synchronized <T> SQLComponentUIProvider<T> getProvider(UIType<T> uiType) {
        @SuppressWarnings("unchecked")
        SQLComponentUIProvider<T> res = (SQLComponentUIProvider<T>) map.get(uiType);
        return res;
    }

    /**
     * Creates a factory for a self-updating component (handles by itself its field).
     * @param <S> the type of element for which to create the component.
     * @param ctor the SQL component factory, cannot return <code>null</code>.
     * @return ctor auto-regulier (RVSQLComponent).
     */
    public final <S extends SQLElement> UITypeComponentFactory<S> createRVUIFactory(Function<S, ? extends RVSQLComponent> ctor) {
        return createRVUIFactory(null, ctor, null);
    }

    /**
     * Creates a factory for a self-updating component (handles by itself its field).
     * @param <S> the type of element for which to create the component.
     * @param <C> the type of component.
     * @param supportedUI the UIType for the UI component or <code>null</code>.
     * @param ctor the SQL component factory, cannot return <code>null</code>.
     * @param setup an optional callback (result may be used).
     * @return ctor auto-regulier (RVSQLComponent).
     */
    public final <S extends SQLElement, C extends RVSQLComponent> UITypeComponentFactory<S> createRVUIFactory(UIType<?> supportedUI, Function<S, C> ctor,
            Consumer<? super C> setup) {
        return new UITypeComponentFactory<S>() {
            @Override
            public SQLComponent create(S sqlElem, UIType<?> uiType) {
                // Identity comparison, as elsewhere with UIType singletons; a null supportedUI
                // accepts every type.
                if (supportedUI != null && supportedUI != uiType)
                    return null;
                // factory shouldn't return null
                final C res = ctor.apply(sqlElem);
                // getProvider returns null for an unregistered UIType, and that null is passed on
                // to the component as is.
                res.setupUIType(getProvider(uiType));
                if (setup != null) {
                    setup.accept(res);
                }
                return res;
            }
        };
    }

    /**
     * Adds the provided component class in <code>f</code>.
     *
     * @param f where the factory is added to.
     * @param clazz a component class with a constructor taking a subclass of {@link SQLElement}.
     * @return the added factory.
     * @throws IllegalArgumentException if there's an error in clazz (no such constructor, etc.).
     */
    public final ComponentFactory<?> addFactory(ComponentFactories f, Class<? extends RVSQLComponent> clazz)
            throws IllegalArgumentException {
        final Class<? extends SQLElement> elemClass = getConstructorParameterType(clazz);
        if (elemClass == null) {
            throw new IllegalArgumentException("No constructor found with a SQLElement parameter in " + clazz);
        } else if (elemClass == SQLElement.class) {
            throw new IllegalArgumentException(
                    clazz + " has an SQLElement constructor, but a subclass is required to avoid a map with only one SQLElement.class key.");
        }

        final java.lang.reflect.Constructor<? extends RVSQLComponent> ctor;
        // indeed it can't throw since the constructor was found
        try {
            ctor = clazz.getConstructor(elemClass);
        } catch (Exception e) {
            throw new IllegalStateException(elemClass + " constructor not found", e);
        }

        // Keyed by the constructor's parameter class, so that class must be concrete or add()
        // throws.
        return f.add(elemClass, createRVUIFactory(elem -> {
                try {
                    return ctor.newInstance(elem);
                } catch (Exception e) {
                    throw new IllegalStateException("Couldn't instantiate with " + ctor, e);
                }
            }));
    }

    /**
     * An RV component with no UI yet is given one for uiType; any other component is kept only if
     * its UI already matches, otherwise null.
     */
    private final SQLComponent setupUIType(SQLComponent sqlComp, UIType<?> uiType) {
        if (sqlComp instanceof RVSQLComponent && sqlComp.getUIComp() == null) {
            ((RVSQLComponent) sqlComp).setupUIType(getProvider(uiType));
            return sqlComp;
        } else if (sqlComp != null)
            return ComponentFactories.checkUIType(uiType, false, sqlComp);
        else
            return null;
    }

    public final ComponentFactory<SQLElement> createFromSQLElement() {
        return new ComponentFactory<SQLElement>() {
            @Override
            public SQLComponent create(SQLElement sqlElem, String compID, UIType<?> uiType) {
                // The false argument is passed to SQLElement.createComponent as given; a null
                // result is passed on as null.
                final SQLComponent sqlComp = sqlElem.createComponent(compID, false);
                return setupUIType(sqlComp, uiType);
            }
        };
    }

    public final ComponentFactory<SQLElement> createFromPackage() {
        return new ComponentFactory<SQLElement>() {
            @Override
            public SQLComponent create(SQLElement sqlElem, String compID, UIType<?> uiType) {
                // Naming by package only yields a default component, so other codes are declined.
                if (!compID.equals("default component code"))
                    return null;

                final Class<? extends SQLComponent> compClass = getFromPackage(sqlElem.getClass());
                if (compClass == null)
                    return null;
                final Class<? extends SQLElement> elemClass = getConstructorParameterType(compClass);
                if (elemClass == null)
                    return null;

                try {
                    // The constructor is looked up again for each call, and any reflective failure
                    // is rethrown as IllegalStateException.
                    final SQLComponent sqlComp = compClass.getConstructor(elemClass).newInstance(sqlElem);
                    return setupUIType(sqlComp, uiType);
                } catch (Exception e) {
                    throw new IllegalStateException("Couldn't create instance with " + sqlElem, e);
                }
            }
        };
    }
}
