package org.dordanex.sql.refactor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.dbutils.ResultSetHandler;
import org.dordanex.sql.Configuration;
import org.dordanex.sql.PropsConfiguration;
import org.dordanex.sql.TM;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.rsh.ColumnSetHandlerGeneric;
import org.dordanex.utils.cc.IExnClosure;

/**
 * Permet de faire évoluer la structure vers la dernière version avec {@link #execute()} ou
 * simplement simuler via {@link #getChangesToApply()}.
 */
public class DBUpgrade {

	/**
	 * Pose la question à l'utilisateur.
	 *
	 * @param question -
	 * @param title le titre du dialogue {@link JOptionPane}.
	 * @param useSwing <code>true</code> pour utiliser {@link JOptionPane}, sinon la console.
	 * @return <code>null</code> si l'utilisateur a fermé le dialogue sans répondre.
	 * @throws Exception -
	 */
	protected static final Boolean ask(final String question, final String title, final boolean useSwing) throws Exception {
		if (!useSwing) {
			Boolean ans = null;
			while (ans == null) {
				// Loops until the answer is exactly "y" or "n"; a null console or end of input
				// throws instead.
				final String line = System.console().readLine(question + " (y/n)");
				if (line.equals("y"))
					ans = Boolean.TRUE;
				else if (line.equals("n"))
					ans = Boolean.FALSE;
			}
			return ans;
		}

		final RunnableFuture<Boolean> backupAlreadyDoneF = new FutureTask<Boolean>(() -> {
			final int ans = JOptionPane.showConfirmDialog(null, question, title, JOptionPane.YES_NO_OPTION);
			// Closing the dialog gives -1, which is reported as null rather than as a no.
			return ans == -1 ? null : ans == JOptionPane.YES_OPTION;
		});
		// The dialog must run on the event dispatch thread; the caller blocks until it closes.
		SwingUtilities.invokeAndWait(backupAlreadyDoneF);
		return backupAlreadyDoneF.get();
	}

	/**
	 * Demande à l'utilisateur s'il vient de faire une sauvegarde.
	 *
	 * @param conf la configuration de la base de données concernée.
	 * @param useSwing <code>true</code> si une interface graphique est disponible.
	 * @return <code>true</code> si une sauvegarde est faite.
	 * @throws Exception -
	 */
	protected static final Boolean askIfBackupDone(final PropsConfiguration conf, final boolean useSwing) throws Exception {
		final String didYouBackupMsg = "Did you backup " + conf.getURL().asString() + " just now ?";
		return ask(didYouBackupMsg, "Backup", useSwing);
	}

	/**
	 * Informe l'utilisateur des autres applications utilisant les mêmes schéma afin qu'il pense à toutes les migrer.
	 *
	 * @param appName le nom de l'application en cours.
	 * @param apps vue de {@link Engine#getAppNames(DBSystemRoot, Collection)}.
	 * @param useSwing <code>true</code> si une interface graphique est disponible.
	 * @return <code>false</code> si l'utilisateur a choisi de ne pas tout migrer.
	 * @throws Exception si erreur de dialog.
	 */
	protected static final Boolean askToMindOtherApps(final String appName, final Map<String, Set<String>> apps, final boolean useSwing) throws Exception {
		if (apps.isEmpty())
			return Boolean.TRUE;

		// The current app is removed so only other apps sharing the schemas trigger the question.
		final Set<String> otherApps = apps.values().stream().flatMap(Collection::stream).filter(Predicate.not(appName::equals)).collect(Collectors.toSet());
		if (otherApps.isEmpty())
			return Boolean.TRUE;

		final String question;
		if (otherApps.size() == 1) {
			question = "Other app using the same schemas : " + otherApps.iterator().next() + ".\nWill you also update it ?";
		} else {
			question = "Other app(s) using the same schemas : " + otherApps + ".\nWill you also update those ?";
		}
		return ask(question, "Other apps", useSwing);
	}

	private static final List<? extends DBUpgradeStep> addElementChangeSets(final Configuration conf, final IExnClosure<DBSystemRoot, SQLException> setupDir, final List<ChangeSet> changes) {
		if (changes.isEmpty())
			return changes;
		// The directory setup step is inserted at most once, just before the first element step,
		// and only when setupDir is given.
		boolean dirSetupNeeded = setupDir != null;

		final List<DBUpgradeStep> res = new ArrayList<>(changes);
		for (final ChangeSet cs : changes)
			if (cs instanceof ElementChangeSet) {
				if (dirSetupNeeded) {
					res.add(new RunnableStep("setupDirectory", setupDir));
					dirSetupNeeded = false;
				}
				final ElementChangeSet ecs = (ElementChangeSet) cs;
				// Each element changeset gets a companion step, appended after all plain changes,
				// sharing mode, roots and version; its ID ends with ID_SUFFIX.
				res.add(new ChangeSet(cs.getID() + ElementChangeSet.ID_SUFFIX, cs.getMode()) {
					{
						setRootPredicate(cs::executeIn);
					}

					@Override
					protected final String computeVersion() {
						return cs.getVersion();
					}

					@Override
					public final void execute(DBRoot root) throws SQLException {
						ecs.execute(root, conf.getDirectory());
					}
				});
			}
		return res;
	}

