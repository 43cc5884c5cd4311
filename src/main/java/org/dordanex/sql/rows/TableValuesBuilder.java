/*
 * Collects rows of values for a fixed list of columns of one table and turns them into a
 * TableValues. The constructor resolves the column names to fields once and creates the typed rows
 * builder from their types. Every addRow variant builds a list in column order, turning row
 * references into IDs, and hands it to that rows builder; RowBuilder gathers one row in a map and
 * feeds it to the Map variant. The metadata setters change one shared BuilderMetadataModeAndUser.
 * build() then adds constant columns, the primary-key IDs and the IDs referenced through links.
 */
package org.dordanex.sql.rows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;

import org.dordanex.sql.Log;
import org.dordanex.sql.model.MetadataMode;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.SQLType;
import org.dordanex.sql.model.graph.Link;
import org.dordanex.sql.model.graph.SQLKey;
import org.dordanex.sql.request.BuilderMetadataModeAndUser;
import org.dordanex.sql.users.User;
import org.dordanex.utils.CollectionMap2;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.FeatureMode;
import org.dordanex.utils.SetMap;

public final class TableValuesBuilder
{
	/**
	 * Constructs a {@link TableValuesBuilder} from a list of fields. All fields must belong to the same table.
	 * 
	 * @param fields the fields used, not empty.
	 * @return a new builder.
	 */
	public static TableValuesBuilder createFromFields(final SQLField... fields)
	{
		// Arrays.asList keeps an empty varargs call as an empty list, so it still reaches the
		// empty check below.
		return createFromFields(Arrays.asList(fields));
	}

	/**
	 * Constructs a {@link TableValuesBuilder} from a list of fields. All fields must belong to the same table.
	 * 
	 * @param fields the fields used, not empty.
	 * @return a new builder.
	 */
	public static TableValuesBuilder createFromFields(final List<SQLField> fields)
	{
		// Checked first because get(0) on an empty list would throw an IndexOutOfBoundsException
		// instead of this clearer error.
		if (fields.isEmpty())
			throw new IllegalArgumentException("Empty fields");
		final SQLTable t = fields.get(0).getTable();
		final List<String> names = new ArrayList<String>(fields.size());
		for (final SQLField f : fields)
		{
			// Tables are compared by identity against the first field's table, so fields A.X and
			// B.Y fail when B.Y is reached.
			if (f.getTable() != t)
				throw new IllegalArgumentException("More than one table : " + fields);
			names.add(f.getName());
		}
		return new TableValuesBuilder(t, names);
	}

	// createBuilder transforms types into a rowsBuilder
	public static final RowsBuilderConstructor<RowsBuilder> DEFAULT_CREATE_BUILDER = RowsBuilder::new;

	/**
	 * Resolves the names to fields through the table, then builds with the default constructor and
	 * the table's SQL syntax.
	 */
	public static final RowsBuilder createRowsBuilder(final SQLTable t, final List<String> fields)
	{
		return createRowsBuilder(DEFAULT_CREATE_BUILDER, t, t.getFields(fields));
	}

	private static final <B extends AbstractTypedRowsBuilder> B createRowsBuilder(
			final BiFunction<? super SQLSyntax, ? super List<SQLType>, B> createBuilder, final SQLTable t,
			final List<SQLField> fields)
	{
		// Types keep the order of the fields, so column i of the rows builder is field i.
		final List<SQLType> types = CollectionUtils.transform(fields, SQLField::getType, new ArrayList<>());
		return createBuilder.apply(t.getDBSystemRoot().getSyntax(), types);
	}

	private final SQLTable t;
	/**
	 * Kept parallel to fieldsNames: addRow(List) and addRow(Map) index by this list while
	 * addRow(SQLRow) walks the names, so both must have the same order.
	 */
	private final List<SQLField> fields;
	private final List<String> fieldsNames;
	/**
	 * Holds every added row; all addRow variants end in its addRow.
	 */
	private final AbstractTypedRowsBuilder builder;
	private final BuilderMetadataModeAndUser metadata;

