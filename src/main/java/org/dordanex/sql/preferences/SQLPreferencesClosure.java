package org.dordanex.sql.preferences;

import java.security.PrivilegedAction;
import java.util.prefs.BackingStoreException;

/**
 * Registers one JVM shutdown hook that stops every active preferences instance; run it through a
 * privileged action so the hook can be added under a security manager.
 */
class SQLPreferencesClosure implements PrivilegedAction<Void> {

	@Override
	public Void run() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// We are running because, for example, the user pressed CTRL-C.
				// We are not certain when this will happen.
				// Stop all active instances.
				for (SQLPreferences prefs : SQLPreferences.ACTIVE_INSTANCES)
					try {
						prefs.stop();
					} catch (BackingStoreException ex) {
						// A failing stop is only printed so the remaining instances still get
						// stopped.
						ex.printStackTrace();
					}
			}
		});
		return null;
	}
}
