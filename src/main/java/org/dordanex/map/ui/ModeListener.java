package org.dordanex.map.ui;

/**
 * Listen a change of mode
 * 
 * 
 */
public interface ModeListener
{
    /**
     * Called with no argument, so listeners must read the new mode themselves.
     */
    void modeChanged();
}
