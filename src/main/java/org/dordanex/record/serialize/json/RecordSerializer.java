/*
 * Converts records and their items to and from Gson JSON trees, driven by each item's Type. write
 * and read dispatch on that Type. Records become objects with "spec", an optional "key" and
 * "items". References become spec/key objects, or inline records when allowRecordForRef is set.
 * Lists become arrays, and every other value becomes a JSON string through the passed
 * TypedStringIO. writeRecord and readRecord call write and read for each item, so nested records
 * recurse. Specs are resolved by name through specGetter, and keys are converted to text by the
 * StringIO that keyIOGetter gives for each spec.
 */
package org.dordanex.record.serialize.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.dordanex.record.Record;
import org.dordanex.record.RecordKey;
import org.dordanex.record.RecordManager;
import org.dordanex.record.RecordRef;
import org.dordanex.record.serialize.Serializer;
import org.dordanex.record.serialize.TypedStringIO;
import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.record.spec.RecordSpec;
import org.dordanex.record.spec.SpecGetter;
import org.dordanex.record.spec.Type;
import org.dordanex.utils.cc.ConstantFunction;
import org.dordanex.utils.io.string.StringIO;

public class RecordSerializer implements Serializer<JsonElement> {

	/**
	 * Chooses the key StringIO per spec; the constructors taking a single StringIO wrap it in a
	 * ConstantFunction, so every spec then shares that one IO.
	 */
	private final Function<? super RecordSpec,StringIO> keyIOGetter;
	private final SpecGetter specGetter;

	public RecordSerializer(StringIO keySerializer, RecordManager mngr) {
		this(keySerializer, mngr.getSpecGetter());
	}

	public RecordSerializer(StringIO keySerializer, RecordSpec... specs) { //Convenience for use without RecordManager
		this(keySerializer, SpecGetter.create(specs));
	}

	public RecordSerializer(StringIO keySerializer, SpecGetter specGetter) {
		this(ConstantFunction.create(keySerializer), specGetter);
	}

	
	/**
	 * @param keySerializer gives the key IO for a record spec
	 * @param specGetter
	 */
	public RecordSerializer(Function<? super RecordSpec,StringIO> keySerializer, SpecGetter specGetter) { 
		this.keyIOGetter = Objects.requireNonNull(keySerializer, "Missing key serializer");
		this.specGetter = Objects.requireNonNull(specGetter, "Missing RecordSpec function");
	}

	private final RecordSpec getSpec(String specName) {
		return specGetter.get(specName);
	}
	
	private final StringIO getKeyIO(RecordSpec spec) {
		// Fails here with a message naming the spec when the getter yields no IO, instead of
		// failing later during key conversion.
		return Objects.requireNonNull(keyIOGetter.apply(spec), ()->("IO not found for " + spec));
	}

	@Override
	public JsonElement write(Type type, Object o, TypedStringIO ser, boolean allowRecordForRef) {
		final JsonElement itemJSON; 
		// Null is checked before the type, so a null value of any type, record types included, is
		// written as JsonNull.
		if (o == null) {
			itemJSON = JsonNull.INSTANCE;
		} else if (type == Type.RECORD) {
			itemJSON = writeRecord((Record)o, ser, allowRecordForRef);						
		} else if (type == Type.RECORD_REF) {
			itemJSON = createRef(o, ser, allowRecordForRef);			
		} else if (type == Type.RECORD_LIST) {
			List<?> l = (List<?>)o;
			JsonArray json = new JsonArray();
			for(Object i : l) {
				json.add(writeRecord((Record) i, ser, allowRecordForRef));
			}
			itemJSON = json;
		} else if (type == Type.RECORD_REF_LIST) {
			List<?> l = (List<?>)o;
			JsonArray json = new JsonArray();
			for (Object i : l) {
				json.add(createRef(i, ser, allowRecordForRef));
			}
			itemJSON = json;
		} else {
			assert(!type.isRecordType());
			// Non-record values are always written as JSON string primitives, because ser.toString
			// yields text; read parses them back with getAsString.
			itemJSON = new JsonPrimitive(ser.toString(type,o));
		}
		return itemJSON;
	}

	final JsonObject writeRecord(Record r, TypedStringIO ser, boolean allowRecordForRef) {
		String specName = r.getSpecName();
		RecordSpec spec = getSpec(specName);
		RecordKey key = r.getKey();
		
		JsonObject res = new JsonObject();
		res.addProperty("spec", specName);
		// The key is written only when the record has one; readRecord takes a missing "key" member
		// as a null key.
		if (key != null) {
			res.addProperty("key", getKeyIO(spec).toString(key.getValue()));
		}

		JsonObject items = new JsonObject();				
		for(Map.Entry<String, Object> e : r.getItems().entrySet()) {
			String itemName = e.getKey();			
			Object itemValue = e.getValue();
			// The type comes from the spec rather than from the value, so each item is written
			// according to its declared type.
			Type itemType = spec.getItems().get(itemName).getType();
			items.add(itemName, write(itemType,itemValue,ser,allowRecordForRef));
		}			
		res.add("items", items);

		return res;
	}

