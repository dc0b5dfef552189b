package app.tse;

import kotlin.enums.EnumEntries;

public enum AccessState {
  GRANTED,
  MISSING,
  RESTART_REQUIRED;
  private static final /* synthetic */ EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
