package lib.version;

import com.google.auto.value.AutoValue;

/**
 * Base type of the registered library version entries.
 */
@AutoValue
public abstract class VersionEntry {

}
