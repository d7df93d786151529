/*
 * Empty marker interface with no methods; implementing it adds only a type tag.
 */
package app.zentatia.support;

public interface ViewerMarker{

}
