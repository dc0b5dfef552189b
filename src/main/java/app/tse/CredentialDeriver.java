package app.tse;

import L8.o_2;

import fa.r_2;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import w8.g_2;

// Deterministische Zugangs-PIN-Ableitung aus Seed und TSE-Seriennummer.
public final class CredentialDeriver {
  public static final CredentialDeriver INSTANCE = new CredentialDeriver();

  private CredentialDeriver() {
  }

  /**
   * Reads eight digest bytes as an unsigned number, reduces it mod 10^length and left-pads with
   * zeros. A remainder of 42 with length 5 gives 00042.
   */
  private final String derivePin(byte[] digest, int offset, int length) {
    String string = new BigInteger(1, x8.n_2.r(digest, offset, offset + 8)).mod(BigInteger.TEN.pow(length)).toString();
    o_2.f(string, "toString(...)");
    return r_2.t0(string, length, '0');
  }

  private final Void failUnsupported(String step, String reason) throws TseException {
    throw new TseException("SETUP_UNSUPPORTED", "Swissbit setup step '" + step + "' cannot run: " + reason + " (swissbit-protokol.md \u00a79.3)", null, 4, null);
  }

  /**
   * The same seed and serial always give the same result. The PUK (six digits) comes from digest
   * bytes 0-7, and the two five-digit PINs from bytes 8-15 and 16-23.
   */
  public final Credentials deriveCredentials(String credentialSeed, byte[] serial) throws TseException, NoSuchAlgorithmException {
    o_2.g(serial, "serial");
    if (credentialSeed == null || credentialSeed.length() == 0) {
      failUnsupported("derive_initial_credentials", "the setup carries no credential seed");
      throw new g_2();
    }
    // Empty seeds were already rejected, so together these checks enforce 1-32 printable ASCII
    // characters.
    boolean invalid = credentialSeed.length() > 32;
    for (int index = 0; !invalid && index < credentialSeed.length(); index++) {
      char ch = credentialSeed.charAt(index);
      if (' ' > ch || ch >= 0x7f) {
        invalid = true;
      }
    }
    if (invalid) {
      failUnsupported("derive_initial_credentials", "the credential seed is not 1-32 printable ASCII characters");
      throw new g_2();
    }
    if (serial.length != 32) {
      throw new TseException("DEVICE_ERROR", "TSE serial is not 32 bytes", null, 4, null);
    }
    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
    byte[] bytes = credentialSeed.getBytes(fa.d_2.f);
    o_2.f(bytes, "getBytes(...)");
    // The digest covers the seed bytes first and then the 32 serial bytes.
    messageDigest.update(bytes);
    byte[] digest = messageDigest.digest(serial);
    o_2.d(digest);
    return new Credentials(derivePin(digest, 0, 6), derivePin(digest, 8, 5), derivePin(digest, 16, 5));
  }
}
