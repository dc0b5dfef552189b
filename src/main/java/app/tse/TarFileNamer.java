/*
 * Builds one-based, zero-padded names: index 0 gives TSE_TAR.001, and index 999 gives
 * TSE_TAR.1000.
 */
package app.tse;

import java.util.Locale;

public final class TarFileNamer {
  public static final TarFileNamer INSTANCE = new TarFileNamer();

  private TarFileNamer() {
  }

  public final String tarFileName(int index) {
    return String.format(Locale.ROOT, "TSE_TAR.%03d", index + 1);
  }
}
