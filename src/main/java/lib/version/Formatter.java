/*
 * Generic contract for turning a value of type T into a string.
 */
package lib.version;

public interface Formatter<T> {
    public String format(T src);
}
