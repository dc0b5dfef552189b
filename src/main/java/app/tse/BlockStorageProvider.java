package app.tse;

// BlockStorageProvider is the storage boundary for the native TSE block files.
public interface BlockStorageProvider {
  /**
   * Implementations may throw instead of returning a handle, e.g. when native file support is
   * absent.
   */
  BlockFile open(String name) throws TseException;

  boolean exists(String name);
}
