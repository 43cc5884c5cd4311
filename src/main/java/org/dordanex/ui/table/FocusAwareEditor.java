package org.dordanex.ui.table;

/**
 * If the editor implements this, the swing application hosting the editor needs to make sure to always 
 * reload the data if a specific component is focussed since the data might have been changed externally.
 *
 */
public interface FocusAwareEditor {
	
}
