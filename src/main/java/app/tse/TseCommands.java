/*
 * Builds raw command byte arrays, each beginning with a one-byte command code and a second byte,
 * followed by length-prefixed fields with one length byte and big-endian numbers. PINs, PUKs and
 * client ids are validated before any byte is written. encodePin and encodeClientId reject bad
 * input with a TseException thrown through sneakyThrow, so most builders need no throws clause.
 */
package app.tse;

import kotlin.jvm.internal.Intrinsics;

// Encoder for the TSE command payloads.
public final class TseCommands {
  public static final TseCommands INSTANCE = new TseCommands();

  private TseCommands() {
  }

  private final byte[] encodePin(String pin) {
    // Accepts 1 to 32 characters, each from '0' to '9' (':' is the character right after '9');
    // anything else raises AUTH_FAILED.
    boolean invalid = pin.length() == 0 || pin.length() > 32;
    for (int index = 0; !invalid && index < pin.length(); index++) {
      char ch = pin.charAt(index);
      if ('0' > ch || ch >= ':') {
        invalid = true;
      }
    }
    if (invalid) {
      // sneakyThrow never returns; the outer throw only ends the branch.
      throw sneakyThrow(new TseException("AUTH_FAILED", "TSE PIN/PUK must be ASCII digits", null));
    }
    return pin.getBytes(kotlin.text.Charsets.UTF_8);
  }

  private final byte[] buildClientCommand(int commandCode, String clientId) {
    byte[] idBytes = encodeClientId(clientId);
    // Layout is code, 0, id length, then the id bytes: with id "A" and code 65 the bytes are 41 00
    // 01 41.
    return new CommandBuilder().appendByte(commandCode).appendByte(0).appendByte(idBytes.length).appendBytes(idBytes).toByteArray();
  }

  /**
   * A negative offset is sent as its two's-complement low four bytes.
   */
  public final byte[] buildReadCertificate(int offset) {
    // The layout is 86 00 followed by four offset bytes, so offset 256 gives 86 00 00 00 01 00.
    return new CommandBuilder().appendByte(0x86).appendByte(0).appendUInt32(offset).toByteArray();
  }

  public final byte[] buildChangePin(TseRoleCode user, String pin, String newPin) {
    Intrinsics.checkNotNullParameter(user, "user");
    Intrinsics.checkNotNullParameter(pin, "pin");
    Intrinsics.checkNotNullParameter(newPin, "newPin");
    byte[] pinBytes = encodePin(pin);
    byte[] newPinBytes = encodePin(newPin);
    // Both PINs are checked before any byte is written. After the role code, each one is sent as
    // its own length byte followed by its ASCII digits.
    return new CommandBuilder().appendByte(0x24).appendByte(0).appendByte(user.getCode()).appendByte(pinBytes.length).appendBytes(pinBytes).appendByte(newPinBytes.length).appendBytes(newPinBytes).toByteArray();
  }

  public final byte[] buildChangePuk(String puk, String newPuk) {
    Intrinsics.checkNotNullParameter(puk, "puk");
    Intrinsics.checkNotNullParameter(newPuk, "newPuk");
    byte[] pukBytes = encodePin(puk);
    byte[] newPukBytes = encodePin(newPuk);
    // Same layout as buildChangePin, but with no role byte.
    return new CommandBuilder().appendByte(0x23).appendByte(0).appendByte(pukBytes.length).appendBytes(pukBytes).appendByte(newPukBytes.length).appendBytes(newPukBytes).toByteArray();
  }

  public final byte[] encodeClientId(String clientId) {
    Intrinsics.checkNotNullParameter(clientId, "clientId");
    int length = clientId.length();
    // Allows 1 to 30 characters from space to '~', excluding '/', ':' and '?'.
    boolean invalid = 1 > length || length >= 31;
    for (int index = 0; !invalid && index < clientId.length(); index++) {
      char ch = clientId.charAt(index);
      if (' ' > ch || ch >= 0x7f || ch == '/' || ch == ':' || ch == '?') {
        invalid = true;
      }
    }
    if (invalid) {
      throw sneakyThrow(new TseException("DEVICE_ERROR", "TSE client id must be 1-30 printable ASCII characters without / : ?", null));
    }
    return clientId.getBytes(kotlin.text.Charsets.UTF_8);
  }

  public final byte[] buildCloseTransaction() {
    return new byte[]{(byte) 0x95, 0};
  }

