package app.tse;

import kotlin.jvm.internal.Intrinsics;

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
    kotlin.jvm.internal.StringCompanionObject instance = kotlin.jvm.internal.StringCompanionObject.INSTANCE;
    String str = String.format(Locale.ROOT, "TSE_TAR.%03d", Arrays.copyOf(new Object[]{Integer.valueOf(index + 1)}, 1));
    Intrinsics.checkNotNullExpressionValue(str, "format(...)");
    return str;
  }
}