	/**
	 * Construct a builder.
	 * 
	 * @param t the table of the builder, eg <code>ROOT.FEBIC_FIELD</code>.
	 * @param fields names of the fields, eg <code>
	 * {"FEBRILE_CONVULSION", "ID_FEB_FIELD", "LABEL", "COLOR" }</code>.
	 */
	public TableValuesBuilder(final SQLTable t, final String... fields)
	{
		this(t, Arrays.asList(fields));
	}

	/**
	 * Construct a builder.
	 * 
	 * @param t the table of the builder, eg <code>ROOT.FEBIC_FIELD</code>.
	 * @param fields names of the fields, eg <code>
	 * {"FEBRILE_CONVULSION", "ID_FEB_FIELD", "LABEL", "COLOR" }</code>.
	 */
	public TableValuesBuilder(final SQLTable t, final List<String> fields)
	{
		this(t, fields, DEFAULT_CREATE_BUILDER);
	}

	/**
	 * Construct a builder.
	 * 
	 * @param t the table of the builder, eg <code>ROOT.FEBIC_FIELD</code>.
	 * @param fields names of the fields, eg <code>
	 * {"FEBRILE_CONVULSION", "ID_FEB_FIELD", "LABEL", "COLOR" }</code>.
	 * @param initialSize the initial size of the builder.
	 * @see RowsBuilder#RowsBuilder(SQLSyntax, List, int)
	 */
	public TableValuesBuilder(final SQLTable t, final List<String> fields, final int initialSize)
	{
		this(t, fields, (s, types) -> new RowsBuilder(s, types, initialSize));
	}

	/**
	 * Construct a builder.
	 * 
	 * @param t the table of the builder, eg <code>ROOT.FEBIC_FIELD</code>.
	 * @param fields names of the fields, eg <code>
	 * {"FEBRILE_CONVULSION", "ID_FEB_FIELD", "LABEL", "COLOR" }</code>.
	 * @param createBuilder how to create the builder, eg {@code RowsBuilder::new}.
	 */
	public TableValuesBuilder(final SQLTable t, final List<String> fields,
			final BiFunction<? super SQLSyntax, ? super List<SQLType>, ? extends AbstractTypedRowsBuilder> createBuilder)
	{
		super();
		this.t = t;
		// Check fields.isEmpty, otherwise we'll fail here
		if (fields.isEmpty())
			throw new IllegalArgumentException("Empty fields");
		// Names are stored as an immutable copy so later changes to the caller's list cannot shift
		// the columns.
		this.fieldsNames = CollectionUtils.toImmutableList(fields);
		this.fields = Collections.unmodifiableList(t.getFields(fields));
		// Must come after this.fields is set, since getFields() supplies the column types.
		this.builder = createRowsBuilder(createBuilder, t, this.getFields());

		// The builder's column count comes from the types, so this checks that every name resolved
		// to exactly one field.
		assert this.getColumnCount() == this.getFieldsNames().size();
		this.metadata = new BuilderMetadataModeAndUser();
	}

	public final SQLTable getTable()
	{
		return this.t;
	}

	public final List<SQLField> getFields()
	{
		return this.fields;
	}

	public final List<String> getFieldsNames()
	{
		return this.fieldsNames;
	}

	public final AbstractTypedRowsBuilder getRowsBuilder()
	{
		return this.builder;
	}

	public final int getColumnCount()
	{
		// Read from the rows builder, which was sized from the resolved fields.
		return this.getRowsBuilder().getColumnCount();
	}

	public final List<SQLType> getTypes()
	{
		return this.getRowsBuilder().getTypes();
	}

	public final void addRowFromArray(final Object... l)
	{
		this.addRow(Arrays.asList(l));
	}

