package app.tse;

import L8.o_2;

// TseBlockCodec: frames commands into 512-byte blocks and parses response blocks
public final class TseBlockCodec {
  public static final TseBlockCodec INSTANCE = new TseBlockCodec();

  private TseBlockCodec() {
  }

  /**
   * Writes a big-endian 16-bit length prefix, then the command. The rest of the 512-byte block
   * stays zero.
   */
  public final byte[] frame(byte[] command) {
    o_2.g(command, "command");
    int length = command.length;
    // A limit of 510 keeps the two-byte prefix plus the command within 512 bytes.
    if (2 <= length && length < 511) {
      byte[] block = new byte[512];
      ByteUtils.INSTANCE.writeUInt16(block, 0, command.length);
      x8.n_2.m(command, block, 2, 0, 0, 12, null);
      return block;
    }
    throw new IllegalArgumentException("TSE command must be 2..510 bytes");
  }

  public final long readCounter(byte[] block) {
    o_2.g(block, "block");
    return ByteUtils.INSTANCE.readUInt32(block, 0);
  }

  /**
   * Layout: counter in bytes 0-3, status byte 4, and length R in bytes 5-6. Then come R-2 payload
   * bytes from byte 7 and a 16-bit status.
   */
  public final TseResponse parseResponse(byte[] block) throws TseException {
    o_2.g(block, "block");
    if (block.length != 512) {
      throw new TseException("DEVICE_ERROR", "TSE response is not one block", null, 4, null);
    }
    ByteUtils byteUtils = ByteUtils.INSTANCE;
    int responseLength = byteUtils.readUInt16(block, 5);
    // R counts the payload plus two status bytes, so R=2 means an empty payload.
    if (responseLength < 2 || responseLength + 7 > 512) {
      throw new TseException("DEVICE_ERROR", "TSE response length out of bounds (R=" + responseLength + ")", null, 4, null);
    }
    return new TseResponse(readCounter(block), x8.n_2.r(block, 7, responseLength + 5), byteUtils.readUInt16(block, responseLength + 5));
  }

  public final int readStatus(byte[] block) {
    o_2.g(block, "block");
    return block[4] & 0xff;
  }
}
