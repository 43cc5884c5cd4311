package org.dordanex.record.serialize.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.StringReader;

import org.dordanex.record.serialize.ScalarIO;
import org.dordanex.record.serialize.TypedStringIO;
import org.dordanex.record.spec.Type;

/**
 * TypedStringIO for JSON (via Gson).
 * Record types are written through the RecordSerializer, all other types go to the scalar IO.
 */
public class JSONStringIO implements TypedStringIO {
	/**
	 * One shared Gson built without pretty printing; every instance made through the public
	 * constructors uses it, so null items are always written out.
	 */
	private static final Gson DEFAULT_GSON = createBuilder(false).create(); //Create for pretty=false...

	private final RecordSerializer recordSer;
	private final Gson gson;
	private final TypedStringIO scalarIO;
	private final boolean allowRecordForRef;

	static Gson getDefaultGson() {
		return DEFAULT_GSON;
	}

	static final GsonBuilder createBuilder(boolean prettyPrint) {	
		GsonBuilder res =  new GsonBuilder().serializeNulls(); //Null items are written out explicitly
		if(prettyPrint) {res.setPrettyPrinting();}
		return res;
	}	

	public JSONStringIO(RecordSerializer recordSer) {
		this(recordSer, ScalarIO.getInstance(), true);
	}

	public JSONStringIO(RecordSerializer recordSer, TypedStringIO scalarIO, boolean allowRecordForRef) {
		this(getDefaultGson(), recordSer, scalarIO, allowRecordForRef);
	}
	
	/**
	 * Package-private constructor taking an explicit Gson instance.
	 * @param gson
	 * @param recordSer
	 * @param scalarIO
	 * @param allowRecordForRef
	 */
	JSONStringIO(Gson gson, RecordSerializer recordSer, TypedStringIO scalarIO, boolean allowRecordForRef) {
		this.recordSer = recordSer;
		this.allowRecordForRef = allowRecordForRef;		
		this.gson = gson;
		this.scalarIO = scalarIO;
	}
	

	@Override
	public String toString(Type t, Object o) {
		// A null value stays null rather than becoming the JSON text "null".
		if(o == null) {return null;}
		
		// Record types become a JSON tree through the RecordSerializer and only then text; scalars
		// bypass JSON and go straight to the scalar IO.
		if(t.isRecordType()) {
			return gson.toJson(recordSer.write(t, o, scalarIO, allowRecordForRef));	
		} else {
			return scalarIO.toString(t, o);
		}
	}

	@Override
	public Object fromString(String s, Type t) {
		if(s == null) {return null;}
		
		if(t.isRecordType()) {
			// The reader comes from the configured Gson, so its reader settings apply to parsing;
			// a malformed string fails here before any record is built.
			JsonElement parsed  = new JsonParser().parse(gson.newJsonReader(new StringReader(s)));
			return recordSer.read(t, parsed, scalarIO, allowRecordForRef);
		} else {
			return scalarIO.fromString(s, t);
		}
	}


}
