package app.tse;

import L8.o_2;

import java.util.Arrays;
import java.util.Locale;

public final class TarFileNamer {
  public static final TarFileNamer INSTANCE = new TarFileNamer();

  private TarFileNamer() {
  }

  /**
   * The index is zero-based and padded to three digits, so index 0 gives TSE_TAR.001.
   */
  public final String tarFileName(int index) {
    L8.L_2 instance = L8.L_2.a;
    String str = String.format(Locale.ROOT, "TSE_TAR.%03d", Arrays.copyOf(new Object[]{Integer.valueOf(index + 1)}, 1));
    o_2.f(str, "format(...)");
    return str;
  }
}
