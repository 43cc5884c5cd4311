/*
 * Flow node that shows an information dialog built from two string pins; the modal dialog blocks
 * the running thread until the user closes it.
 */
package com.belmeren.function.desktop;

import com.belmeren.DataPin;
import com.belmeren.FlowNode;
import com.belmeren.Pin;
import com.belmeren.variable.StringPin;

import javax.swing.JOptionPane;

public class ShowMessage extends FlowNode {

	public ShowMessage() {
		super("Show Message");

		inputs.add(new StringPin(this, "Title", Pin.PinMode.INPUT));
		inputs.add(new StringPin(this, "Message", Pin.PinMode.INPUT));
	}

	@Override
	public boolean run() {
		Object oTitle = getInputValue(1);
		// Unset inputs fall back to empty strings, so the dialog never receives null text.
		if (oTitle == null) {
			oTitle = "";
		}

		Object oMessage = getInputValue(2);
		if (oMessage == null) {
			oMessage = "";
		}

		JOptionPane.showMessageDialog(null, (String) oMessage, (String) oTitle,
				JOptionPane.INFORMATION_MESSAGE);

		return true;
	}

	@Override
	public boolean canBeExecuted() {
		// Only the message pin must be connected; the title pin may stay unwired and then shows as
		// an empty title.
		DataPin dpMessage = (DataPin) inputs.get(2);
		return dpMessage.isConnected();
	}
}
