/*
 * Lets JSch authenticate without a person: promptPassword agrees so getPassword supplies the fixed
 * password, and every keyboard-interactive prompt is answered with it. No passphrase is offered,
 * and promptYesNo returning false declines host key confirmations.
 */
package org.dordanex.net;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

/**
 * Answers JSch with a fixed password, for the password and the keyboard-interactive methods,
 * without asking anyone. Host key questions are refused.
 */
public class JSCHFixedPasswordUserInfo implements UserInfo, UIKeyboardInteractive {

	private final String password;

	public JSCHFixedPasswordUserInfo(String password) {
		this.password = password;
	}

	@Override
	public String getPassword() {
		return this.password;
	}

	@Override
	public boolean promptPassword(String message) {
		return true;
	}

	@Override
	public String getPassphrase() {
		return null;
	}

	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}

	@Override
	public boolean promptYesNo(String message) {
		return false;
	}

	@Override
	public void showMessage(String message) {
	}

	@Override
	public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
		// One answer per prompt, all the same password; zero prompts give an empty array.
		final String[] res = new String[prompt.length];
		for (int i = 0; i < prompt.length; i++)
			res[i] = this.password;
		return res;
	}
}
