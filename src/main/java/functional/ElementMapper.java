/*
 * Single untyped Object-to-Object mapping contract, usable as a lambda target.
 */
package functional;

/** Maps one element of a collection to its rendered form. */
public interface ElementMapper {
    Object map(Object element);
}
