/*
 * Round-trips a record tree through JSON. The tree is an invoice with a string item, a list of
 * line records and a nested customer record. The serializer is given all three specs so it can
 * follow the referenced specs, and it writes keys with a long number format.
 */
package org.dordanex.record.serialize.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.dordanex.record.Record;
import org.dordanex.record.RecordKey;
import org.dordanex.record.RecordList;
import org.dordanex.record.spec.RecordItemSpecBuilder;
import org.dordanex.record.spec.RecordSpec;
import org.dordanex.record.spec.Type;
import org.dordanex.utils.io.string.NumberStringIO;
import org.junit.Test;

public class RecordSerializerTest {
  @Test
  public void recordWrittenToJSONReadsBackEqual() {
    final RecordSpec invoice = new RecordSpec("invoice", Arrays.asList(new RecordItemSpecBuilder("number", Type.STRING).build(),
        new RecordItemSpecBuilder("lines", Type.RECORD_LIST).setReferencedSpec("line").build(),
        new RecordItemSpecBuilder("customer", Type.RECORD).setReferencedSpec("customer").build()));
    final RecordSpec line = new RecordSpec("line", Arrays.asList(new RecordItemSpecBuilder("qty", Type.INTEGER).build()));
    final RecordSpec customer = new RecordSpec("customer", Arrays.asList(new RecordItemSpecBuilder("name", Type.STRING).build()));
    // The specs are registered together so that the invoice's references to "line" and "customer"
    // resolve when the JSON is read back.
    final RecordSerializer ser = new RecordSerializer(NumberStringIO.getLong(), invoice, line, customer);

    final Record l1 = new Record("line", new RecordKey(7L));
    l1.getItems().put("qty", 3L);
    // The second line has a null key and a null quantity, so the round trip must also keep a
    // missing key and a null item.
    final Record l2 = new Record("line", null);
    l2.getItems().put("qty", null);
    final Record c = new Record("customer", new RecordKey(5L));
    c.getItems().put("name", "Dupont");
    final Record r = new Record("invoice", new RecordKey(12L));
    r.getItems().put("number", "F-1");
    r.getItems().put("lines", RecordList.fromArray(l1, l2));
    r.getItems().put("customer", c);

    final JSONStringIO io = new JSONStringIO(ser);
    final String json = io.toString(Type.RECORD, r);
    // Equality covers the whole tree, so the key, every item and each nested record must come back
    // unchanged.
    assertEquals(r, io.fromString(json, Type.RECORD));
  }
}
