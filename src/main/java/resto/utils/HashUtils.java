/*
 * Computes SHA-1 and SHA-256 digests of strings, byte arrays and streams and returns them as
 * lowercase hex padded with leading zeros. Each thread keeps its own MessageDigest per algorithm
 * through a ThreadLocal, so instances are reused but never shared between threads. Every entry
 * point resets the digest before using it. String input is encoded as UTF-8 and passed to the
 * byte-array overload, while stream input goes through digestStream, which reads the stream in
 * chunks.
 */
package resto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class HashUtils {

  /**
   * Each thread lazily creates its own instance, because a MessageDigest holds running state and
   * is not meant to be shared between concurrent callers.
   */
  private static final ThreadLocal<MessageDigest> SHA1 = ThreadLocal.withInitial(() -> newDigest("SHA-1"));
  private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> newDigest("SHA-256"));

  /**
   * SHA-1 hash of empty string
   */
  public static final String EMPTY_STRING_HASH = "da39a3ee5e6b4b0d3255bfef95601890afd80709";

  static {
    // Touching both ThreadLocals here makes the loading thread create its digests at once, so a
    // missing algorithm makes class initialization fail instead of a later hash call.
    SHA1.get().reset();
    SHA256.get().reset();
  }

  @NotNull
  private static MessageDigest newDigest(@NotNull String digestName) {

    MessageDigest messageDigest;
    try {
      messageDigest = MessageDigest.getInstance(digestName);
    } catch (NoSuchAlgorithmException e) {
      throw RestoException.wrap(e).format("Cannot load digest algorithm '%s'", digestName);
    }
    return messageDigest;
  }

  /**
   * Calculates SHA-1 hash for string. Hash is returned in hex string
   */
  @NotNull
  public static String sha1Hash(String arg) {
    return sha1Hash(arg.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Calculates SHA-1 hash for supplied byte array. Hash is returned in hex string
   */
  @NotNull
  public static String sha1Hash(byte[] input) {
    // Resetting first discards any partial input left behind, for example by a digestStream call
    // that ended in an IOException after some updates.
    SHA1.get().reset();
    byte[] digest = SHA1.get().digest(input);
    // BigInteger(1, ...) reads the 20 digest bytes as a non-negative number, and %040x restores
    // the leading zeros it drops, so a digest starting with byte 0x00 still gives 40 hex digits
    // rather than 38.
    return String.format("%040x", new BigInteger(1, digest));
  }

  /**
   * Calculates SHA-1 hash for supplied input stream. Hash is returned in hex string
   */
  @NotNull
  public static String sha1Hash(@NotNull InputStream inputStream) {
    // digestStream resets this thread's digest itself; the stream is read to its end but not
    // closed here.
    byte[] digest = digestStream(SHA1.get(), inputStream);
    return String.format("%040x", new BigInteger(1, digest));
  }

  /**
   * Calculates SHA-256 hash for string. Hash is returned in hex string
   */
  @NotNull
  public static String sha256Hash(String arg) {
    return sha256Hash(arg.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Calculates SHA-256 hash for supplied byte array. Hash is returned in hex string
   */
  @NotNull
  public static String sha256Hash(byte[] input) {
    SHA256.get().reset();
    byte[] digest = SHA256.get().digest(input);
    // Same as the SHA-1 case, but 32 digest bytes give 64 hex digits.
    return String.format("%064x", new BigInteger(1, digest));
  }

  /**
   * Calculates SHA-256 hash for supplied input stream. Hash is returned in hex string
   */
  @NotNull
  public static String sha256Hash(@NotNull InputStream inputStream) {
    byte[] digest = digestStream(SHA256.get(), inputStream);
    return String.format("%064x", new BigInteger(1, digest));
  }

  /**
   * Reads whole stream and digests it
   *
   * @return digested bytes
   */
  private static byte[] digestStream(@NotNull MessageDigest messageDigest,
                                     @NotNull InputStream inputStream) {

    // A fresh 1 MiB buffer is allocated on every call.
    byte[] buf = new byte[1024 * 1024];
    int numRead = 0;
    messageDigest.reset();
    do {
      // On the first pass numRead is 0, so this update adds nothing; later passes add exactly the
      // bytes from the previous read, and the loop ends when read returns -1 at end of stream.
      messageDigest.update(buf, 0, numRead);
      try {
        numRead = inputStream.read(buf);
      } catch (IOException e) {
        // The checked IOException is passed to RestoException.rethrow, so callers of the hash
        // methods need no throws clause.
        throw RestoException.rethrow(e);
      }
    } while (numRead > 0);
    return messageDigest.digest();
  }
}
