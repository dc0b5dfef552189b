/*
 * Exposes a fixed set of seventeen command codes through the singleton INSTANCE; each equals the
 * first byte that one TseCommands builder writes.
 */
package app.tse;

import java.util.Set;

import kotlin.collections.SetsKt;

// Codes of all commands built by TseCommands
public final class CommandCodes {
  public static final CommandCodes INSTANCE = new CommandCodes();
  private static final Set KNOWN_CODES = SetsKt.setOf(new Integer[]{32, 33, 34, 35, 36, 64, 65, 67, 96, 98, 112, 128, 131, 133, 134, 144, 149});

  private CommandCodes() {
  }

  public final Set getKnownCodes() {
    return KNOWN_CODES;
  }
}
