/*
 * Stateless byte helpers reached through the singleton INSTANCE: Base64 and lowercase hex
 * encoding, reading a zero-terminated UTF-8 string, big-endian unsigned integer reads and a 16-bit
 * write. The wider reads are built from the narrower ones, so every multi-byte value is most
 * significant byte first.
 */
package app.tse;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import java.util.Iterator;

public final class ByteUtils {
  public static final ByteUtils INSTANCE = new ByteUtils();

  private ByteUtils() {
  }

  public final String toBase64(byte[] b) {
    Intrinsics.checkNotNullParameter(b, "b");
    StringBuilder sb = new StringBuilder(((b.length + 2) / 3) * 4);
    // Encodes each 3-byte group as four characters of the standard Base64 alphabet, and fills a
    // short final group with zero bits and '=' padding. For the single byte 0x4D, 0x4D>>>2 = 19
    // gives 'T' and (0x4D&3)<<4 = 16 gives 'Q', followed by '==', so the result is "TQ==". The
    // capacity ((1+2)/3)*4 = 4 fits it exactly.
    for (int index = 0; index < b.length; index += 3) {
      int first = b[index] & 255;
      int secondIndex = index + 1;
      int second = secondIndex < b.length ? b[secondIndex] & 255 : 0;
      int thirdIndex = index + 2;
      int third = thirdIndex < b.length ? b[thirdIndex] & 255 : 0;
      sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(first >>> 2));
      sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(((first & 3) << 4) | (second >>> 4)));
      sb.append(secondIndex < b.length ? "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(((second & 15) << 2) | (third >>> 6)) : '=');
      sb.append(thirdIndex < b.length ? "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(third & 63) : '=');
    }
    return sb.toString();
  }

  // Decodes up to length bytes from offset, stopping at the first zero byte.
  public final String readCString(byte[] b, int offset, int length) {
    Integer next;
    Intrinsics.checkNotNullParameter(b, "b");
    int limit = offset + length;
    Iterator<Integer> it = RangesKt.until(offset, Math.min(b.length, limit)).iterator();
    while (true) {
      if (!it.hasNext()) {
        next = null;
        break;
      }
      next = it.next();
      if (b[next] == 0) {
        break;
      }
    }
    // With no zero byte, the string runs to offset+length, clamped to the end of the array.
    int end = next != null ? next : Math.min(b.length, limit);
    return new String(b, offset, end - offset, kotlin.text.Charsets.UTF_8);
  }

  public final String toHex(byte[] b) {
    Intrinsics.checkNotNullParameter(b, "b");
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte value : b) {
      sb.append("0123456789abcdef".charAt((value & 255) >>> 4));
      sb.append("0123456789abcdef".charAt(value & 15));
    }
    return sb.toString();
  }

  public final void writeUInt16(byte[] b, int offset, int value) {
    Intrinsics.checkNotNullParameter(b, "b");
    // Keeps only the low 16 bits of value, high byte first.
    b[offset] = (byte) (value >> 8);
    b[offset + 1] = (byte) value;
  }

  public final int readUInt16(byte[] b, int offset) {
    Intrinsics.checkNotNullParameter(b, "b");
    return (readUInt8(b, offset) << 8) | readUInt8(b, offset + 1);
  }

  public final long readUInt32(byte[] b, int offset) {
    Intrinsics.checkNotNullParameter(b, "b");
    return ((long) readUInt16(b, offset) << 16) | readUInt16(b, offset + 2);
  }

  public final long readUInt64(byte[] b, int offset) {
    Intrinsics.checkNotNullParameter(b, "b");
    // A first byte of 0x80 or more sets the sign bit, so such values come back negative.
    return (readUInt32(b, offset) << 32) | readUInt32(b, offset + 4);
  }

  public final int readUInt8(byte[] b, int offset) {
    Intrinsics.checkNotNullParameter(b, "b");
    return b[offset] & 255;
  }
}