	private final DBSystemRoot systemRoot;
	private final Collection<String> roots;
	private final Engine engine;

	/**
	 * Create a new upgrader.<br>
	 * If there is {@link ElementChangeSet}, use {@link #DBUpgrade(Configuration, List, boolean, IExnClosure)}
	 * 
	 * @param conf the DB to upgrade.
	 * @param changes all possible changes.
	 * @param backup <code>true</code> to backup roots about to be modified.
	 */
	public DBUpgrade(final Configuration conf, final List<ChangeSet> changes, final boolean backup) {
		this(conf, changes, backup, null);
	}

	/**
	 * Create a new upgrader, eventually initializing the directory.
	 * 
	 * @param conf the DB to upgrade.
	 * @param changes all possible changes.
	 * @param backup <code>true</code> to backup roots about to be modified.
	 * @param setupDir if changes contains an {@link ElementChangeSet}, called to initialize the directory.
	 */
	public DBUpgrade(final Configuration conf, final List<ChangeSet> changes, final boolean backup, final IExnClosure<DBSystemRoot, SQLException> setupDir) {
		this.systemRoot = conf.getSystemRoot();
		this.roots = this.systemRoot.getChildrenNames();
		// With backup enabled, backups go to a folder under the working directory named after this
		// class.
		this.engine = new Engine(backup ? conf.getWD().toPath().resolve(getClass().getName() + "_backup") : null, addElementChangeSets(conf, setupDir, changes));
		this.engine.setAppName(conf.getAppName());
	}

	protected final DBSystemRoot getSystemRoot() {
		return this.systemRoot;
	}

	protected final Collection<String> getRoots() {
		return this.roots;
	}

	protected final Engine getEngine() {
		return this.engine;
	}

	/**
	 * @return vue de {@link Engine#getAppNames(DBSystemRoot, Collection)}.
	 */
	public final Map<String, Set<String>> getUsingApps() {
		return Engine.getAppNames(getSystemRoot(), getRoots());
	}

	/**
	 * @return vue de {@link Engine#getChanges(DBSystemRoot, Collection)}.
	 */
	public final Map<String, List<ChangeSet>> getChanges() {
		return this.engine.getChanges(getSystemRoot(), getRoots());
	}

	/**
	 * Quels changements faut-il appliquer ?
	 *
	 * @return vue de {@link Engine#executeSimulation(DBSystemRoot, Collection, boolean)}.
	 * @throws SQLException -
	 * @throws IOException -
	 */
	public final Map<String, LogEntries> getChangesToApply() throws SQLException, IOException {
		return this.engine.executeSimulation(getSystemRoot(), getRoots(), false);
	}

	/**
	 * Les changements appliqués dans la base de données mais inconnus.
	 *
	 * @return les changements "inconnus" pour chacune des roots.
	 */
	public final Map<String, Set<String>> getExtraChanges() {
		final Map<String, List<ChangeSet>> knownChanges = getChanges();

		final Map<String, Set<String>> res = new HashMap<String, Set<String>>();
		for (final String root : getRoots()) {
			// getChanges() has no entry for a root without change sets.
			final Set<String> knownIDs = knownChanges.getOrDefault(root, Collections.emptyList()).stream().map(DBUpgradeStep::getID).collect(Collectors.toSet());
			final Set<String> extraChanges = getExtraChanges(this.systemRoot.getRoot(root), knownIDs);
			if (!extraChanges.isEmpty())
				res.put(root, extraChanges);
		}
		return res;
	}

	private Set<String> getExtraChanges(DBRoot root, Set<String> expectedIDs) {
		// A null query means there is no log to read, so nothing is extra.
		final String lastAppliedQuery = Engine.getLastAppliedQuery(root, Collections.singletonList(LogEntries.CS_FIELD_NAME));
		if (lastAppliedQuery == null)
			return Collections.<String> emptySet();

		final ResultSetHandler rsh = new ColumnSetHandlerGeneric<String>(1, String.class);
		@SuppressWarnings("unchecked")
		final Set<String> res = (Set<String>) root.getDBSystemRoot().getDataSource().execute(lastAppliedQuery, rsh);
		// What remains are changeset IDs recorded in the database but unknown to this code.
		res.removeAll(expectedIDs);
		return res;
	}

	public final String getErrorMessage() throws SQLException, IOException {
		// Unknown applied changes are reported first, before any missing ones are computed.
		final Map<String, Set<String>> unknownChanges = getExtraChanges();
		if (!unknownChanges.isEmpty()) {
			return TM.tr("dbUpgrade.extraCS", unknownChanges);
		}
		final Map<String, LogEntries> changesNeeded = getChangesToApply();
		if (!changesNeeded.isEmpty()) {
			return TM.tr("dbUpgrade.missingCS", changesNeeded.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue().getByID().keySet()).collect(Collectors.toList()));
		}
		return null;
	}

	/**
	 * Execute les modifications de structure dans l'ordre.
	 *
	 * @return vue de {@link Engine#execute(DBSystemRoot, Collection)}.
	 * @throws Exception -
	 */
	public final Map<String, LogEntries> execute() throws Exception {
		return this.engine.execute(getSystemRoot(), getRoots());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " in " + getRoots() + " with " + this.engine;
	}

}