	public final void addRow(final List<?> l)
	{
		// Only RowLike entries need replacing by their ID, so the original list is passed through
		// when none occur.
		final int size = l.size();
		// lazily create the new list only if it changes an argument
		List<Object> flattened = null;
		for (int i = 0; i < size; i++)
		{
			final Object o = l.get(i);
			if (o instanceof RowLike)
			{
				if (flattened == null)
				{
					flattened = new ArrayList<Object>(size);
					// When the first RowLike is found at index i, the plain values before it are
					// copied first; for [5, row, "x"] flattened becomes [5], then the row's ID,
					// then "x".
					if (i > 0)
						flattened.addAll(l.subList(0, i));
				}
				flattened.add(flatten(this.getFields().get(i), l.get(i)));
			}
			else if (flattened != null)
				flattened.add(o);
		}
		this._addRow(flattened == null ? l : flattened);
	}

	private final void _addRow(final List<?> l)
	{
		this.getRowsBuilder().addRow(l);
	}

	/**
	 * Non-row values are returned as they are. For a row, a field with a foreign link must get a
	 * row of the link's target table, and any other field a row of its own table, for example a
	 * primary-key column given a row of this table. The result is the row's required ID.
	 */
	static final Object flatten(final SQLField f, final Object o)
	{
		if (!(o instanceof RowLike))
			return o;
		final RowLike r = (RowLike) o;

		final SQLKey key = f.getKey(false);
		final Link foreignLink = key.getForeignLink();
		final SQLTable requiredTable = foreignLink == null ? f.getTable() : foreignLink.getTarget();
		ExceptionUtils.requireSame(requiredTable, r.getTable(), "Table mismatch for " + r);
		return r.getRequiredID();
	}

	protected final void checkTable(final SQLRowAccessor r)
	{
		// Tables are compared by identity, as in createFromFields.
		if (r.getTable() != this.getTable())
			throw new IllegalArgumentException("Wrong table got " + r + " for " + this);
	}

	public final void addRow(final SQLRow values)
	{
		this.checkTable(values);
		final List<Object> l = new ArrayList<Object>(this.getColumnCount());
		for (final String fieldName : this.getFieldsNames())
		{
			// Values are read by name in column order; a missing field yields whatever
			// getContainedObject returns.
			final Object o = values.getContainedObject(fieldName);
			assert !(o instanceof RowLike) : "RowLike in a SQLRow";
			l.add(o);
		}
		this._addRow(l);
	}

	public final void addRow(final SQLRowValues values)
	{
		// Missing fields fail, SQL defaults are copied, and foreign values go through the
		// COPY_ID_OR_FAIL mode of the four-argument variant.
		this.addRow(values, SQLRowAccessor.IfMissing.FAIL, SQLRowValues.SQLDefaultCopyMode.COPY);
	}

	public final void addRowDefaultIfMissing(final SQLRowValues values)
	{
		this.addRow(values, SQLRowAccessor.IfMissing.RETURN_DEFAULT, SQLRowValues.SQLDefaultCopyMode.COPY);
	}

	public final void addRow(final SQLRowValues values, final SQLRowAccessor.IfMissing missingMode,
			final SQLRowValues.SQLDefaultCopyMode copyDefaults)
	{
		this.addRow(values, missingMode, SQLRowValues.ForeignCopyMode.COPY_ID_OR_FAIL, copyDefaults);
	}

	public final void addRow(final SQLRowValues values, final SQLRowAccessor.IfMissing missingMode,
			final SQLRowValues.ForeignCopyMode copyForeigns, final SQLRowValues.SQLDefaultCopyMode copyDefaults)
	{
		this.checkTable(values);
		// The rows builder needs flat values, so modes that would return a whole row are rejected
		// before any value is read.
		if (copyForeigns.allowsRow())
			throw new IllegalArgumentException("SQLRowValues not allowed : " + copyForeigns);
		final List<Object> l = new ArrayList<Object>(this.getColumnCount());
		for (final String fieldName : this.getFieldsNames())
		{
			// we can still fail to have a value (default) but if it there is a graph (ie more than the simple
			// non-present marker) it's an error
			final Object o = values.getValue(fieldName, missingMode, copyForeigns, copyDefaults);
			assert !(o instanceof SQLRowValues) : "Checked allowsRow() above";
			l.add(o);
		}
		this._addRow(l);
	}

