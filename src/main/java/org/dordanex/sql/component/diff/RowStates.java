package org.dordanex.sql.component.diff;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.dordanex.record.Record;
import org.dordanex.record.RecordKey;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.record.RecordItemSQLPrivate;
import org.dordanex.sql.element.script.UpdateScript.RowModifType;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.utils.ExceptionUtils;

public abstract class RowStates {
	public static final boolean USE_BEFORE_INDEX = false;
	private final SQLElement elem;
	private Progress progress;
	static void checkSameRecord(Record oldRec, Record newRec, boolean newRequired) {
		final RecordKey oldKey = oldRec.getKey();
		final RecordKey newKey = newRequired ? newRec.getRequiredKey() : newRec.getKey();
		// Keys with negative values mark rows still to be created, so keys are compared only when
		// both rows are already stored; the value must be a Number.
		if (oldKey != null && ((Number) oldKey.getValue()).intValue() >= 0) {
			// old has not "to create" PK
			if (newKey != null) {
				// new has not "to create" PK
				checkSameRecord(oldKey, newKey);
			}
		}
	}

	static void checkSameRecord(RecordKey oldKey, RecordKey newKey) {
		ExceptionUtils.requireEquals(oldKey, newKey, "PK mismatch");
	}
	/**
	 * Null means no row: null to non-null is an insertion, non-null to null an archival, equal
	 * values nothing.
	 */
	public static final RowModifType getModifType(Object before, Object after) {
		final RowModifType res;
		if (before == null && after == null) {
			res = RowModifType.NONE;
		} else if (before == null) {
			res = RowModifType.INSERTION;
		} else if (after == null) {
			res = RowModifType.ARCHIVAL;
		} else if (before.equals(after)) {
			res = RowModifType.NONE;
		} else {
			res = RowModifType.MODIFICATION;
		}
		return res;
	}

	/**
	 * Iterates over all modified values. The first argument is not null as
	 * this only applies to {@link RowStatesSingle}. The second parameter (
	 * {@link RecordKey}) is for {@link RowStatesList#getModified()} elements.
	 *
	 * @param rowStates
	 *            to iterate on.
	 * @param cons
	 *            what to do with modified values.
	 */
	public static void collectSingleStates(RowStates rowStates, BiConsumer<? super RowStatesSingle, ? super RecordKey> cons) {
		collectSingleStates(rowStates, null, cons);
	}

	/**
	 * The key is given only to singles reached directly from a list; singles reached through links
	 * get null.
	 */
	private static void collectSingleStates(RowStates rowStates, RecordKey knownKey, BiConsumer<? super RowStatesSingle, ? super RecordKey> cons) {
		if (rowStates instanceof RowStatesSingle) {
			RowStatesSingle s = (RowStatesSingle) rowStates;
			cons.accept(s, knownKey);
			for (RowStates linkedDiff : s.getLinked().values()) {
				collectSingleStates(linkedDiff, null, cons);
			}
		} else {
			RowStatesList l = (RowStatesList) rowStates;
			for (Map.Entry<RecordKey, RowStatesSingle> e : l.getModified().entrySet()) {
				final RowStatesSingle i = e.getValue();
				collectSingleStates(i, e.getKey(), cons);
			}
		}
	}

	public static enum Progress {
		/**
		 * Each state names the one before it; transitions rely on declaration order through
		 * compareTo.
		 */
		CREATED(null), BEFORE_TRANSACTION(CREATED), BEFORE(BEFORE_TRANSACTION), AFTER(BEFORE);
		private final Progress previous;

		private Progress(Progress previous) {
			this.previous = previous;
		}

		final Progress getPrevious() {
			return this.previous;
		}

		/**
		 * The order is the same as the declaration order. vs.
		 * {@link #compareTo(Enum)}.
		 *
		 * @param oldVal
		 *            the compared progress, exclusive.
		 * @param newVal
		 *            the new progress, inclusive.
		 * @return true if <var>this</var> should have been passed between the
		 *         two parameters.
		 * @throws IllegalArgumentException
		 *             if newVal is not after (in declaration order) oldVal.
		 */
		public final boolean crossed(Progress oldVal, Progress newVal) {
			if (newVal.compareTo(oldVal) <= 0)
				throw new IllegalArgumentException("New progress " + newVal + " before old progress " + oldVal);

			// Old is exclusive and new inclusive, so going from BEFORE_TRANSACTION to AFTER
			// crosses BEFORE and AFTER.
			if (oldVal.compareTo(this) < 0 && newVal.compareTo(this) >= 0)
				return true;
			else
				return false;
		}

		/**
		 * Whether <var>this</var> will be left between the two parameters. vs.
		 * {@link #crossed(Progress, Progress)}.
		 *
		 * @param oldVal
		 *            the compared progress, inclusive.
		 * @param newVal
		 *            the new progress, exclusive.
		 * @return true if <var>this</var> will be passed between the two
		 *         parameters.
		 */
		public final boolean passed(Progress oldVal, Progress newVal) {
			if (newVal.compareTo(oldVal) <= 0)
				throw new IllegalArgumentException("New progress " + newVal + " before old progress " + oldVal);

			// Old is inclusive and new exclusive, so going from BEFORE_TRANSACTION to AFTER passes
			// BEFORE_TRANSACTION and BEFORE.
			if (oldVal.compareTo(this) <= 0 && newVal.compareTo(this) > 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * Sets the in DB record.
	 *
	 * @param record
	 *            the in DB record.
	 * @param item
	 *            which private item it is.
	 * @param progress
	 *            the state affected by <var>record</var>.
	 */
	abstract void setInDB(Record record, RecordItemSQLPrivate item, Progress progress);

	/**
	 * Sets the in DB values.
	 *
	 * @param vals
	 *            the in DB values.
	 * @param link
	 *            the link from the parent element.
	 * @param errorIfCreated
	 *            error flag for already created values.
	 * @param progress
	 *            the state affected by <var>vals</var>.
	 */
	abstract void setInDB(SQLRowValues vals, SQLElementLink link, boolean errorIfCreated, Progress progress);

	protected RowStates(SQLElement elem) {
		super();
		this.elem = Objects.requireNonNull(elem, "Missing element");
		this.progress = Progress.CREATED;
	}

	public final Progress getProgress() {
		return this.progress;
	}

	protected final void setProgress(Progress newVal) {
		final Progress oldVal = this.progress;
		// Progress only moves forward; subclasses are told of each step after the field is set.
		assert newVal.compareTo(oldVal) > 0;
		this.progress = newVal;
		progressChanged(oldVal, newVal);
	}

	protected void progressChanged(Progress oldVal, Progress newVal) {
	}

	public final SQLElement getElement() {
		return this.elem;
	}

	/**
	 * The raw values in the DB.
	 *
	 * @return the state of the DB, {@link Progress#BEFORE_TRANSACTION
	 *         before the transaction}.
	 */
	public abstract Object getInDBUnlocked();

	/**
	 * The raw values in the DB.
	 *
	 * @return the state of the DB, {@link Progress#BEFORE the last data
	 *         locking}.
	 */
	public abstract Object getInDBLocked();

	/**
	 * The raw values used to actually update the DB.
	 *
	 * @return what was actually used to update the DB, {@link Progress#AFTER
	 *         after the transaction}.
	 */
	public abstract Object getStored();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " for " + getElement();
	}
}
