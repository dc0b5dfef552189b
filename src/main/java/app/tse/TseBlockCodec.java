/*
 * Wraps commands into zero-filled 512-byte blocks and splits 512-byte response blocks into a
 * counter, a payload and a status word.
 */
package app.tse;

import kotlin.jvm.internal.Intrinsics;

// TseBlockCodec: frames commands into 512-byte blocks and parses response blocks
public final class TseBlockCodec {
  public static final TseBlockCodec INSTANCE = new TseBlockCodec();

  private TseBlockCodec() {
  }

  public final byte[] frame(byte[] command) {
    Intrinsics.checkNotNullParameter(command, "command");
    int length = command.length;
    // Accepts 2 to 510 bytes. The block starts with the big-endian length, so a 3-byte command
    // gives bytes 00 03 followed by the command.
    if (2 <= length && length < 511) {
      byte[] block = new byte[512];
      ByteUtils.INSTANCE.writeUInt16(block, 0, command.length);
      kotlin.collections.ArraysKt.copyInto(command, block, 2, 0, command.length);
      return block;
    }
    throw new IllegalArgumentException("TSE command must be 2..510 bytes");
  }

  public final long readCounter(byte[] block) {
    Intrinsics.checkNotNullParameter(block, "block");
    return ByteUtils.INSTANCE.readUInt32(block, 0);
  }

  public final TseResponse parseResponse(byte[] block) throws TseException {
    Intrinsics.checkNotNullParameter(block, "block");
    if (block.length != 512) {
      throw new TseException("DEVICE_ERROR", "TSE response is not one block", null);
    }
    // Layout: bytes 0-3 hold the counter, byte 4 the status byte read by readStatus, and bytes 5-6
    // the length R. The next R bytes hold the payload followed by a 2-byte status word.
    int responseLength = ByteUtils.INSTANCE.readUInt16(block, 5);
    if (responseLength < 2 || responseLength + 7 > 512) {
      throw new TseException("DEVICE_ERROR", "TSE response length out of bounds (R=" + responseLength + ")", null);
    }
    // With R = 2 the payload is empty and the status word sits at bytes 7-8.
    return new TseResponse(readCounter(block), kotlin.collections.ArraysKt.copyOfRange(block, 7, responseLength + 5), ByteUtils.INSTANCE.readUInt16(block, responseLength + 5));
  }

  public final int readStatus(byte[] block) {
    Intrinsics.checkNotNullParameter(block, "block");
    return block[4] & 0xff;
  }
}