	/**
	 * Writes a reference (spec and key); with allowRecordForRef a Record is written inline instead.
	 * @param o
	 * @param ser
	 * @param allowRecordForRef
	 * @return
	 */
	private JsonObject createRef(Object o, TypedStringIO ser, boolean allowRecordForRef) {
		String specName;
		RecordKey key;
		if(o instanceof Record) {
			Record rec = (Record)o;			
			// An inline record carries its full items; without allowRecordForRef only its spec
			// name and required key are kept.
			if(allowRecordForRef) {
				 return writeRecord(rec,ser,allowRecordForRef);
			}
			specName = rec.getSpecName();
			key = rec.getRequiredKey();
		} else {
			//Else create from RecordRef!!!
			RecordRef ref = (RecordRef)o;
			specName = ref.getSpecName();
			key = ref.getKey();
		}
		
		RecordSpec spec = getSpec(specName);
		JsonObject refJSON = new JsonObject();		
		refJSON.addProperty("spec", specName);
		refJSON.addProperty("key", getKeyIO(spec).toString(key.getValue()));
		return refJSON;
	}

	/**
	 * Reads a reference; with allowRecordForRef an object with items is read as an inline Record.
	 * @param jsonRef
	 * @param ser
	 * @param allowRecordForRef
	 * @return
	 */
	private Object createRef(JsonObject jsonRef, TypedStringIO ser, boolean allowRecordForRef) {
		// The inline form is recognised by its "items" member, which writeRecord always adds and a
		// plain reference never has.
		if(allowRecordForRef && jsonRef.has("items")) {
			//Non-reference, presumed to be inline!!!
			return readRecord(jsonRef, ser, allowRecordForRef);			
		} else {
			RecordSpec spec = getSpec(jsonRef.get("spec").getAsString());
			RecordKey key = new RecordKey(((getKeyIO(spec)).fromString(jsonRef.get("key").getAsString())));
			return new RecordRef(spec.getName(), key);			
		}
	}
	
	@Override
	public Object read(Type itemType, JsonElement jsonItem, TypedStringIO ser, boolean allowRecordForRef) {
		Object itemValue;
		// A member absent from the JSON (null) and an explicit JSON null are both read as a null
		// value.
		if (jsonItem == null || jsonItem == JsonNull.INSTANCE) {		
			itemValue = null;		
		} else if (itemType == Type.RECORD) {
			itemValue = readRecord((JsonObject)jsonItem, ser, allowRecordForRef);
		} else if (itemType == Type.RECORD_REF) {
			itemValue = createRef((JsonObject)jsonItem, ser, allowRecordForRef);
		} else if (itemType == Type.RECORD_LIST) {
			JsonArray jsonList = (JsonArray)jsonItem;
			List<Record> l = new ArrayList<>(jsonList.size());
			for(JsonElement i : jsonList) {
				l.add(readRecord((JsonObject)i, ser, allowRecordForRef));
			}
			itemValue = l;
		} else if (itemType == Type.RECORD_REF_LIST) {
			JsonArray jsonList = (JsonArray)jsonItem;
			List<Object> l = new ArrayList<>(jsonList.size());
			for (JsonElement i : jsonList) {
				l.add(createRef((JsonObject)i, ser, allowRecordForRef));
			}
			itemValue = l;
		} else { //Else *all* others...
			assert(!itemType.isRecordType());
			// Mirrors write: scalar values are stored as JSON text and handed to ser together with
			// the target type.
			itemValue = ser.fromString(jsonItem.getAsString(),itemType);
		}
		return itemValue;
	}

	
	final Record readRecord(JsonObject json, TypedStringIO ser, boolean allowRecordForRef) {
		String specName = json.get("spec").getAsString();
		RecordSpec spec = getSpec(specName);
		JsonElement jsonKey = json.get("key");
		RecordKey key;
		if(jsonKey == null) {
			key = null;
		} else {
			// The key text is parsed with the key IO of the record's own spec, the same IO
			// writeRecord used to produce it.
			key = new RecordKey(getKeyIO(spec).fromString(jsonKey.getAsString()));
		}	
		Record res = new Record(specName, key);
		// "items" is mandatory even for a record without items, whereas "key" is optional.
		JsonObject jsonItems = Objects.requireNonNull(json.getAsJsonObject("items"),"Missing items key");
		for(Map.Entry<String,JsonElement> e : jsonItems.entrySet()) { 
			String itemName = e.getKey();	
			JsonElement jsonItem = e.getValue();
			RecordItemSpec itemSpec = spec.getItems().get(itemName);
			Type itemType = itemSpec.getType();
			
			Object itemValue = read(itemType, jsonItem, ser, allowRecordForRef);
			// The item spec must accept the value read, for example a referenced record of the
			// expected spec; otherwise the whole read fails with IllegalArgumentException.
			if(!itemSpec.isReferencedSpec(itemValue)) {
				throw new IllegalArgumentException("Invalid spec, expected " + itemSpec + " but got " + itemValue);
			}
			// Only items present in the JSON are put; items missing from it are left unset on the
			// new record.
			res.getItems().put(itemName, itemValue);
		}
		return res; 	
	}
	

}
