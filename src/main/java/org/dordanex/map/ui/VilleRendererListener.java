package org.dordanex.map.ui;

/**
 * The interface to listen to any Changement done to a {@link VilleRendererPanel}
 * 
 */
public interface VilleRendererListener
{
    /**
     * The panel passed is the one whose selection changed.
     */
    void selectionChanged(VilleRendererPanel panel);
}
