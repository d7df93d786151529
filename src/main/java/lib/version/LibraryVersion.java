/*
 * Value pairing a library name with its version string, both final and both required to be
 * non-null. equals and hashCode depend on both fields, so sets keep one entry per distinct pair.
 */
package lib.version;

public final class LibraryVersion extends VersionEntry {

  public final String libraryName;
  public final String version;

  @Override
  public boolean equals(Object obj) {

    if (obj == this) {
      return true;
    }
    if (obj instanceof LibraryVersion) {
      LibraryVersion other = (LibraryVersion) obj;
      return this.libraryName.equals(other.libraryName) && version.equals(other.version);
    }
    return false;

  }

  public LibraryVersion(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public int hashCode() {
    // Combines the hashes of both fields, so objects that are equal under equals get equal hashes.
    return (libraryName.hashCode() ^ 1000003) * 1000003 ^ version.hashCode();
  }

  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + libraryName + ", version=" + version + "}";
  }
}