	public final void addRow(final Map<String, ?> values)
	{
		this.addRow(values, null);
	}

	public final void addRow(final Map<String, ?> values, final SQLRowValues.SQLDefaultCopyMode copyDefaults)
	{
		// Without a copy mode every column must be a key of the map; keys not among the columns
		// are ignored by the loop below.
		if (copyDefaults == null && !values.keySet().containsAll(this.getFieldsNames()))
			throw new IllegalArgumentException("Missing fields in " + values + " for " + this);
		if (copyDefaults != null)
			copyDefaults.assureCannotRemove();
		final List<Object> l = new ArrayList<Object>(this.getColumnCount());
		// also copy over defaulted field so that the order is consistent
		for (final SQLField f : this.getFields())
		{
			final String fieldName = f.getName();
			Object o = values.get(fieldName);
			// With a copy mode, an absent column is treated as the SQL default marker. For columns
			// [LABEL, COLOR] and {LABEL="a"}, COLOR gets the value from getRequiredValue.
			if (copyDefaults != null && !values.containsKey(fieldName))
				o = SQLRowValues.SQL_DEFAULT;
			if (o == SQLRowValues.SQL_DEFAULT)
				o = copyDefaults.getRequiredValue(this.getTable(), fieldName);
			// Values may be rows, so each is flattened against its field as in addRow(List).
			l.add(flatten(f, o));
		}
		this._addRow(l);
	}

	/**
	 * Creates a builder that is useful to add one row.
	 * 
	 * @return a new row builder for this.
	 */
	public final RowBuilder createRowBuilder()
	{
		return this.createRowBuilder(null);
	}

	/**
	 * Creates a builder that is useful to add one row.
	 * 
	 * @param copyDefaults how to complete the row, can be <code>null</code>.
	 * @return a new row builder for this.
	 */
	public final RowBuilder createRowBuilder(final SQLRowValues.SQLDefaultCopyMode copyDefaults)
	{
		// Each RowBuilder has its own map but adds to this builder's rows.
		return new RowBuilder(this, copyDefaults);
	}

	/**
	 * Useful to build one row incrementally.
	 */
	public static final class RowBuilder
	{
		/**
		 * Target of add(); also gives the valid column names and table.
		 */
		private final TableValuesBuilder parent;
		private final Map<String, Object> values;
		private final SQLRowValues.SQLDefaultCopyMode copyDefaults;

		RowBuilder(final TableValuesBuilder parent, final SQLRowValues.SQLDefaultCopyMode copyDefaults)
		{
			super();
			this.parent = parent;
			this.copyDefaults = copyDefaults;
			// Capacity is the column count with load factor 1, so a full row fits without
			// rehashing.
			this.values = new HashMap<String, Object>(parent.getColumnCount(), 1);
		}

		public final void clear()
		{
			this.values.clear();
		}

		public final RowBuilder put(final String f, final Object o)
		{
			// Unknown names fail here, at put time, rather than when the row is added.
			if (!this.parent.getFieldsNames().contains(f))
				throw new IllegalArgumentException(f + " isn't in " + this.parent);
			this.values.put(f, o);
			return this;
		}

		public final RowBuilder put(final SQLField f, final Object o)
		{
			// The field's table must be the parent's table; only its name is stored.
			ExceptionUtils.requireSame(this.parent.getTable(), f.getTable(), "Table mismatch for " + f);
			return this.put(f.getName(), o);
		}

		public final void add()
		{
			// Fails on an empty row and clears the values after a successful add.
			this.add(false, true);
		}

