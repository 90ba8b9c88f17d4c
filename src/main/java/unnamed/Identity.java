/*
 * Base type that makes every subclass supply its own equals.
 */
package unnamed;

public abstract class Identity {
	public abstract boolean equals(Object o);
}
