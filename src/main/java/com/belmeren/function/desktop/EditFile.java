/*
 * Flow node that opens the file on its input pin in the platform's registered editor through
 * java.awt.Desktop.
 */
package com.belmeren.function.desktop;

import com.belmeren.FlowNode;
import com.belmeren.Pin;
import com.belmeren.variable.FilePin;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class EditFile extends FlowNode {

	public EditFile() {
		super("Edit File");

		inputs.add(new FilePin(this, "File", Pin.PinMode.INPUT));
	}

	@Override
	public boolean run() {
		Object oFile = getInputValue(1);
		// A null value skips the launch but still counts as success; only a failed launch returns
		// false.
		if (oFile != null) {
			try {
				Desktop.getDesktop().edit((File) oFile);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean canBeExecuted() {
		return inputs.get(1).isConnected();
	}
}
