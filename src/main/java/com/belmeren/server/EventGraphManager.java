/*
 * Keeps a directory of graphs, each stored as uuid.json plus an optional uuid.blocked marker, and
 * runs them one at a time on a single background thread. add writes the file, start and resume
 * mark the uuid as starting under the manager lock and queue a task that loads the graph, runs it,
 * then either deletes its files or saves its new state. Listeners hear of each step while the task
 * holds the listener list's lock. registeredUids lives only in memory, while getState and
 * getStates read the directory directly.
 */
package com.belmeren.server;

import com.belmeren.Engine;
import com.belmeren.EventGraph;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;

/**
 * Manages the execution of graphs on BelmeRen.<br />
 * Each graph is given a unique ID (UUID). <br />
 * Registered {@link GraphManagerListener}s are notified when a graph is started, resumed, ended or blocked. <br />
 * <br />
 * When a graph is added, a JSON file is created in <code>storageDir</code>
 * and the uuid is stored into {@link #registeredUids}
 * <br />
 * Whenever <code>delete</code> is called, the graph is removed from {@link #registeredUids} and the JSON file(s) are removed from the disk.
 * <br />
 * When a blocked graph is saved, a <code>.blocked</code> file is written next to its JSON file; otherwise that file is removed.
 * <br />
 * <code>resume</code> reads the graph from its file and resumes its execution.
 */
public class EventGraphManager {

	/**
	 * Uuids registered through add and not yet deleted; start, resume and remove reject any uuid
	 * missing here.
	 */
	private final Set<String> registeredUids = new HashSet<>();
	/**
	 * Uuids queued or executing; add and remove refuse them, and the executor task clears the mark
	 * in its finally block.
	 */
	private final Set<String> startingUids = new HashSet<>();

	private final File storageDir;
	private final Logger logger = Logger.getLogger("belmeren.manager");

	private Engine engine;
	
	private final List<GraphManagerListener> listeners = new ArrayList<>();

	/**
	 * One worker thread, so queued starts and resumes run strictly one after another in submission
	 * order and two graphs never execute at the same time.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	public EventGraphManager(File storageDir, Engine e) {
		this.storageDir = storageDir;
		this.engine = e;
	}

	public Engine getEngine() {
		return engine;
	}
	
	public void addListener(GraphManagerListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(GraphManagerListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Adding a registered uuid that is not running just rewrites its JSON file, since the set
	 * ignores duplicates.
	 */
	public synchronized void add(EventGraph graph) throws IOException {
		String uuid = graph.getUUID();
		if (startingUids.contains(uuid))
			throw new IllegalArgumentException("graph cannot be added if already running (" + uuid + ")");

		logger.log(Level.INFO, "Graph added : {0}", uuid);
		registeredUids.add(uuid);
		save(graph);
	}

	/**
	 * Both checks run under the manager lock, so a graph marked by start or resume cannot be
	 * deleted until its task clears the mark.
	 */
	public synchronized void remove(final String uuid) throws IOException {
		if (!registeredUids.contains(uuid))
			throw new IllegalArgumentException("uuid not found : " + uuid);
		if (startingUids.contains(uuid))
			throw new IllegalArgumentException("graph cannot be removed while running (" + uuid + ")");

		logger.log(Level.INFO, "Graph removed : {0}", uuid);
		delete(uuid);
	}

