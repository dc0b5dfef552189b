/*
 * Maps block-file names to files in one directory and hands out BlockFile handles whose reads and
 * writes go to the NativeBlockFile native functions by full path. open fails with SDK_MISSING when
 * the native library is unavailable, but it does not check that the file exists. exists only asks
 * the filesystem, so it can be true while open still fails.
 */
package app.tse;

import kotlin.jvm.internal.Intrinsics;

import expo.modules.postse.NativeBlockFile;

import java.io.File;

// BlockStorageProvider backed by files in a directory
public final class FileBlockStorage implements BlockStorageProvider {
  private final String path;

  /**
   * Keeps no open stream itself; each call passes the stored path to the native side again.
   */
  private static final class FileBlockHandle implements BlockFile {
    private final String filePath;

    public FileBlockHandle(String filePath) {
      Intrinsics.checkNotNullParameter(filePath, "filePath");
      this.filePath = filePath;
    }

    @Override
    public byte[] readAt(long offset, int length) {
      return NativeBlockFile.nativeReadAt(this.filePath, offset, length);
    }

    @Override
    public void writeAt(long offset, byte[] data) {
      Intrinsics.checkNotNullParameter(data, "data");
      NativeBlockFile.nativeWriteAt(this.filePath, offset, data);
    }
  }

  public FileBlockStorage(String path) {
    Intrinsics.checkNotNullParameter(path, "path");
    this.path = path;
  }

  public String getPath() {
    return this.path;
  }

  @Override
  public BlockFile open(String name) throws TseException {
    Intrinsics.checkNotNullParameter(name, "name");
    if (!NativeBlockFile.INSTANCE.getAvailable()) {
      throw new TseException("SDK_MISSING", "libtsefile is not in this binary", null);
    }
    String directory = getPath();
    String filePath = new File(directory, name).getPath();
    return new FileBlockHandle(filePath);
  }

  @Override
  public boolean exists(String name) {
    Intrinsics.checkNotNullParameter(name, "name");
    return new File(getPath(), name).isFile();
  }
}
