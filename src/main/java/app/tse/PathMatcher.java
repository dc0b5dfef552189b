package app.tse;

import kotlin.text.StringsKt;

import java.util.Set;

import kotlin.collections.SetsKt;

// Compares two paths after trimming whitespace and trailing slashes; falls back
// to a case-insensitive comparison of their last path segments.
public final class PathMatcher {
  public static final PathMatcher INSTANCE = new PathMatcher();
  private static final Set knownIds = SetsKt.setOf(kotlin.TuplesKt.to(0x1370, 0x505));

  private PathMatcher() {
  }

  public final Set getKnownIds() {
    return knownIds;
  }

  /**
   * True only for that exact pair. Swapping vendorId and productId gives a different pair.
   */
  public final boolean isKnown(int vendorId, int productId) {
    return knownIds.contains(kotlin.TuplesKt.to(vendorId, productId));
  }

  /**
   * Null, empty or whitespace-only inputs never match. Neither does a path made only of slashes,
   * since trimming leaves it empty.
   */
  public final boolean pathsMatch(String loggedNamespacedPath, String callerBasename) {
    String loggedPath = loggedNamespacedPath != null ? StringsKt.trimEnd(StringsKt.trim((CharSequence) loggedNamespacedPath).toString(), '/') : "";
    String callerPath = callerBasename != null ? StringsKt.trimEnd(StringsKt.trim((CharSequence) callerBasename).toString(), '/') : "";
    if (loggedPath.length() == 0 || callerPath.length() == 0) {
      return false;
    }
    if (loggedPath.equals(callerPath)) {
      return true;
    }
    String loggedName = StringsKt.substringAfterLast(loggedPath, '/', loggedPath);
    String callerName = StringsKt.substringAfterLast(callerPath, '/', callerPath);
    return loggedName.length() > 0 && StringsKt.equals(loggedName, callerName, true);
  }
}
