// Stand-in for the host platform's PermBuilder: builds a bean by calling its setters.
package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class PermBuilder<T> {

	private final T target;

	private PermBuilder(T target) {
		this.target = target;
	}

	public static <T> PermBuilder<T> of(Supplier<T> supplier) {
		return new PermBuilder<>(supplier.get());
	}

	public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
		setter.accept(target, value);
		return this;
	}

	public T build() {
		return target;
	}
}
