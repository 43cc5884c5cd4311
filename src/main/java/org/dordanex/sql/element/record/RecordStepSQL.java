/*
 * Binds a RecordStep to the RecordIOItemSQL it crosses and to the source and target RecordIOSQL,
 * so that a step of a record path can be applied to SQL rows. Steps are built from a link, either
 * forward from the owner's IO (create) or backward from the owned's IO (createReferent). The
 * package constructors resolve the item and target and check that they agree with the source.
 * getOpposite follows the step from a row to the row on the other side, and put copies the data
 * the step covers from one row into another. Instances are immutable, and appendIndex returns an
 * indexed copy.
 */
package org.dordanex.sql.element.record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.dordanex.record.Record;
import org.dordanex.record.path.RecordStep;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;

/**
 * An intermediate step in a RecordPath that's bound to an item.
 * 
 */
public class RecordStepSQL {

   /**
    * Create a step for an item outgoing link.
    * 
    * @param l
    *           a link from which to take the opposite.
    * @return a new RecordStepSQL.
    */
   public static final RecordStepSQL create(SQLElementLink l) {
      // The step starts at the owner's RecordIO because it follows the link from owner to owned.
      return l.getOwner().getRecordIO().createStepSQL(RecordIOItemSQL.get(l));
   }

   /**
    * Create a step for an item incoming link.
    * 
    * @param l
    *           a link from which to take the owned.
    * @return a new RecordStepSQL.
    */
   public static final RecordStepSQL createReferent(SQLElementLink l) {
      // The step starts at the owned side and goes back to the owner, so the owner's RecordIO
      // becomes the target.
      return l.getOwned().getRecordIO().createReferentStepSQL(RecordIOItemSQL.get(l));
   }

   private final RecordStep step;
   private final RecordIOItemSQL item;
   private final RecordIOSQL source;
   /**
    * Stays null for a forward step whose item has no link, that is a plain value with no sub
    * RecordIO.
    */
   private final RecordIOSQL target;

   RecordStepSQL(RecordIOSQL source, RecordStep step) {
      super();
      this.source = Objects.requireNonNull(source, "Missing source");
      this.step = Objects.requireNonNull(step, "Missing step");
      // A referent step looks its item up among the source's referent items, and its target is the
      // IO of the link owner, the element that points at source.
      if (step.isReferent()) {
         this.item = source.getReferentItem(step);
         this.target = this.item.getLink().getOwner().getRecordIO();
      } else {
         this.item = source.getItem(step);
         // can be used to write to subrecords
         this.target = this.item.hasLink() ? this.item.getOwnedIO() : null;
      }
      assert this.item != null;
   }

   /**
    * Works in the reverse order of the other constructor: it derives the step from the item. The
    * requireSame checks ensure the item belongs to source. For a referent step, source must be the
    * owned side of the link and the item must be one of the target's items. Otherwise, source must
    * be the link owner and the item must be source's own item of that name.
    */
   RecordStepSQL(RecordIOSQL source, RecordIOItemSQL item, boolean referent) {
      super();
      this.source = Objects.requireNonNull(source, "Missing source");
      this.item = Objects.requireNonNull(item, "Missing step");
      if (referent) {
         this.step = item.createReferentStep();
         this.target = this.item.getLink().getOwner().getRecordIO();
         ExceptionUtils.requireSame(source, this.item.getLink().getOwned().getRecordIO(), "Element mismatch");
         assert item == this.target.getItem(item.getName()) : "Item mismatch";
      } else {
         this.step = item.createStep();
         if (this.item.hasLink()) {
            this.target = this.item.getOwnedIO();
            ExceptionUtils.requireSame(source, this.item.getLink().getOwner().getRecordIO(), "Element mismatch");
         } else {
            this.target = null;
         }
         ExceptionUtils.requireSame(item, source.getItem(item.getName()), "Item mismatch");
      }
      assert this.step != null;
   }

   /**
    * Copies all four fields as given, with none of the lookups or checks of the other
    * constructors; appendIndex relies on this.
    */
   private RecordStepSQL(RecordStep step, RecordIOItemSQL item, RecordIOSQL source, RecordIOSQL target) {
      this.step = step;
      this.item = item;
      this.source = source;
      this.target = target;
   }

   public final RecordStep getRecordStep() {
      return this.step;
   }

   /**
    * Only the RecordStep gains the index, so the copy still reaches the same item, source and
    * target.
    */
   public RecordStepSQL appendIndex(int i) {
      return new RecordStepSQL(this.getRecordStep().appendIndex(i), this.getItem(), this.getSource(), this.getTarget());
   }

   public final RecordIOItemSQL getItem() {
      return this.item;
   }

   public final RecordIOSQL getSource() {
      return this.source;
   }

   public final RecordIOSQL getTarget() {
      return this.target;
   }

