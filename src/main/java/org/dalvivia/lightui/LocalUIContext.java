package org.dalvivia.lightui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A context displaying the elements in this JVM : the mapped elements are kept by UUID.
 */
public abstract class LocalUIContext extends UIContext {

    private final Map<String, LightUIElement> elements = new ConcurrentHashMap<>();

    protected LocalUIContext() {
        super();
    }

    @Override
    final void registerElement(LightUIElement element) {
        // An element with a UUID already mapped replaces the earlier one.
        this.elements.put(element.getUUID(), element);
    }

    @Override
    final void unregisterElement(LightUIElement element) {
        // The two-argument remove only removes the entry if it still maps to this element. A newer
        // element with the same UUID stays mapped.
        this.elements.remove(element.getUUID(), element);
    }

    @Override
    public LightUIElement getLightUIElement(String uuid) {
        return this.elements.get(uuid);
    }
}
