package org.dordanex.sql.component.factory;

import java.util.function.Consumer;
import java.util.function.Function;

import org.dordanex.sql.component.RVSQLComponent;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.UISQLComponent;
import org.dordanex.sql.ui.SwingUIType;
import org.dordanex.sql.ui.UIType;

/**
 * Convenience wrapper that registers component constructors into one ComponentFactories through a
 * fixed set of UI providers.
 */
public class
ComponentFactoriesFiller
{

    private final ComponentFactories factories;
    private final SQLComponentUIProviders uiProviders;

    public ComponentFactoriesFiller() {
        this(new ComponentFactories());
    }

    public ComponentFactoriesFiller(ComponentFactories factories) {
        this(factories, SQLComponentUIProviders.INSTANCE);
    }

    public ComponentFactoriesFiller(ComponentFactories factories, SQLComponentUIProviders uiProviders) {
        super();
        this.factories = factories;
        this.uiProviders = uiProviders;
    }

    public final ComponentFactories getFactories() {
        return this.factories;
    }

    public final SQLComponentUIProviders getUIProviders() {
        return this.uiProviders;
    }

    public final ComponentFactory<?> register(Class<? extends RVSQLComponent> clazz) {
        return uiProviders.addFactory(factories, clazz);
    }

    /**
     * Ajoute un constructeur pour un composant sans UIType particulière.
     * @param <CS> le type d'élément pour le composant.
     * @param <S> le type d'élément pour la factory.
     * @param elemClass la classe des éléments acceptés par la factory.
     * @param ctor un composant autorégulier.
     * @return la factory ajoutée.
     */
    public final <CS extends SQLElement, S extends CS> ComponentFactory<S> register(Class<S> elemClass, Function<CS, ? extends RVSQLComponent> ctor) {
        // With a null supportedUI the factory accepts any UIType that has a registered provider.
        return register(elemClass, null, ctor, null);
    }

    /**
     * Adds a factory for a self-updating component.
     * @param <CS> la classe des éléments acceptés par <code>ctor</code>.
     * @param <S> la classe des éléments acceptés par la factory.
     * @param <C> le type de composant.
     * @param elemClass la classe des éléments acceptés.
     * @param supportedUI l'UIType du composant ou <code>null</code> si on en accepte plusieurs.
     * @param ctor la factory.
     * @param setup optional callback once the UI of the component has been set up.
     * @return the added factory.
     */
    public final <CS extends SQLElement, S extends CS, C extends RVSQLComponent> ComponentFactory<S> register(Class<S> elemClass, UIType<?> supportedUI,
            Function<CS, C> ctor, Consumer<? super C> setup) {
        // Keyed by exact element class, so elemClass must be concrete or ComponentFactories.add
        // throws IllegalArgumentException.
        return factories.add(elemClass, uiProviders.<CS, C> createRVUIFactory(supportedUI, ctor, setup));
    }

    public final <CS extends SQLElement, S extends CS> ComponentFactory<S> registerSwing(Class<S> elemClass,
            Function<CS, ? extends UISQLComponent> ctor) {
        // UISQLComponent relies on the shared INSTANCE, so a filler with other providers would
        // build Swing components against a mismatched registry.
        if (getUIProviders() != SQLComponentUIProviders.INSTANCE) {
            throw new IllegalStateException("SQLComponentUIProviders doesn't match the one used in UISQLComponent : " + getUIProviders());
        }
        // Uses identity with the Swing singleton; for other UI types it yields null so the lookup
        // moves on to other factories.
        return factories.add(elemClass, (sqlElem, uiType) -> uiType == SwingUIType.INSTANCE ? ctor.apply(sqlElem) : null);
    }

    /**
     * Ajoute un constructeur pour un composant auto-régulier.
     * @param elemCode le code de l'élément.
     * @param ctor un composant autorégulier.
     * @return la factory ajoutée.
     */
    public final ComponentFactory<SQLElement> register(String elemCode, Function<SQLElement, ? extends RVSQLComponent> ctor) {
        return factories.add(elemCode, uiProviders.createRVUIFactory(ctor));
    }

    /**
     * Adds a typed factory for an element code.
     * @param <CS> le type d'élément pour le composant.
     * @param elemCode the element code.
     * @param ctor la factory.
     * @param ctorElemClass la classe des éléments acceptés par <code>ctor</code>.
     * @return the factory added.
     */
    public final <CS extends SQLElement> ComponentFactory<SQLElement> register(String elemCode, Function<CS, ? extends RVSQLComponent> ctor,
            Class<CS> ctorElemClass) {
        // The element is cast to ctorElemClass at creation; any element with this code that is not
        // of that class throws ClassCastException.
        return factories.add(elemCode, "default component code", uiProviders.createRVUIFactory(ctor), ctorElemClass);
    }

    /**
     * Adds a fallback that will use {@link SQLElement#createComponent(String, boolean)}.
     * @return the added factory
     */
    public final ComponentFactory<?> addSQLElementFallback() {
        // Fallbacks are tried only after code and class lookups, and the latest added fallback is
        // tried first.
        return factories.addFallback(uiProviders.createFromSQLElement());
    }

    /**
     * Ajoute une fallback qui déduit la classe du composant à partir de la classe d'élément : le package doit se terminer par <code>element</code>, qui est
     * remplacé par <code>component</code>, et le suffixe <code>SQLElement</code> du nom de classe est remplacé par <code>SQLComponent</code>. Par exemple
     * <code>a.b.element.FooSQLElement</code> donne <code>a.b.component.FooSQLComponent</code>. Si aucune classe ne correspond, la fallback renvoie
     * <code>null</code>.
     * @return the added factory
     */
    public final ComponentFactory<?> addPackageFallback() {
        return factories.addFallback(uiProviders.createFromPackage());
    }

}