   /**
    * Only a forward step over a link without a join can read the single foreign row directly.
    * Referent steps and join links walk the link's FKPath, reversed for referents. They then pick
    * the row at the step's item index, which getRequiredItemIndex demands. For example, a referent
    * step with index 2 gathers the rows pointing at r and returns the third.
    */
   public final SQLRowValues getOpposite(SQLRowValues r) {
      final SQLElementLink link = this.getItem().getLink();
      final boolean isReferent = this.getRecordStep().isReferent();
      final boolean isSimpleReferent = !isReferent && !link.isJoin();
      if (isSimpleReferent) {
         // fetch directly
         return r.getForeignRowValues(link.getSingleLink());
      } else {
         final FKPath path = isReferent ? link.getPath().reverse() : link.getPath();
         // fetch using distant rows
         final Collection<SQLRowValues> distantRows = r.getDistantRows(path, true);
         return CollectionUtils.get(distantRows, this.getRecordStep().getRequiredItemIndex());
      }
   }

   /**
    * Copy the data at this step from another row into <code>into</code>. Doesn't copy sub record values, i.e.
    * this.step must not have a sub RecordIO.
    * 
    * @param sourceRow
    *           the row to copy data from.
    * @param into
    *           the row to modify.
    */
   public final void put(SQLRowValues sourceRow, SQLRowValues into) {
      // check tables are equal
      ExceptionUtils.requireSame(this.getSource().getElement().getTable(), into.getTable(), "Table of row to modify mismatch");
      // An indexed step with a target copies one element of a list, so sourceRow must belong to
      // the target's table. Any other step copies the whole value from a sibling row, whose table
      // must equal that of into.
      ExceptionUtils.requireSame((this.getTarget() != null && this.getRecordStep().hasItemIndex()) ? this.getTarget().getElement().getTable() : into.getTable(), sourceRow.getTable(), "Data source table mismatch");
      // For a plain value the copy goes through a fresh Record: fillRecord reads the item out of
      // sourceRow and fillRow writes it into into, so the item's conversions apply in both
      // directions.
      if (!this.getItem().hasLink()) {
         final Record newRec = this.getSource().createRecord();
         this.getItem().fillRecord(sourceRow, newRec);
         this.getItem().fillRow(newRec, into);
      } else {
         final SQLElementLink elemLink = this.getItem().getLink();
         if (this.getRecordStep().isReferent()) {
            if (elemLink.isJoin()) {
               throw new UnsupportedOperationException();// TODO
            }
            final List<SQLRowValues> tmp;
            // With an index, into's current referents are kept and only the one at that position
            // is replaced. For example, if into has referents A, B, C and the index is 1, the
            // result is A, sourceRow, C. Without an index, every referent of sourceRow is taken.
            if (this.getRecordStep().hasItemIndex()) {
               tmp = new ArrayList<SQLRowValues>(into.getReferentRows(elemLink.getSingleField()));
               tmp.set(this.getRecordStep().getRequiredItemIndex(), sourceRow);
            } else {
               tmp = new ArrayList<SQLRowValues>(sourceRow.getReferentRows(elemLink.getSingleField()));
            }
            // remove old values before pointing the rows to into
            into.setEmptyReferents(elemLink.getSingleField());
            // Setting the foreign field makes each row point at into, which also moves it away
            // from sourceRow in the case without an index.
            for (final SQLRowValues refRow : tmp) {
               refRow.put(elemLink.getSingleField(), into);
            }

         } else {
            final List<Object> tmp;
            if (elemLink.isJoin()) {
               // With an index, sourceRow is detached from its current owner before it takes the
               // indexed place among into's owned objects. Without one, sourceRow's owned objects
               // are taken and cleared from sourceRow so they can be attached to into.
               if (this.getRecordStep().hasItemIndex()) {
                  // replace the indexed owned object of into by the detached sourceRow
                  tmp = new ArrayList<Object>(elemLink.getOwnedObjects(into));
                  elemLink.detach(sourceRow);
                  tmp.set(this.getRecordStep().getRequiredItemIndex(), sourceRow);
               } else {
                  tmp = elemLink.getOwnedObjects(sourceRow);
                  elemLink.clearOwned(sourceRow);
               }
            } else {
               // A link without a join reaches a single owned object, so no index can apply.
               assert !this.getRecordStep().hasItemIndex() : "Index without a join";
               tmp = elemLink.getOwnedObjects(sourceRow);
            }
            elemLink.setOwnedObjects(into, tmp);
         }
      }
   }

   @Override
   public int hashCode() {
      // Hashes only source and item, a subset of the fields equals compares, so equal steps hash
      // alike. Copies that differ only by index share a hash but stay unequal.
      return Objects.hash(this.source, this.item);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (this.getClass() != obj.getClass())
         return false;
      final RecordStepSQL other = (RecordStepSQL) obj;
      // The step is compared as well, so appendIndex copies with different indexes are not equal.
      if (this.source.equals(other.source))
         if (this.step.equals(other.step))
            if (this.item.equals(other.item))
               return true;
      return false;
   }

   @Override
   public String toString() {
      return this.getClass().getSimpleName() + " " + this.getRecordStep().asString();
   }
}
