/*
 * Holds the three derived secrets as strings. The constructor takes puk first, then adminPin, then
 * timeAdminPin, which differs from the field order, so callers must follow the parameter order.
 */
package app.tse;

import kotlin.jvm.internal.Intrinsics;

public final class Credentials {
  private final String adminPin;
  private final String puk;
  private final String timeAdminPin;

  public Credentials(String puk, String adminPin, String timeAdminPin) {
    Intrinsics.checkNotNullParameter(puk, "puk");
    Intrinsics.checkNotNullParameter(adminPin, "adminPin");
    Intrinsics.checkNotNullParameter(timeAdminPin, "timeAdminPin");
    this.puk = puk;
    this.adminPin = adminPin;
    this.timeAdminPin = timeAdminPin;
  }

  public final String getAdminPin() {
    return this.adminPin;
  }

  public final String getPuk() {
    return this.puk;
  }

  public final String getTimeAdminPin() {
    return this.timeAdminPin;
  }
}
