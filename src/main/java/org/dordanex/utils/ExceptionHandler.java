package org.dordanex.utils;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dalvivia.lightui.LightUIElement;

/**
 * Reports an exception to the user: the exception is logged and, when the component is a
 * {@link Component} and a screen is available, a message dialog is shown over it. A displayed
 * LightUI element has its context show the message over its component. Other objects are accepted
 * and the exception is only logged.
 */
public class ExceptionHandler {

	private static final Logger LOGGER=Logger.getLogger(ExceptionHandler.class.getName());
	private static final String DEFAULT_TITLE="Erreur";

	private ExceptionHandler() {
	}

	public static void handle(String msg, Throwable t) {
		handle(null, msg, t);
	}

	public static void handle(Object comp, String msg, Throwable t) {
		handle(comp, msg, DEFAULT_TITLE, t);
	}

	public static void handle(Object comp, String msg, String title, Throwable t) {
		final LightUIElement elem=LightUIElement.getOrNull(comp);
		// An element with a context takes over completely, so nothing is logged or shown below.
		if (elem!=null&&elem.getContext()!=null) {
			// The context calls back with the component of the element. Asked from the event
			// dispatch thread, which keeps the program running until the message is shown.
			SwingUtilities.invokeLater(() -> elem.getContext().showErrorMessage(elem, msg, title, t));
			return;
		}
		// The exception is logged even when no dialog can be shown, for example headless or when
		// comp isn't a Component.
		LOGGER.log(Level.SEVERE, msg, t);
		if (comp instanceof Component&&!GraphicsEnvironment.isHeadless()) {
			// The exception's message, when present, goes on a second line under msg.
			final String text=t==null||t.getMessage()==null?msg:msg+"\n"+t.getMessage();
			final Runnable show=() -> JOptionPane.showMessageDialog((Component)comp, text, title, JOptionPane.ERROR_MESSAGE);
			// Swing dialogs must be shown on the event dispatch thread. There the modal dialog
			// blocks the caller until it is closed.
			if (SwingUtilities.isEventDispatchThread())
				show.run();
			else
				SwingUtilities.invokeLater(show);
		}
	}
}
