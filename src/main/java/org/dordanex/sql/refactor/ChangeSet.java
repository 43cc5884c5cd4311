package org.dordanex.sql.refactor;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.utils.cc.IPredicate;

/**
 * Une modification de structure de la base de données.<br>
 * Associez une ou plusieurs roots à une méthode de modification de la structure.
 * C'est simplement le nom qui fait l'identifiant.
 */
public abstract class ChangeSet extends DBUpgradeStep {

    /**
     * The flag records whether the mode depends on a changeset version; only then does
     * getVersion() compute one.
     */
    public static enum ExecMode {
        /** S'exécute une seule fois, après cela ne changera pas quoi que l'on fasse (donc éviter de modifier le {@link #execute(DBRoot)}). */
        ONCE(false),
        /** S'exécute à chaque fois. */
        ALWAYS(false),
        /** S'exécute si la version donnée par {@link ChangeSet#getVersion()} change. */
        ON_CHANGE(true),
        /** S'exécute si la version donnée par {@link ChangeSet#getVersion()} change ou si le DBMS change. */
        ON_CS_OR_DBMS_CHANGE(true);

        private final boolean onCSChange;

        private ExecMode(boolean onCSChange) {
            this.onCSChange = onCSChange;
        }

        final boolean isOnCSChange() {
            return this.onCSChange;
        }
    }

    protected static final Function<String, String> stripPrefix(final String pkgName) {
        return n -> stripPrefix(pkgName, n);
    }

    /**
     * Retourne un ID enlevé du package parent.
     * 
     * @param pkgName package de la classe.
     * @param n nom de la classe.
     * @return <code>n</code> sans le package parent de <code>pkgName</code>.
     */
    protected static String stripPrefix(String pkgName, String n) {
        // The prefix is the parent package with its trailing dot, e.g. "a.b.c" gives "a.b.", so
        // "a.b.c.Foo" becomes "c.Foo".
        final String prefix = pkgName.substring(0, pkgName.lastIndexOf('.') + 1);
        // A package with no dot has no parent, leaving an empty prefix that would match every
        // name.
        if (prefix.isEmpty())
            throw new IllegalArgumentException("Package name too short : " + pkgName);

        if (n.startsWith(prefix)) {
            return n.substring(prefix.length());
        } else {
            // A class outside the parent package cannot be shortened, so it must be given an
            // explicit ID.
            throw new IllegalArgumentException("ID required for " + n);
        }
    }

    private final ExecMode mode;
    private String version;

    /**
     * By default the changeset concerns every root.
     */
    private Predicate<? super DBRoot> rootPredicate = IPredicate.truePredicate();

    /**
     * ID de cette modification de structure, unique.<br>
     * C'est d'après le nom de la classe que l'ID sera calculé, par défaut.
     * 
     * @param id ID (unique) de cette modification de structure ou <code>null</code> pour que ce soit le nom de la classe.
     * @param mode type d'exécution de cette modification de structure.
     */
    public ChangeSet(String id, ExecMode mode) {
        this(id, Function.identity(), mode);
    }

    /**
     * @param id ID (unique) de cette modification de structure ou <code>null</code> pour que ce soit le nom de la classe.
     * @param nullID comment calculer l'ID de cette modification de structure si <code>id</code> est <code>null</code>, ex :
     *        <tt>{@link #stripPrefix(String) stripPrefix}(getClass().getPackage().getName())</tt>.
     * @param mode type d'exécution de cette modification de structure.
     */
    public ChangeSet(String id, Function<? super String, String> nullID, ExecMode mode) {
        super(id, nullID);
        if (mode == null)
            throw new IllegalArgumentException("Missing mode");
        this.mode = mode;
    }

    public final ExecMode getMode() {
        return this.mode;
    }

    /**
     * @return <code>true</code> si cette modification altère la table de métadonnées.
     */
    public boolean altersMetadataTable() {
        return false;
    }

    /**
     * Uses the passed predicate when evaluating {@link #executeIn(DBRoot)}.
     * 
     * @param rootPredicate the predicate to use.
     * @return <code>this</code>.
     */
    public final ChangeSet setRootPredicate(Predicate<? super DBRoot> rootPredicate) {
        // Null is refused so executeIn() can always call the predicate.
        this.rootPredicate = Objects.requireNonNull(rootPredicate);
        return this;
    }

    /**
     * Might this changeset be executed in <code>root</code> ? In other words, is <code>root</code> concerned
     * with this changeset ?
     * 
     * @param root the root to test.
     * @return <code>true</code> if <code>root</code> changes might have been impacted by this changeset.
     */
    public boolean executeIn(DBRoot root) {
        return this.rootPredicate.test(root);
    }

    /**
     * Uses {@link #executeIn(DBRoot)} to determines which roots <code>this</code> applies to.
     * 
     * @param roots all possible roots.
     * @return names of roots that might be concerned by this changeset.
     * @see #setRootPredicate(Predicate)
     */
    public final Set<String> getRootsToExecuteIn(Collection<DBRoot> roots) {
        // Returns a shared immutable set for empty input; callers must not add to the result.
        if (roots.isEmpty())
            return Collections.<String> emptySet();

        final Set<String> res = new HashSet<String>();
        for (DBRoot r : roots)
            if (executeIn(r))
                res.add(r.getName());
        return res;
    }

    /**
     * La méthode de modification de structure.<br>
     * La base de données doit donc être dans l'état SAUF notre modication.
     * 
     * @param root should not be <code>null</code>.
     * @throws SQLException -
     */
    public abstract void execute(DBRoot root) throws SQLException;

    /**
     * La version de cette modification, calculée une fois par {@link #computeVersion()}.
     * 
     * @return la version, <code>null</code> si le mode ne dépend pas de la version.
     */
    public final String getVersion() {
        // Modes not tied to a version always report null, even if computeVersion() is overridden.
        if (!getMode().isOnCSChange())
            return null;

        // Computed once and cached; a null result is an error rather than being cached, so
        // ON_CHANGE modes must override computeVersion().
        if (this.version == null) {
            final String computeVersion = computeVersion();
            if (computeVersion == null)
                throw new IllegalStateException("Null version");

            this.version = computeVersion;
        }
        return this.version;
    }

    /**
     * When {@link ExecMode#isOnCSChange()}, called by {@link #getVersion()}.
     * 
     * @return computed version, <code>null</code> is refused.
     */
    protected String computeVersion() {
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + ", executed " + getMode();
    }
}
