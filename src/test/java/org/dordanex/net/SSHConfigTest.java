/*
 * Checks that SSHConfig.create reads an sftp URL, a password and options prefixed with
 * "sshoption." from Properties. It also checks that createSession builds an unconnected JSch
 * Session from those settings, laid over a set of default options.
 */
package org.dordanex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Properties;

import org.junit.Test;

import com.jcraft.jsch.Session;

public class SSHConfigTest {
  @Test
  public void sessionIsBuiltFromSettings() throws Exception {
    final Properties props = new Properties();
    props.setProperty("url", "sftp://alice@127.0.0.1:2222/data/in/");
    props.setProperty("password", "secret");
    // The "sshoption." prefix is removed to give the JSch option name, so this setting becomes
    // StrictHostKeyChecking.
    props.setProperty("sshoption.StrictHostKeyChecking", "no");
    final SSHConfig conf = SSHConfig.create(props);
    // The remote directory is the URL path without its leading slash.
    assertEquals("data/in/", conf.getRemoteDir());

    final Properties defaults = new Properties();
    defaults.setProperty("StrictHostKeyChecking", "yes");
    defaults.setProperty("compression.s2c", "zlib,none");
    // createSession only configures the session; it does not connect it.
    final Session session = conf.createSession(defaults);
    assertFalse(session.isConnected());
    assertEquals("alice@127.0.0.1:2222", session.getUserName() + "@" + session.getHost() + ":" + session.getPort());
    assertEquals("secret", session.getUserInfo().getPassword());
    // The session gets a 6000 ms timeout even though no property sets one.
    assertEquals(6000, session.getTimeout());
    // an option overrides a default, other defaults stay
    assertEquals("no", session.getConfig("StrictHostKeyChecking"));
    assertEquals("zlib,none", session.getConfig("compression.s2c"));
  }
}
