/*
 * Holds a parsed response: the counter, the payload and the 2-byte status word. isSuccess is true
 * only for status 0, and payload returns the stored array itself.
 */
package app.tse;

import kotlin.jvm.internal.Intrinsics;

public final class TseResponse {
  private final long counter;
  private final byte[] payload;
  private final int status;

  public TseResponse(long counter, byte[] payload, int status) {
    Intrinsics.checkNotNullParameter(payload, "payload");
    this.counter = counter;
    this.payload = payload;
    this.status = status;
  }

  public final boolean isSuccess() {
    return this.status == 0;
  }

  public final byte[] payload() {
    return this.payload;
  }

  public final int status() {
    return this.status;
  }
}
