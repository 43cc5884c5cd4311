package com.belmeren;

import com.belmeren.function.desktop.EditFile;
import com.belmeren.function.desktop.OpenFile;
import com.belmeren.function.desktop.ShowMessage;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Knows the node types by name, so that a graph can be written to JSON and rebuilt from it.
 */
public class Engine {

    private final Map<String, Class<? extends Node>> types = new HashMap<>();
    private final Map<Class<? extends Node>, String> names = new HashMap<>();

    public Engine() {
        register("OpenFile", OpenFile.class);
        register("EditFile", EditFile.class);
        register("ShowMessage", ShowMessage.class);
    }

    /**
     * @param type a node class with a public constructor without argument.
     */
    public void register(String name, Class<? extends Node> type) {
        this.types.put(name, type);
        this.names.put(type, name);
    }

    /**
     * @return the names of the node types, sorted.
     */
    public Set<String> getTypeNames() {
        return new TreeSet<>(this.types.keySet());
    }

    public String getTypeName(Node node) {
        final String name = this.names.get(node.getClass());
        if (name == null) {
            throw new IllegalArgumentException("unregistered node type : " + node.getClass().getName());
        }
        return name;
    }

    public Node createNode(String name) {
        final Class<? extends Node> type = this.types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("unknown node type : " + name);
        }
        try {
            return type.getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            throw new IllegalStateException("cannot create node " + name, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("cannot create node " + name, e.getCause());
        }
    }
}