		public final boolean add(final boolean ignoreEmpty, final boolean clear)
		{
			// An empty map either returns false or throws, depending on ignoreEmpty.
			if (this.values.isEmpty())
			{
				if (ignoreEmpty)
					return false;
				else
					throw new IllegalStateException("Empty row");
			}
			// Missing columns are checked by the parent; if it throws, the clear below is skipped
			// and the values stay for another try.
			this.parent.addRow(this.values, this.copyDefaults);
			if (clear)
				this.clear();
			return true;
		}
	}

	public final BuilderMetadataModeAndUser getMetadata()
	{
		return this.metadata;
	}

	/**
	 * Each setter changes the shared metadata and returns this so calls can be chained.
	 */
	public final TableValuesBuilder setMetadataUser(final User user)
	{
		this.metadata.setMetadataUser(user);
		return this;
	}

	public final TableValuesBuilder setMetadataMode(final MetadataMode metadataMode)
	{
		this.metadata.setMetadataMode(metadataMode);
		return this;
	}

	public final TableValuesBuilder setUser(final User user)
	{
		this.metadata.setUser(user);
		return this;
	}

	public final TableValuesBuilder clearUser()
	{
		this.metadata.clearUser();
		return this;
	}

	public final TableValues build()
	{
		// ALLOWED collects referenced IDs where possible and does not fail when they are missing.
		return this.build(FeatureMode.ALLOWED);
	}

	public final TableValues build(final FeatureMode collectReferencedIDs)
	{
		return this.buildWithConstants(Collections.<String, Object> emptyMap(), collectReferencedIDs);
	}

	public final TableValues buildWithConstants(final Map<String, ?> constantCols)
	{
		return this.buildWithConstants(constantCols, FeatureMode.ALLOWED);
	}

	/**
	 * Each constant is turned into SQL text cast to its field's type. The Java values are also
	 * passed on so IDs referenced by constant links can be collected.
	 */
	public final TableValues buildWithConstants(final Map<String, ?> constantCols,
			final FeatureMode collectReferencedIDs)
	{
		final Map<String, String> sql;
		if (!constantCols.isEmpty())
		{
			sql = CollectionUtils.newHashMap(constantCols.size());
			for (final Map.Entry<String, ?> e : constantCols.entrySet())
			{
				final String fieldName = e.getKey();
				final SQLField field = this.getTable().getField(fieldName);
				sql.put(fieldName, AbstractTypedRowsBuilder.toCastedSQL(field.getType(), e.getValue()));
			}
		}
		else
			sql = Collections.emptyMap();
		return this.build(constantCols, sql, collectReferencedIDs);
	}

	public final TableValues buildWithConstantsInSQL(final Map<String, String> constantCols,
			final FeatureMode collectReferencedIDs)
	{
		// Only SQL text is known here, so a linked constant column gets no IDs: REQUIRED throws
		// and other modes mark its target as unknown.
		return this.build(null, Objects.requireNonNull(constantCols), collectReferencedIDs);
	}

