/*
 * Accumulates a command in a growable byte buffer. Each append method returns the same builder so
 * calls chain, and toByteArray returns the bytes written so far in call order.
 */
package app.tse;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;

public final class CommandBuilder {
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public final CommandBuilder appendBytes(byte[] value) {
    Intrinsics.checkNotNullParameter(value, "value");
    this.buffer.write(value, 0, value.length);
    return this;
  }

  public final byte[] toByteArray() {
    return this.buffer.toByteArray();
  }

  public final CommandBuilder appendUInt32(long value) {
    // Writes the low 32 bits of value, most significant byte first; any higher bits are dropped.
    int[] shifts = {24, 16, 8, 0};
    for (int index = 0; index < 4; index++) {
      this.buffer.write((int) ((value >> shifts[index]) & 255));
    }
    return this;
  }

  public final CommandBuilder appendUInt64(long value) {
    for (int shift = 56; shift >= 0; shift -= 8) {
      this.buffer.write((int) ((value >> shift) & 255));
    }
    return this;
  }

  public final CommandBuilder appendByte(int value) {
    this.buffer.write(value & 255);
    return this;
  }
}
