// Stand-in for the host platform's QFilter: a condition on entity rows, evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * {@code property cp value} with the operators {@code =}, {@code !=}, {@code in} and {@code not in},
 * joined left to right with further filters by {@code and} / {@code or}.
 */
public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	private final List<QFilter> nests = new ArrayList<>();

	private final List<Boolean> nestIsAnd = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter and(QFilter filter) {
		nests.add(filter);
		nestIsAnd.add(true);
		return this;
	}

	public QFilter or(QFilter filter) {
		nests.add(filter);
		nestIsAnd.add(false);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/**
	 * The stand-in's own evaluation of the filter on one row.
	 */
	public boolean matches(DynamicObject row) {
		boolean result = test(row.get(property));
		for (int i = 0; i < nests.size(); i++) {
			result = nestIsAnd.get(i) ? result && nests.get(i).matches(row) : result || nests.get(i).matches(row);
		}
		return result;
	}

	/**
	 * Whether a row passes every filter of the array (null filters are skipped).
	 */
	public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.matches(row)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean test(Object actual) {
		switch (cp) {
		case "=":
			return same(actual, value);
		case "!=":
		case "<>":
			return !same(actual, value);
		case "in":
			return contains(actual);
		case "not in":
			return !contains(actual);
		default:
			throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
		}
	}

	private boolean contains(Object actual) {
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? List.of((Object[]) value) : List.of(value);
		for (Object v : values) {
			if (same(actual, v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A reference compares by its id, numbers by value, a boolean with {@code "1"} / {@code "true"},
	 * and other values by their text.
	 */
	private static boolean same(Object actual, Object expected) {
		if (actual instanceof DynamicObject) {
			actual = ((DynamicObject) actual).getPkValue();
		}
		if (actual == null || expected == null) {
			return actual == expected;
		}
		if (expected instanceof Boolean || actual instanceof Boolean) {
			return truth(actual) == truth(expected);
		}
		if (actual instanceof Number && expected instanceof Number) {
			return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
		}
		return actual.toString().equals(expected.toString());
	}

	private static boolean truth(Object value) {
		return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
	}
}
