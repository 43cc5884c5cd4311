/*
 * Provides one lazily created, shared props object read from the printer settings file under the
 * working directory.
 */
package org.dordanex.ui.preferences;

public class PrinterProps extends AbstractProps{

	protected static PrinterProps instance;

	protected String getPropsFileName(){
		return "./Configuration/Printer.properties";
	}
	
	
	public static synchronized PrinterProps getInstance() {
		if(instance== null)
			instance = new PrinterProps();
		return instance;
	}
}
