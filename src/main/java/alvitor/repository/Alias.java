package alvitor.repository;

import java.util.Arrays;

/**
 * An alias (the bytes that name a repository entry) compared by content, so that it can be
 * looked up in collections. It also equals a raw byte[] with the same content.
 */
final class Alias {

	private final byte[] alias;

	Alias(byte[] alias) {
		this.alias = alias.clone();
	}

	public boolean equals(Object o) {
		if (o instanceof byte[])
			return Arrays.equals(alias, (byte[]) o);
		return o instanceof Alias && Arrays.equals(alias, ((Alias) o).alias);
	}

	public int hashCode() {
		return Arrays.hashCode(alias);
	}

	public String toString() {
		return new String(alias);
	}
}
