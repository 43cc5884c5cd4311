package org.dordanex.sql.refactor;

import java.util.Objects;
import java.util.function.Function;

import org.dordanex.sql.PropsConfiguration;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.ExceptionUtils;

/**
 * ID and config provider.
 * 
 * @param <C> type of a specific config with application code.
 */
public abstract class ConfChangeSet<C extends PropsConfiguration> extends ChangeSet {
    private final C conf;

    /**
     * Create a new step.
     * 
     * @param id ID (unique) of these modifications or <code>null</code> for {@link Class#getName()}.
     * @param mode type of execution.
     * @param conf the config used by the application.
     */
    public ConfChangeSet(String id, ExecMode mode, C conf) {
        this(id, Function.identity(), mode, conf);
    }

    /**
     * @param id ID (unique) of these modifications or <code>null</code> if it's the class name.
     * @param nullID how to compute ID when null.
     * @param mode type of execution.
     * @param conf the config used by the application.
     */
    public ConfChangeSet(String id, Function<? super String, String> nullID, ExecMode mode, C conf) {
        super(id, nullID, mode);
        // The configuration is mandatory because element creation and directory setup read from
        // it.
        this.conf = Objects.requireNonNull(conf);
    }

    /**
     * @return the config used by the application.
     */
    protected final C getConf() {
        return this.conf;
    }

    /**
     * Not supported, use {@link ElementChangeSet} to be passed the directory.
     * 
     * @return never returns.
     * @throws UnsupportedOperationException always.
     */
    protected final SQLElementDirectory getDirectory() {
        // Elements from the shared directory assume the final schema, which does not exist yet
        // during the change.
        throw new UnsupportedOperationException("The code of SQLElement subclasses expects an up to date DB, use ElementChangeSet to be passed the directory.");
    }

    /**
     * Create an {@link SQLElement} and add it to a {@link PropsConfiguration#createNewDirectory() new directory}.
     * 
     * @param <S> elem type.
     * @param ctor the constructor.
     * @param root the root where the element will be.
     * @return the created element.
     */
    protected final <S extends SQLElement> S createElement(Function<Function<String, SQLTable>, S> ctor, DBRoot root) {
        // The constructor receives a table lookup bound to root, so the element only sees tables
        // of that root.
        return initElement(ctor.apply(root::getTable), root);
    }

    /**
     * Create an {@link SQLElement} from our {@link #getConf() conf} and add it to a {@link PropsConfiguration#createNewDirectory() new directory}.
     * 
     * @param <S> elem type.
     * @param create extract an element from the conf.
     * @param root the root where the element will be.
     * @return the created element.
     */
    protected final <S extends SQLElement> S createElementFromConf(Function<? super C, S> create, DBRoot root) {
        return initElement(create.apply(getConf()), root);
    }

    /**
     * Check that the already created element is in <code>root</code> and add it to a new directory.
     * 
     * @param <S> elem type.
     * @param elem the created element.
     * @param root the root where the element must be.
     * @return <code>elem</code>.
     */
    protected final <S extends SQLElement> S initElement(final S elem, DBRoot root) {
        // An element built elsewhere must belong to the target root, or the change would apply to
        // the wrong tables.
        ExceptionUtils.requireSame(root, elem.getTable().getDBRoot(), "Root mismatch");
        // Each element goes into a fresh directory, keeping the shared directory untouched.
        getConf().createNewDirectory().addSQLElement(elem);
        return elem;
    }
}
