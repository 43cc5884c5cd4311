package org.dordanex.map.model;

import java.util.List;

/**
 * The interface to implement by a Database conenctor
 * 
 */
public interface DatabaseAccessor
{
    /**
     * Store a Ville in Database
     * 
     */
    void store(Ville v);

    /**
     * Delete a Ville from Database
     * 
     */
    void delete(Ville v);

    /**
     * @return All the Ville from Database in memory
     */
    List<Ville> read();
}
