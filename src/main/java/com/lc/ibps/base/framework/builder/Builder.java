/*
 * Fluent setter chain over one instance, created once in of. Each with call applies its setter to
 * that instance at once, and build returns the same object, so later with calls still change it.
 */
package com.lc.ibps.base.framework.builder;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * 通用对象构建器：Builder.of(X::new).with(X::setA, a).build()。
 */
public class Builder<T> {
	private final T instance;

	private Builder(T instance) {
		this.instance = instance;
	}

	public static <T> Builder<T> of(Supplier<T> constructor) {
		return new Builder<>(constructor.get());
	}

	public <V> Builder<T> with(BiConsumer<? super T, V> setter, V value) {
		setter.accept(instance, value);
		return this;
	}

	public T build() {
		return instance;
	}
}
