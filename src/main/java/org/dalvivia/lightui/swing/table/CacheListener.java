package org.dalvivia.lightui.swing.table;

/**
 * Notified when the cached content of a component (e.g. the values of a combo) is updated.
 */
public interface CacheListener {

    /**
     * @param id the id of the component whose content was cached.
     * @param content the new content.
     */
    void cacheUpdatedForId(String id, Object content);
}