  public final byte[] buildEnableCtss() {
    return new byte[]{0x60, 0};
  }

  public final byte[] buildEnableExportIfCspTestFails() {
    // Unlike the other fixed commands, the second byte here is 1.
    return new byte[]{0x62, 0x01};
  }

  public final byte[] buildGetSerial() {
    return new byte[]{(byte) 0x83, 0};
  }

  public final byte[] buildInitialize() {
    return new byte[]{0x70, 0};
  }

  public final byte[] buildListClients(int index) {
    return new CommandBuilder().appendByte(0x43).appendByte(0).appendUInt32(index).toByteArray();
  }

  public final byte[] buildListStartedTransactions(int index, String clientId) {
    Intrinsics.checkNotNullParameter(clientId, "clientId");
    // An empty client id is allowed here and is sent as a zero length byte with no id bytes.
    byte[] bytes = clientId.length() == 0 ? new byte[0] : encodeClientId(clientId);
    return new CommandBuilder().appendByte(0x85).appendByte(0).appendUInt32(index).appendByte(bytes.length).appendBytes(bytes).toByteArray();
  }

  public final byte[] buildVerifyPin(TseRoleCode user, String pin) {
    Intrinsics.checkNotNullParameter(user, "user");
    Intrinsics.checkNotNullParameter(pin, "pin");
    byte[] bytes = encodePin(pin);
    return new CommandBuilder().appendByte(32).appendByte(0).appendByte(user.getCode()).appendByte(bytes.length).appendBytes(bytes).toByteArray();
  }

  public final byte[] buildLogout(TseRoleCode user) {
    Intrinsics.checkNotNullParameter(user, "user");
    // Only the code, 0 and the role code are sent; no PIN is included.
    return new byte[]{33, 0, (byte) user.getCode()};
  }

  /**
   * After the id, the transaction number, the process data length, the processType length and a
   * trailing zero are each written as 64-bit big-endian.
   */
  public final byte[] buildTransactionEvent(TransactionEvent event, String clientId, long transactionNumber, int processDataLength, byte[] processType) throws TseException {
    Intrinsics.checkNotNullParameter(event, "event");
    Intrinsics.checkNotNullParameter(clientId, "clientId");
    Intrinsics.checkNotNullParameter(processType, "processType");
    byte[] idBytes = encodeClientId(clientId);
    byte[] command = new CommandBuilder().appendByte(0x90).appendByte(0).appendByte(event.getCode()).appendByte(idBytes.length).appendBytes(idBytes).appendUInt64(transactionNumber).appendUInt64(processDataLength).appendUInt64(processType.length).appendBytes(processType).appendUInt64(0).toByteArray();
    // The size is checked only after building. The fixed part is 36 bytes plus the id, so a
    // 30-byte id leaves room for at most 444 processType bytes.
    if (command.length > 510) {
      throw new TseException("DEVICE_ERROR", "processType too long for one TSE command block", null);
    }
    return command;
  }

  public final byte[] buildRegisterClient(String clientId) {
    Intrinsics.checkNotNullParameter(clientId, "clientId");
    return buildClientCommand(65, clientId);
  }

  public final byte[] buildSelfTest(String clientId) {
    Intrinsics.checkNotNullParameter(clientId, "clientId");
    return buildClientCommand(64, clientId);
  }

  public final byte[] buildUnblockPin(TseRoleCode user, String puk, String newPin) {
    Intrinsics.checkNotNullParameter(user, "user");
    Intrinsics.checkNotNullParameter(puk, "puk");
    Intrinsics.checkNotNullParameter(newPin, "newPin");
    byte[] pukBytes = encodePin(puk);
    byte[] newPinBytes = encodePin(newPin);
    // Same layout as buildChangePin, with the PUK in place of the current PIN and code 34.
    return new CommandBuilder().appendByte(34).appendByte(0).appendByte(user.getCode()).appendByte(pukBytes.length).appendBytes(pukBytes).appendByte(newPinBytes.length).appendBytes(newPinBytes).toByteArray();
  }

  public final byte[] buildSetTime(long utcEpochSeconds) {
    // Seconds are written as a signed 64-bit big-endian value after 80 00.
    return new CommandBuilder().appendByte(0x80).appendByte(0).appendUInt64(utcEpochSeconds).toByteArray();
  }

  // Throws the given exception without declaring it, so public signatures stay free of throws clauses.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original exception is thrown as it is.
    throw (T) thrown;
  }
}
