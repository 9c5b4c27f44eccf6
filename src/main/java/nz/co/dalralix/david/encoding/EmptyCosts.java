/*
 * Declares an empty final class with no members of its own.
 */
package nz.co.dalralix.david.encoding;

public final class EmptyCosts {
}
