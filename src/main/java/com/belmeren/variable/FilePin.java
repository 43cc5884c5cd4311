package com.belmeren.variable;

import com.belmeren.DataPin;
import com.belmeren.Node;

import java.io.File;

/**
 * Data pin carrying a File, stored in the graph JSON as its path.
 */
public class FilePin extends DataPin {

    public FilePin(Node node, String name, PinMode mode) {
        super(node, name, mode);
    }

    @Override
    protected Object toJSONValue(Object v) {
        // Null maps to null both ways, and the path is kept as given, relative or absolute.
        return v == null ? null : ((File) v).getPath();
    }

    @Override
    protected Object fromJSONValue(Object v) {
        return v == null ? null : new File((String) v);
    }
}
