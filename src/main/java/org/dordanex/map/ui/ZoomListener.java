package org.dordanex.map.ui;

/**
 * Listen to a zoom
 * 
 * 
 */
public interface ZoomListener
{
    /**
     * The new zoom level is passed as an int.
     */
    void zoomChanged(int zoom);
}
