package app.tse;

// Random-access file used for TSE block I/O.
public interface BlockFile {
  void writeAt(long offset, byte[] data);

  byte[] readAt(long offset, int length);
}
