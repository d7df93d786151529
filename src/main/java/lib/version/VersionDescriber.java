/*
 * Contract for producing a single descriptive version string.
 */
package lib.version;

public interface VersionDescriber{
    public String describe();
}
