package org.dordanex.utils.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.dordanex.utils.CollectionUtils;

/**
 * Builder for {@link DateTimeFormat}s.
 */
public final class DateTimeFormatBuilder {
	
	/**
	 * Build a {@link DateTimeFormat} given literal strings
	 * (and other objects converted via {@link Object#toString()}) 
	 * and {@link DateTimeFormatComponent}s.
	 */
	public static final DateTimeFormat build(Object...components) {
		// Non-component objects, such as strings, become literals through toString; a null element
		// throws NullPointerException.
		final DateTimeFormatBuilder res = new DateTimeFormatBuilder(components.length);
		for (Object o : components) {
			if (o instanceof DateTimeFormatComponent) res.add((DateTimeFormatComponent)o);
			else res.addLiteral(o.toString());
		}
		return res.build();
	}
	
	/**
	 * Build a {@link DateTimeSkeleton} given {@link DateProp}s.
	 */
	public static final DateTimeSkeleton buildSkeleton(DateProp...components) {
		return new DateTimeSkeleton(CollectionUtils.toImmutableList(components));
	}

	private final List<DateTimeFormatComponent> components;

	/**
	 * Becomes false as soon as a literal is added, and only clear() resets it; add() with a
	 * non-literal keeps it.
	 */
	private boolean onlyDateProp = true;
	
	public DateTimeFormatBuilder() {
		this(8);
	}
	
	public DateTimeFormatBuilder(int initialCapacity) {
		this.components = new ArrayList<>(initialCapacity);
	}
	
	public final boolean isEmpty() {
		return this.components.isEmpty();
	}
	
	public final void clear() {
		this.components.clear();
		this.onlyDateProp = true;
	}
	
	public final DateTimeFormatBuilder add(DateTimeFormatComponent comp) {
		this.components.add(comp);
		if (comp instanceof DateTimeFormat.Literal) this.onlyDateProp = false;
		return this;
	}
	
	public final DateTimeFormatBuilder addLiteral(String s) {
		this.components.add(new DateTimeFormat.Literal(s));
		this.onlyDateProp = false;
		return this;
	}
	
	public final DateTimeFormat build() {
		return new DateTimeFormat(this.components);
	}
	
	/** 
	 * Build or throw a {@link IllegalStateException} if not only {@link DateProp}s.
	 */
	@SuppressWarnings("null")
	public final DateTimeSkeleton buildSkeleton() {
		// A skeleton may only hold DateProps, so any literal makes this fail.
		if (!this.onlyDateProp) throw new IllegalStateException("Not only DateProp");
		// The list is copied, so later changes to this builder do not show in the skeleton.
		return new DateTimeSkeleton(
				Collections.unmodifiableList(new ArrayList<>(
						CollectionUtils.castList(Objects.requireNonNull(components),DateProp.class))));
	}

}