	/**
	 * The starting mark is set before the task is queued, so add and remove calls made while the
	 * graph waits in the queue are already refused.
	 */
	public synchronized void start(final String uuid) {
		if (!registeredUids.contains(uuid))
			throw new IllegalArgumentException("uuid not found : " + uuid);
		setStarting(uuid);

		logger.log(Level.INFO, "Graph starting : {0}", uuid);

		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// load, save and delete each take the manager lock, but graph.start() runs
					// without it, so other manager calls proceed during execution.
					EventGraph graph = load(uuid);
					// Listeners are iterated while locking the list itself, which add and remove
					// listener also hold.
					synchronized (listeners) {
						for (GraphManagerListener l : listeners) {
							l.executionStarted(graph);
						}
					}

					logger.log(Level.INFO, "Graph start : {0}", uuid);

					graph.start();
					// An ended graph is deleted and unregistered before listeners are told;
					// otherwise its state is saved along with a blocked marker if the graph
					// reports blocked.
					if (graph.isEnded()) {
						logger.log(Level.INFO, "Graph start : {0} ended", uuid);
						delete(uuid);
						synchronized (listeners) {
							for (GraphManagerListener l : listeners) {
								l.executionEndedSuccessfully(graph);
							}
						}
					} else {
						logger.log(Level.INFO, "Graph start : {0} not ended", uuid);
						save(graph);
						synchronized (listeners) {
							for (GraphManagerListener l : listeners) {
								l.executionBlocked(graph);
							}
						}
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE, e, () -> "error loading " + uuid);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e, () -> "error starting " + uuid);
				} finally {
					// Runs on success and on every caught failure, so a graph that failed to load
					// can be added or removed again.
					setStopped(uuid);
				}
			}
		});
	}

	/**
	 * Does the resume work on the calling thread; resume and resumeAllBlocked run it on the
	 * executor. It neither checks registration nor sets the starting mark, but its finally always
	 * clears it.
	 */
	public void doResume(String uuid) {
		try {
			EventGraph graph = load(uuid);
			synchronized (listeners) {
				for (GraphManagerListener l : listeners) {
					l.executionResumed(graph);
				}
			}

			graph.resume();
			if (graph.isEnded()) {
				logger.log(Level.INFO, "Graph resume ended : {0}", uuid);
				delete(uuid);
				synchronized (listeners) {
					for (GraphManagerListener l : listeners) {
						l.executionEndedSuccessfully(graph);
					}
				}
			} else {
				logger.log(Level.INFO, "Graph resume not ended : {0}", uuid);
				save(graph);
				synchronized (listeners) {
					for (GraphManagerListener l : listeners) {
						l.executionBlocked(graph);
					}
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e, () -> "error loading " + uuid);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e, () -> "error resuming " + uuid);
		} finally {
			setStopped(uuid);
		}
	}

	public synchronized void resume(final String uuid) {
		if (!registeredUids.contains(uuid))
			throw new IllegalArgumentException("uuid not found : " + uuid);

		logger.log(Level.INFO, "Graph resume : {0}", uuid);
		setStarting(uuid);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				doResume(uuid);
			}
		});
	}

	/**
	 * Resumes every registered uuid whether or not a .blocked file exists, and returns at once,
	 * before any resume has run. Example: registered {a, b} marks both as starting, queues one
	 * task that resumes them in the set's iteration order, and returns [a, b].
	 */
	public synchronized List<String> resumeAllBlocked() {
		// mark every graph as starting before scheduling a single task that resumes them all
		List<String> toResume  = new ArrayList<>(registeredUids.size());
		for(String uuid : registeredUids) {

			logger.log(Level.INFO, "Graph resume : {0}", uuid);
			setStarting(uuid);
			toResume.add(uuid);
		}

		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// The task walks the copied list, so changes to registeredUids during the batch do
				// not affect it; doResume already catches its own errors, so one failure does not
				// stop the rest.
				for(String uuid : toResume) {
					try {
						
						doResume(uuid);
					} catch(Exception e) {
						logger.log(Level.SEVERE, e, () -> "error resuming " + uuid);
					}
				}
			}
		});
		
		return toResume;
	}

	/**
	 * Reads only the disk: the date is the JSON file's modification time, which moves on every
	 * save.
	 */
	public EventGraphState getState(String uuid) {
		File f = new File(storageDir, uuid + ".json");
		if (!f.exists()) {
			throw new IllegalArgumentException("graph " + uuid + " is not registered");
		}

		boolean blocked = new File(storageDir, uuid + ".blocked").exists();

		Date date = new Date(f.lastModified());
		return new EventGraphState(uuid, date, blocked);
	}

	public List<EventGraphState> getStates() {
		// get all the json and blocked files
		File[] files = storageDir.listFiles();
		// listFiles returns null when storageDir is not a readable directory, giving an empty
		// result.
		if (files == null)
			return new ArrayList<>();

		List<File> all = new ArrayList<>();
		Set<String> blockedUuids = new HashSet<>();
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(".json")) {
				all.add(file);
			} else if (name.endsWith(".blocked")) {
				// Strips the 8 characters of ".blocked": "abc.blocked" yields "abc". A marker
				// without a matching JSON file produces no state.
				String uuid = name.substring(0, name.length() - 8);
				blockedUuids.add(uuid);
			}
		}

		List<EventGraphState> result = new ArrayList<>();
		for (File f : all) {
			// get uuid
			String name = f.getName();
			// Strips the 5 characters of ".json": "abc.json" yields "abc".
			String uuid = name.substring(0, name.length() - 5);

			// get date
			Date date = new Date(f.lastModified());

			// is it blocked ?
			boolean isBlocked = blockedUuids.contains(uuid);

			EventGraphState state = new EventGraphState(uuid, date, isBlocked);
			result.add(state);
		}

		return result;
	}

	private synchronized void delete(final String uuid) throws IOException {
		logger.log(Level.INFO, "Graph delete : {0}", uuid);

		// remove the JSON file
		File f = new File(storageDir, uuid + ".json");
		try {
			// Files.delete throws when the file is missing, so deleting an unsaved uuid fails
			// here.
			Files.delete(f.toPath());
		} catch (IOException e) {
			throw new IOException("uuid cannot be removed (" + f.getAbsolutePath() + ") " + uuid, e);
		}

		// remove the .blocked file, if it exists
		File f2 = new File(storageDir, uuid + ".blocked");
		try {
			if (f2.exists()) {
				Files.delete(f2.toPath());
			}
		} catch (IOException e) {
			throw new IOException("uuid cannot be removed (" + f2.getAbsolutePath() + ") : " + uuid, e);
		}

		// Reached only after both files are gone, so a failed deletion leaves the uuid registered.
		registeredUids.remove(uuid);
	}

	protected synchronized void save(EventGraph graph) throws IOException {
		String uuid = graph.getUUID();
		File f = new File(storageDir, uuid + ".json");

		logger.log(Level.INFO, "Graph save : {0} in {1}", new String[] { uuid, f.getAbsolutePath() });

		// The graph's state is written first, so a blocked marker never exists without a current
		// JSON file beside it.
		JSONObject json = graph.exportGraphAndState(engine);
		String str = json.toString();
		Files.write(f.toPath(), str.getBytes(StandardCharsets.UTF_8));

		// check if we have to create/remove a *.blocked file
		File fBlocked = new File(storageDir, uuid + ".blocked");
		if (graph.isBlocked()) {
			try (FileOutputStream fOut = new FileOutputStream(fBlocked)) {
				// The marker's contents are never read here; getState and getStates only test
				// whether it exists.
				fOut.write(uuid.getBytes());
			}
		} else {
			if (fBlocked.exists()) {
				Files.delete(fBlocked.toPath());
			}
		}
	}

	protected synchronized EventGraph load(String uuid) throws IOException {
		File f = new File(storageDir, uuid + ".json");
		logger.log(Level.INFO, "Graph load : {0} in {1}", new String[] { uuid, f.getAbsolutePath() });

		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
			// A top-level JSON value that is not an object raises ClassCastException, which the
			// start and resume tasks catch as a generic Exception.
			JSONObject obj = (JSONObject) JSON.parse(in);
			logger.log(Level.INFO, obj.toString());

			EventGraph graph = new EventGraph();
			graph.initFromJSON(obj, engine);
			return graph;
		}
	}

	/**
	 * Synchronized because setStopped is called from the executor thread while the public methods
	 * read the set under the same lock.
	 */
	private synchronized void setStarting(String uuid) {
		startingUids.add(uuid);
	}

	private synchronized void setStopped(String uuid) {
		startingUids.remove(uuid);
	}
}
