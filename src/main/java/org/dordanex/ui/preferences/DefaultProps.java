/*
 * Provides one lazily created, shared props object read from a preferences file under the working
 * directory.
 */
package org.dordanex.ui.preferences;

public class DefaultProps extends AbstractProps{

	protected String getPropsFileName(){
		return "./Configuration/Pref.properties";
	}
	
	protected static DefaultProps instance;
	
	public static synchronized DefaultProps getInstance(){
		if(instance==null)
			instance = new DefaultProps();
		return instance;
	}
	
	
}
