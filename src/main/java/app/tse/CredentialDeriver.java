/*
 * Derives three numeric PINs from a credential seed and a 32-byte device serial. The seed is
 * validated first, then SHA-256 is computed over its UTF-8 bytes followed by the serial. Three
 * 8-byte slices of the digest become decimal strings. An invalid seed raises SETUP_UNSUPPORTED
 * through failUnsupported, and a serial of the wrong length raises DEVICE_ERROR.
 */
package app.tse;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.KotlinNothingValueException;

// Deterministische Zugangs-PIN-Ableitung aus Seed und TSE-Seriennummer.
public final class CredentialDeriver {
  public static final CredentialDeriver INSTANCE = new CredentialDeriver();

  private CredentialDeriver() {
  }

  private final String derivePin(byte[] digest, int offset, int length) {
    // Reads 8 digest bytes as an unsigned number and keeps its last length decimal digits,
    // left-padded with zeros: a slice worth 1234567 with length 6 gives "234567", and one worth 42
    // gives "000042".
    String number = new BigInteger(1, kotlin.collections.ArraysKt.copyOfRange(digest, offset, offset + 8)).mod(BigInteger.TEN.pow(length)).toString();
    return StringsKt.padStart(number, length, '0');
  }

  private final Void failUnsupported(String step, String reason) throws TseException {
    throw new TseException("SETUP_UNSUPPORTED", "Swissbit setup step '" + step + "' cannot run: " + reason + " (swissbit-protokol.md \u00a79.3)", null);
  }

  public final Credentials deriveCredentials(String credentialSeed, byte[] serial) throws TseException, NoSuchAlgorithmException {
    Intrinsics.checkNotNullParameter(serial, "serial");
    if (credentialSeed == null || credentialSeed.length() == 0) {
      failUnsupported("derive_initial_credentials", "the setup carries no credential seed");
      // Never reached, since failUnsupported always throws.
      throw new KotlinNothingValueException();
    }
    boolean invalid = credentialSeed.length() > 32;
    for (int index = 0; !invalid && index < credentialSeed.length(); index++) {
      char ch = credentialSeed.charAt(index);
      if (' ' > ch || ch >= 0x7f) {
        invalid = true;
      }
    }
    if (invalid) {
      failUnsupported("derive_initial_credentials", "the credential seed is not 1-32 printable ASCII characters");
      throw new KotlinNothingValueException();
    }
    if (serial.length != 32) {
      throw new TseException("DEVICE_ERROR", "TSE serial is not 32 bytes", null);
    }
    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
    byte[] bytes = credentialSeed.getBytes(kotlin.text.Charsets.UTF_8);
    messageDigest.update(bytes);
    byte[] digest = messageDigest.digest(serial);
    // Digest bytes 0-7 give the 6-digit value passed as puk, bytes 8-15 the adminPin and bytes
    // 16-23 the timeAdminPin, following the Credentials parameter order.
    return new Credentials(derivePin(digest, 0, 6), derivePin(digest, 8, 5), derivePin(digest, 16, 5));
  }
}
