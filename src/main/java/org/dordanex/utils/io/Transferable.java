package org.dordanex.utils.io;

import java.io.Serializable;

import org.dordanex.json.JSONAble;

/**
 * Marker interface for things that can be converted to JSON and serialized.
 *
 */
public interface Transferable extends JSONAble, Serializable {}
