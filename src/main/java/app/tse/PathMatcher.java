package app.tse;

import L8.o_2;

import fa.r_2;

import java.util.Set;

import x8.Z_2;

// Compares two paths after trimming whitespace and trailing slashes; falls back
// to a case-insensitive comparison of their last path segments.
public final class PathMatcher {
  public static final PathMatcher INSTANCE = new PathMatcher();
  private static final Set knownIds = Z_2.c(w8.v_2.a(0x1370, 0x505));

  private PathMatcher() {
  }

  public final Set getKnownIds() {
    return knownIds;
  }

  /**
   * True only for that exact pair. Swapping algo and formatVersion gives a different pair.
   */
  public final boolean isKnown(int algo, int formatVersion) {
    return knownIds.contains(w8.v_2.a(algo, formatVersion));
  }

  /**
   * Null, empty or whitespace-only inputs never match. Neither does a path made only of slashes,
   * since trimming leaves it empty.
   */
  public final boolean pathsMatch(String loggedNamespacedPath, String callerBasename) {
    String trimmedCaller;
    String loggedPath = loggedNamespacedPath != null ? r_2.i1(r_2.h1(loggedNamespacedPath).toString(), '/') : null;
    String callerPath = "";
    if (loggedPath == null) {
      loggedPath = "";
    }
    if (callerBasename != null && (trimmedCaller = r_2.i1(r_2.h1(callerBasename).toString(), '/')) != null) {
      callerPath = trimmedCaller;
    }
    if (loggedPath.length() == 0 || callerPath.length() == 0) {
      return false;
    }
    if (o_2.c(loggedPath, callerPath)) {
      return true;
    }
    String loggedName = r_2.Y0(loggedPath, '/', null, 2, null);
    String callerName = r_2.Y0(callerPath, '/', null, 2, null);
    return loggedName.length() > 0 && r_2.A(loggedName, callerName, true);
  }
}
