package org.dordanex.net;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.dordanex.utils.CollectionUtils;

/**
 * SFTP connection settings : an <code>sftp</code> URI, an optional SSH private key, an optional
 * password and SSH options.
 */
public class SSHConfig {

    private static final String URL = "url";
    private static final String PRIVATE_KEY_FILE = "privkeyfile";
    private static final String PASSWORD = "password";
    private static final String SSHOPTION_PREFIX = "sshoption.";

    /**
     * Create a config from the passed properties.
     * 
     * @param props properties, e.g. "url", "password", "sshoption.applicationhost", etc.
     * @return the new config.
     * @throws IOException if the private key can't be read.
     */
    public static SSHConfig create(final Properties props) throws IOException {
        // Insertion order is kept so options are applied in the order the properties were listed;
        // e.g. "sshoption.StrictHostKeyChecking" becomes the option "StrictHostKeyChecking".
        final Map<String, String> sshOptions = new LinkedHashMap<>();
        for (final String propName : props.stringPropertyNames()) {
            if (propName.startsWith(SSHOPTION_PREFIX)) {
                final String optionName = propName.substring(SSHOPTION_PREFIX.length());
                sshOptions.put(optionName, props.getProperty(propName));
            }
        }
        final String url = props.getProperty(URL);
        final String password = props.getProperty(PASSWORD);
        final String privkeyfile = props.getProperty(PRIVATE_KEY_FILE);
        // The whole key file is read into memory once, at creation; no "privkeyfile" property
        // means no key, while an unreadable file fails the whole call.
        final byte[] privateKey = privkeyfile != null ? Files.readAllBytes(Path.of(privkeyfile)) : null;
        // URI.create() throws if "url" is missing or malformed, so the "url" property is required.
        return new SSHConfig(URI.create(url), privateKey, password, sshOptions);
    }

    private final URI uri;
    private final byte[] privateKey;
    private final String pass;

    private final Map<String, String> options;

    public SSHConfig(URI uri, String password, Map<String, String> options) {
        this(uri, null, password, options);
    }

    public SSHConfig(URI uri, byte[] privateKey, String password, Map<String, String> options) {
        // The scheme must be exactly "sftp"; a URI without a scheme makes getScheme() return null,
        // so this throws NullPointerException rather than IllegalArgumentException.
        if (!uri.getScheme().equals("sftp")) {
            throw new IllegalArgumentException("Not sftp : " + uri);
        }
        this.uri = uri;
        // defensive copy of the private key
        this.privateKey = privateKey == null ? null : Arrays.copyOf(privateKey, privateKey.length);
        this.pass = password;
        // The stored map is immutable, so getOptions() can be handed out as is; a null map is
        // treated as no options.
        this.options = options == null ? Collections.emptyMap() : CollectionUtils.toImmutableMap(options);
    }

    public final String getUserName() {
        return this.uri.getUserInfo();
    }

    /**
     * This returns the internal array itself, unlike the constructor which copies its argument.
     */
    public final byte[] getPrivateKey() {
        return this.privateKey;
    }

    public final String getPassword() {
        return this.pass;
    }

    public final String getHost() {
        return this.uri.getHost();
    }

    public final int getPort() {
        final int port = this.uri.getPort();
        // A URI without an explicit port yields -1, so the standard SSH port 22 is used.
        return port < 0 ? 22 : port;
    }

    public final String getRemoteDir() {
        final String path = this.uri.getPath();
        // Paths must be absolute directories, e.g. "/data/in/" gives "data/in/", relative to the
        // login directory; an empty path fails here with StringIndexOutOfBoundsException.
        if (path.charAt(0) != '/')
            throw new IllegalStateException("Doesn't start with / : " + path);
        if (!path.endsWith("/"))
            throw new IllegalStateException("Not a directory : " + path);
        return Objects.requireNonNull(path.substring(1));
    }

    public final Map<String, String> getOptions() {
        return this.options;
    }

    /**
     * Create a session with the defaults and options, this method sets a
     * {@link JSCHFixedPasswordUserInfo} if there's a password. Note : the returned session is
     * {@link Session#setTimeout(int) set to }6s.
     * 
     * @param defaults default properties, can be <code>null</code>.
     * @return a new session, not connected.
     * @throws JSchException if the identity can't be added or the session can't be created.
     */
    public final Session createSession(Properties defaults) throws JSchException {
        final JSch jsch = new JSch();
        // Host keys are checked against the user's known_hosts unless an option overrides
        // StrictHostKeyChecking.
        jsch.setKnownHosts("~/.ssh/known_hosts");
        if (getPrivateKey() != null)
            jsch.addIdentity(getUserName(), getPrivateKey(), null, null);

        final Session session = jsch.getSession(getUserName(), getHost(), getPort());
        // also used if there's a private key for 'keyboard-interactive'
        if (getPassword() != null)
            session.setUserInfo(new JSCHFixedPasswordUserInfo(getPassword()));
        // Defaults are only a fallback layer, so any option with the same key wins over them.
        final Properties mergedConf = new Properties(defaults);
        mergedConf.putAll(getOptions());
        session.setConfig(mergedConf);
        // The timeout is in milliseconds, so 6000 is six seconds.
        session.setTimeout(6000);
        return session;
    }

    /**
     * Open a SFTP channel and {@link ChannelSftp#cd(String) cd} into
     * {@link #getRemoteDir() the remote directory}.
     * 
     * @param session the session, must be connected.
     * @param sftpConsumer the code to run with the opened channel.
     * @throws SftpException if a SFTP exception occurs.
     * @throws IOException if an I/O error occurs.
     */
    public final void sftp(final Session session, SFTPClosure sftpConsumer) throws SftpException, IOException {
        final ChannelSftp channel;
        try {
            channel = (ChannelSftp) session.openChannel("sftp");
            // A connect failure is wrapped so callers of this method only deal with SFTP and I/O
            // exceptions.
            channel.connect();
        } catch (JSchException e) {
            throw new IOException("Couldn't open SFTP channel", e);
        }
        try {
            // cd happens inside the try so the channel is still disconnected if the directory
            // doesn't exist.
            channel.cd(getRemoteDir());
            sftpConsumer.use(channel);
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Connect a session and {@link #sftp(Session, SFTPClosure) open a SFTP channel} then
     * {@link Session#disconnect() disconnect}.
     * 
     * @param defaults default properties, can be <code>null</code>.
     * @param sftpConsumer the code to run with the opened channel.
     * @throws SftpException if a SFTP exception occurs.
     * @throws IOException if an I/O error occurs.
     * @throws JSchException if an SSH error occurs.
     * @see #createSession(Properties)
     */
    public final void sftp(final Properties defaults, SFTPClosure sftpConsumer) throws SftpException, IOException, JSchException {
        final Session session = createSession(defaults);
        try {
            // Connect is inside the try so a failed connect still releases the session.
            session.connect();
            sftp(session, sftpConsumer);
        } finally {
            session.disconnect();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + this.uri;
    }

    public interface SFTPClosure {
        void use(ChannelSftp channel) throws SftpException, IOException;
    }

}
