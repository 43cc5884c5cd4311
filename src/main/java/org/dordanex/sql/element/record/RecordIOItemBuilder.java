package org.dordanex.sql.element.record;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Objects;

import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.record.spec.RecordItemSpecBuilder;
import org.dordanex.record.spec.Type;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.SQLElementLink.LinkType;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLType;

public final class RecordIOItemBuilder {

    /**
     * To build a record item spec based on the corresponding link.
     *
     * @param ownedLink corresponding link
     * @return link spec, where name is the link name
     */
    protected static final RecordItemSpecBuilder createSpecBuilder(final SQLElementLink ownedLink) {
        final Type type;
        // Two flags give four item types: composition vs reference, crossed with join (a list) vs
        // single; the assert below relies on join always meaning a list type.
        if (ownedLink.getLinkType() == LinkType.COMPOSITION) {
            if (ownedLink.isJoin()) {
                type = Type.RECORD_LIST;
            } else {
                type = Type.RECORD;
            }
        } else {
            if (ownedLink.isJoin()) {
                type = Type.RECORD_REF_LIST;
            } else {
                type = Type.RECORD_REF;
            }
        }
        assert ownedLink.isJoin() == type.isList();
        final RecordItemSpecBuilder builder = new RecordItemSpecBuilder(ownedLink.getName(), type);
        builder.setReferencedSpec(ownedLink.getOwned().getCode());
        // Only parent links are marked required; compositions and plain references may be absent.
        builder.setRequired(ownedLink.getLinkType() == LinkType.PARENT);
        return builder;
    }

    /**
     * To build a record item spec based on the corresponding field. If there's a link from
     * <code>elem</code> on the specified field, the spec is built from that link instead.
     *
     * @param elem the element containing the item
     * @param f    the field of elem
     * @return fields spec, where name is the field name
     */
    protected static final RecordItemSpecBuilder createSpecBuilder(final SQLElement elem, final SQLField f) {
        final Class<?> javaType = f.getType().getJavaType();
        final Type type;
        // A field that carries a link is described by the link, so a foreign key column becomes a
        // record reference rather than its raw key type.
        final SQLElementLink ownedLink = elem.getOwnedLink(f.getName());
        if (ownedLink != null) {
            return createSpecBuilder(ownedLink);
        }

        // Matching is on the exact Java class, so subclasses or primitive classes fall through to
        // the exception below.
        if (String.class == javaType) {
            type = Type.STRING;
        } else if (Integer.class == javaType || Long.class == javaType) {
            type = Type.INTEGER;
        } else if (Float.class == javaType || Double.class == javaType) {
            type = Type.FLOAT;
        } else if (Boolean.class == javaType) {
            type = Type.BOOLEAN;
        } else if (OffsetDateTime.class == javaType) {
            type = Type.OFFSET_DATETIME;
        } else if (javaType == SQLType.getLocalDateTimeClass()) {
            type = Type.DATETIME;
        } else if (javaType == SQLType.getLocalDateClass()) {
            type = Type.DATE;
        } else if (LocalTime.class == javaType) {
            type = Type.TIME;
        } else if (BigDecimal.class == javaType || BigInteger.class == javaType) {
            type = Type.DECIMAL;
        } else {
            throw new IllegalStateException("Unknown type : " + f.getType() + " for " + f.getSQLName());
        }
        final RecordItemSpecBuilder builder = new RecordItemSpecBuilder(f.getName(), type);
        // A size of zero or less means no limit, so MAX_SIZE is only set for positive sizes, e.g.
        // a column of size 50 gets MAX_SIZE 50.
        if (f.getType().getSize() > 0) {
            builder.getValidProps().put("MAX_SIZE", f.getType().getSize());
        }
        if (f.getType().getDecimalDigits() != null) {
            builder.getValidProps().put("DECIMAL_DIGITS", f.getType().getDecimalDigits());
        }
        return builder;
    }

    private final SQLElement elem;
    private final RecordItemSpecBuilder itemSpec;
    private final SQLElementLink link;
    private final SQLField singleField;

    /**
     * Create a new builder.
     *
     * @param elem      the owner of the field/link
     * @param fieldName the name of a field or a link of <code>elem</code>
     */
    public RecordIOItemBuilder(final SQLElement elem, final String fieldName) {
        // Looks up both the link and the table field by the same name; both may exist, and a null
        // field is fine only when a link is found.
        this(elem, elem.getOwnedLink(fieldName), elem.getTable().getField(fieldName));
    }

    /**
     * Create a new builder for this link.
     *
     * @param link the link to take
     */
    public RecordIOItemBuilder(final SQLElementLink link) {
        this(link.getOwner(), link, link.getSingleField());
    }

    /**
     * Either link or singleField may be null but not both; when a link exists it decides the spec
     * and the field is only carried along for getSingleField().
     */
    private RecordIOItemBuilder(final SQLElement elem, final SQLElementLink link, final SQLField singleField) {
        super();
        this.elem = Objects.requireNonNull(elem);
        this.link = link;
        this.singleField = singleField;
        assert this.link != null || this.singleField != null;
        this.itemSpec = this.link != null ? createSpecBuilder(this.link) : createSpecBuilder(this.elem, this.singleField);
    }

    public final RecordItemSpecBuilder getItemSpec() {
        return this.itemSpec;
    }

    public final SQLElementLink getLink() {
        return this.link;
    }

    public final SQLField getSingleField() {
        return this.singleField;
    }

    public final RecordIOItemSQL build() {
        final RecordItemSpec itemSpec = this.getItemSpec().build();
        if (this.getLink() != null) {
            final SQLElementLink elemLink = this.getLink();
            final RecordIOItemSQL res;
            // Composition is tested first, so a joined composition becomes a private list item,
            // not a join item; only non-composition links reach the join check.
            if (elemLink.getLinkType() == LinkType.COMPOSITION) {
                res = new RecordItemSQLPrivate(itemSpec, elemLink);
            } else if (elemLink.isJoin()) {
                res = new RecordItemSQLJoin(itemSpec, elemLink);
            } else {
                res = new RecordItemSQLForeign(itemSpec, elemLink);
            }
            return res;
        } else {
            // With no link, the single field is the only source, guaranteed non-null by the
            // constructor's assert.
            return new RecordItemSQLScalar(itemSpec, this.getSingleField());
        }
    }
}
