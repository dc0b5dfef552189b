package app.tse;

import L8.o_2;

import expo.modules.postse.NativeBlockFile;

import java.io.File;

// BlockStorageProvider backed by files in a directory
public final class FileBlockStorage implements BlockStorageProvider {
  private final String path;

  private static final class FileBlockHandle implements BlockFile {
    private final String filePath;

    public FileBlockHandle(String filePath) {
      o_2.g(filePath, "filePath");
      this.filePath = filePath;
    }

    @Override
    public byte[] readAt(long offset, int length) {
      // Every read and write hands the path to native code. No open file is kept between calls.
      return NativeBlockFile.nativeReadAt(this.filePath, offset, length);
    }

    @Override
    public void writeAt(long offset, byte[] data) {
      o_2.g(data, "data");
      NativeBlockFile.nativeWriteAt(this.filePath, offset, data);
    }
  }

  public FileBlockStorage(String path) {
    o_2.g(path, "path");
    this.path = path;
  }

  public String getPath() {
    return this.path;
  }

  @Override
  public BlockFile open(String name) throws TseException {
    o_2.g(name, "name");
    if (!NativeBlockFile.INSTANCE.getAvailable()) {
      throw new TseException("SDK_MISSING", "libtsefile is not in this binary", null, 4, null);
    }
    String directory = getPath();
    String filePath = new File(directory, name).getPath();
    o_2.f(filePath, "getPath(...)");
    return new FileBlockHandle(filePath);
  }

  @Override
  public boolean exists(String name) {
    o_2.g(name, "name");
    // Only a regular file counts. A directory with that name gives false.
    return new File(getPath(), name).isFile();
  }
}
