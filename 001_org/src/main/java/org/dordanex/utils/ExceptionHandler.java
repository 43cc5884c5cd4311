package org.dordanex.utils;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Reports an exception to the user: the exception is logged and, when the component is a
 * {@link Component} and a screen is available, a message dialog is shown over it. Other
 * components (e.g. LightUI elements) are accepted and the exception is only logged.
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
		LOGGER.log(Level.SEVERE, msg, t);
		if (comp instanceof Component&&!GraphicsEnvironment.isHeadless()) {
			final String text=t==null||t.getMessage()==null?msg:msg+"\n"+t.getMessage();
			final Runnable show=() -> JOptionPane.showMessageDialog((Component)comp, text, title, JOptionPane.ERROR_MESSAGE);
			if (SwingUtilities.isEventDispatchThread())
				show.run();
			else
				SwingUtilities.invokeLater(show);
		}
	}
}
