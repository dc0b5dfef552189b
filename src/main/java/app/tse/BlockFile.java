package app.tse;

// Random-access file used for TSE block I/O.
public interface BlockFile {
  void writeAt(long offset, byte[] data);

  byte[] readAt(long offset, int length);

  public abstract static class DefaultImpls {
    /**
     * Uses length 1 when bit 2 of the mask is set. A non-null marker always throws before any
     * read.
     */
    public static /* synthetic */ byte[] read$default(BlockFile blockFile, long offset, int length, int mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: read");
      }
      if ((mask & 2) != 0) {
        length = 1;
      }
      return blockFile.readAt(offset, length);
    }
  }
}
