package com.belmeren.server;

import com.belmeren.Engine;
import com.belmeren.server.handler.AddGraphHandler;
import com.belmeren.server.handler.GetGraphStateHandler;
import com.belmeren.server.handler.GetGraphStatesHandler;
import com.belmeren.server.handler.GetGraphTemplateHandler;
import com.belmeren.server.handler.PutGraphTemplateHandler;
import com.belmeren.server.handler.RemoveGraphHandler;
import com.belmeren.server.handler.ResumeAllGraphsHandler;
import com.belmeren.server.handler.ResumeGraphHandler;
import com.belmeren.server.handler.StartGraphHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.Authenticator;
import org.dordanex.jsonrpc.JSONRPCHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Serves the graph JSON-RPC API (the nine server handlers) at /jsonrpc.<br />
 * Settings: host, port, token (the bearer token callers must send) and storage (the folder of the
 * graphs), read from a properties file and/or key=value arguments.
 */
public class EventGraphServer {

	public static final String DEFAULT_SETTINGS = "belmeren-server.properties";

	private final Server server;
	private final ServerConnector connector;
	/**
	 * @param engine knows the node types of the graphs served
	 */
	public EventGraphServer(Properties settings, Engine engine) {
		// A relative storage path resolves against the working directory; the folder exists before
		// the manager and the handlers receive it.
		final File storageDir = new File(settings.getProperty("storage", "graphs"));
		storageDir.mkdirs();
		// A missing or empty token stops construction before any connector exists.
		final String token = settings.getProperty("token");
		if (token == null || token.isEmpty())
			throw new IllegalArgumentException("no token in the settings");

		final EventGraphManager manager = new EventGraphManager(storageDir, engine);

		// Only the bearer token is accepted: there is no user base behind this server.
		final JSONRPCHandler handler = new JSONRPCHandler("/jsonrpc", new Authenticator() {
			@Override
			public APIUser getAuthenticatedUserFromToken(String t) {
				// String.equals returns false for a null argument, so a request without a token
				// gets no user.
				return token.equals(t) ? new APIUser(0, "", "") : null;
			}

			@Override
			public APIUser getAuthenticatedUserFromClearPassword(String login, String password) {
				return null;
			}

			@Override
			public APIUser getAuthenticatedUser(String login, String passwordHash) {
				return null;
			}
		});
		handler.addMethod(new AddGraphHandler(manager));
		handler.addMethod(new RemoveGraphHandler(manager));
		handler.addMethod(new StartGraphHandler(manager));
		handler.addMethod(new ResumeGraphHandler(manager));
		handler.addMethod(new ResumeAllGraphsHandler(manager));
		handler.addMethod(new GetGraphStateHandler(manager));
		handler.addMethod(new GetGraphStatesHandler(manager));
		handler.addMethod(new GetGraphTemplateHandler(storageDir));
		handler.addMethod(new PutGraphTemplateHandler(storageDir));

		this.server = new Server();
		this.connector = new ServerConnector(server);
		// By default only the loopback interface is bound; set host to accept other machines.
		connector.setHost(settings.getProperty("host", "127.0.0.1"));
		// A non-numeric port throws NumberFormatException here; port 0 lets the system pick a free
		// one, read back by getPort.
		connector.setPort(Integer.parseInt(settings.getProperty("port", "8080")));
		server.addConnector(connector);
		server.setHandler(handler);
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * @return the port listened to, once started (the chosen one when the settings say 0)
	 */
	public int getPort() {
		return connector.getLocalPort();
	}

	/**
	 * Reads the properties file named by an argument without '=' (default
	 * {@value #DEFAULT_SETTINGS} when it exists), then the key=value arguments over it.
	 */
	public static Properties readSettings(String[] args) throws IOException {
		Properties settings = new Properties();
		// If several arguments lack '=', the last one names the file.
		String file = DEFAULT_SETTINGS;
		for (String arg : args) {
			if (!arg.contains("="))
				file = arg;
		}
		File f = new File(file);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				settings.load(in);
			}
		} else if (!file.equals(DEFAULT_SETTINGS)) {
			throw new IOException("settings file not found : " + f.getAbsolutePath());
		}
		// Applied after the file, so arguments override it. Only the first '=' splits: "token=a=b"
		// sets token to "a=b"; an argument starting with '=' is ignored.
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (i > 0)
				settings.setProperty(arg.substring(0, i), arg.substring(i + 1));
		}
		return settings;
	}

	public static void main(String[] args) throws Exception {
		EventGraphServer s = new EventGraphServer(readSettings(args), new Engine());
		s.start();
		// Blocks the main thread until the server stops.
		s.server.join();
	}
}