	private final TableValues build(final Map<String, ?> constantCols, final Map<String, String> constantSQLCols,
			final FeatureMode collectReferencedIDs)
	{
		assert constantSQLCols != null;
		// -1 when the table is not rowable or its key is not among the columns; then no ID list is
		// built.
		final int pkIndex = this.getTable().isRowable() ? this.getFields().indexOf(this.getTable().getKey()) : -1;
		// Only a RowsBuilder gives access to Java column values; other builders leave ids
		// uncollected.
		final RowsBuilder rowsBuilder = (this.builder instanceof RowsBuilder ? (RowsBuilder) this.builder : null);
		final boolean hasIDs = pkIndex >= 0 && rowsBuilder != null;
		final List<Number> immutableIDs = hasIDs ? rowsBuilder.buildColumnList(pkIndex, Number.class) : null;
		final Map<SQLTable, Set<Number>> idsByTable;
		if (collectReferencedIDs != FeatureMode.FORBIDDEN)
		{
			// A target whose IDs cannot be gathered is stored with a null set, as the
			// NULL_MEANS_ALL mode allows.
			final SetMap<SQLTable, Number> setMap = new SetMap<>(CollectionMap2.Mode.NULL_MEANS_ALL);
			final Set<SQLTable> unknown = new HashSet<>();
			// Row columns come first, then constants: with 3 columns and 2 constants, indices 0 to
			// 2 are read from the rows and 3 to 4 from the constants.
			final int fieldsCount = this.getColumnCount() + constantSQLCols.size();
			final List<String> fieldNames = new ArrayList<>(fieldsCount);
			fieldNames.addAll(this.getFieldsNames());
			fieldNames.addAll(constantSQLCols.keySet());
			for (int i = 0; i < fieldsCount; i++)
			{
				final SQLField f = this.getTable().getField(fieldNames.get(i));
				final Link fl = f.getLink(true);
				if (fl != null)
				{
					final SQLTable target = fl.getTarget();
					// Once a target is unknown its null entry already covers it, so other columns
					// linking to it are skipped.
					if (!unknown.contains(target))
					{
						Collection<Number> ids = null;
						if (i < this.getColumnCount())
						{
							if (rowsBuilder != null)
							{
								try
								{
									// A value that is not a Number raises ClassCastException.
									ids = rowsBuilder.collectColumn(i, Number.class, new HashSet<>());
								}
								catch (final ClassCastException e)
								{
									// REQUIRED propagates the failure; otherwise it is logged at
									// FINE and ids stays null, so the target becomes unknown.
									if (collectReferencedIDs == FeatureMode.REQUIRED)
										throw e;
									else
										Log.get().log(Level.FINE, "Couldn't get values for " + fl, e);
								}
							}
							else
							{
								// Without Java column values the IDs can't be known; REQUIRED
								// turns that into an error.
								if (collectReferencedIDs == FeatureMode.REQUIRED)
									throw new IllegalStateException("Java values unavailable for " + fl);
							}
						}
						else
						{
							if (constantCols != null)
							{
								try
								{
									// A null constant references no row, so it adds no ID.
									final Object constant = constantCols.get(f.getName());
									ids = constant == null ? Collections.<Number> emptySet() : Set.of((Number) constant);
								}
								catch (final ClassCastException e)
								{
									if (collectReferencedIDs == FeatureMode.REQUIRED)
										throw e;
									else
										Log.get().log(Level.FINE, "Couldn't get values for constant " + fl, e);
								}
							}
							else if (collectReferencedIDs == FeatureMode.REQUIRED)
								throw new IllegalStateException("Java values unavailable for constant " + fl);
						}
						// ids is null only when collection failed outside REQUIRED mode, which the
						// assert below checks.
						if (ids != null)
							setMap.addAll(target, ids);
						else
						{
							assert collectReferencedIDs != FeatureMode.REQUIRED;
							setMap.put(target, null);
							unknown.add(target);
						}
					}
				}
			}
			idsByTable = setMap.convertToUnmodifiableMap();
		}
		else
			idsByTable = null;
		// Rows are built, named by fieldsNames and extended with the constant SQL columns; the
		// metadata is built at the same time.
		return new TableValues(this.getTable(),
				this.getRowsBuilder().build().withColumns(this.getFieldsNames(), constantSQLCols), immutableIDs,
				idsByTable, this.getMetadata().build());
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + " for " + this.getTable().getSQL() + " " + this.getFieldsNames();
	}

	/**
	 * A named BiFunction type, so DEFAULT_CREATE_BUILDER can hold the two-argument RowsBuilder
	 * constructor reference.
	 */
	public interface RowsBuilderConstructor<R extends AbstractTypedRowsBuilder>
			extends BiFunction<SQLSyntax, List<SQLType>, R>
	{
	}
}
