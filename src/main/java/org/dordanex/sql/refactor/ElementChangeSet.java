package org.dordanex.sql.refactor;

import java.sql.SQLException;
import java.util.function.Function;

import org.dordanex.sql.changer.Changer;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;

/**
 * A changeset that needs an {@link SQLElementDirectory}. <br>
 * {@link DBUpgrade} adds for each one a step with the same mode, root predicate and version.
 */
public interface ElementChangeSet {

	/**
	 * Suffix of the ID of the step added by {@link DBUpgrade}.
	 */
	public static final String ID_SUFFIX = "-element";

	/**
	 * Create a new changer then set its directory.
	 * 
	 * @param <C> changer type.
	 * @param dir the directory to use.
	 * @param createChanger how to create the changer from dir.getSystemRoot().
	 * @return the new changer.
	 */
	public static <C extends Changer<?>> C createChanger(final SQLElementDirectory dir, final Function<DBSystemRoot, C> createChanger) {
		final C res = createChanger.apply(dir.getSystemRoot());
		res.setDirectory(dir);
		return res;
	}

	/**
	 * Like {@link ChangeSet#execute(DBRoot)}.
	 * 
	 * @param root to use.
	 * @param dir the directory used.
	 * @throws SQLException if the change failed.
	 */
	public void execute(DBRoot root, SQLElementDirectory dir) throws SQLException;
}
