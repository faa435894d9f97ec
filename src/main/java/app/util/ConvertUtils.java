/*
 * Gathers stateless conversion helpers: string joining, number parsing, rounding, little-endian
 * reads from byte arrays, unsigned widening, int comparison, regex format checks, MD5 hex digests
 * and regex replacement limited to a span. The lenient parsers return zero on bad input and feed
 * parseIntClampedIf. readIntLittleEndian delegates to readIntLittleEndianOr, and replaceRange cuts
 * its span with substringRange. No state is shared between calls.
 */
package app.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class ConvertUtils
{
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public static String concat(String head, String body)
  {
    return head + body;
  }

  public static String concat3(String head, String neck, String body)
  {
    return head + neck + body;
  }

  public static int parseHex(String hexStr)
  {
    return Integer.parseInt(hexStr, 16);
  }

  public static String intToString(int value)
  {
    return Integer.toString(value);
  }

  public static float parseFloatSafe(String str)
  {
    try
    {
      return Float.parseFloat(str);
    }
    catch (NumberFormatException ignored)
    {
      return 0.0f;
    }
  }

  public static int parseIntSafe(String str)
  {
    try
    {
      return Integer.parseInt(str);
    }
    catch (NumberFormatException ignored)
    {
      return 0;
    }
  }

  public static int parseIntClampedIf(String str, Boolean cond)
  {
    int n = parseIntSafe(str);
    // With cond true, any result of 0 or below becomes 0, so "-5" gives 0; with cond false the
    // parsed value passes through. A null cond throws on unboxing.
    return ((cond) && (n <= 0)) ? 0 : n;
  }

  public static float roundToPlaces(float value, int places)
  {
    if (value == 0.0F) {
      return 0.0F;
    }
    // factor ends as 10 to the power places, and stays 1 for places of 0 or less; with places 2,
    // 3.14159 becomes round(314.159) = 314, then 3.14.
    int factor = 1;
    for (int index = 0; index < places; index++) {
      factor *= 10;
    }
    // Math.round returns an int here, and the cast to float makes the division keep its decimals.
    return (float) Math.round(value * factor) / factor;
  }

  public static int readIntLittleEndian(byte[] array, int offset)
  {
    return readIntLittleEndianOr(array, offset, 0);
  }

  public static int readIntLittleEndianOr(byte[] array, int offset, int defaultValue)
  {
    // The read is absolute at offset, so {1,0,0,0} at offset 0 gives 1; only
    // UnsupportedOperationException is caught, so an offset with fewer than four bytes after it
    // throws to the caller.
    ByteBuffer buffer = ByteBuffer.wrap(array);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    try
    {
      defaultValue = buffer.getInt(offset);
    }
    catch (UnsupportedOperationException ignored) {}
    return defaultValue;
  }

  public static short readShortLittleEndian(byte[] array, int offset)
  {
    ByteBuffer buffer = ByteBuffer.wrap(array);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    short shortValue = 0;
    try
    {
      shortValue = buffer.getShort(offset);
    }
    catch (UnsupportedOperationException ignored) {}
    return shortValue;
  }

  public static String decodeString(byte[] bytes, String charsetName)
  {
    // Null or empty input gives null rather than an empty string; an unknown charset name throws
    // from Charset.forName.
    return ( ( bytes != null ) && ( bytes.length != 0 ) )? new String( bytes, Charset.forName( charsetName ) ) :  null;
  }

  public static short unsignedByte(byte value)
  {
    // Masking drops the sign extension, so byte -1 becomes 255.
    return (short) (value & 0xFF);
  }

  public static int unsignedShort(short value)
  {
    // Short -1 becomes 65535.
    return value & 0xFFFF;
  }

  /**
   * With ascending true the order is ascending, otherwise descending, e.g. (1, 2, false) returns 1.
   */
  public static int compareInts(int left, int right, boolean ascending)
  {
    if (ascending)
    {
      if (left < right) {
        return -1;
      }
      return left == right ? 0 : 1;
    }
    if (left < right) {
      return 1;
    }
    return left == right ? 0 : -1;
  }

  public static boolean isHex(String str)
  {
    // The whole string must match: an optional leading minus and hex digits only, so a 0x prefix
    // or an empty string fails.
    return str.matches("-?[0-9a-fA-F]+");
  }

  public static boolean isNumeric(String str)
  {
    // Digits are needed on both sides of a decimal point, so "1." and ".5" fail.
    return str.matches("-?\\d+(\\.\\d+)?");
  }

  public static String md5Hex(byte[] bytes)
  {
      if ((bytes == null) || (bytes.length == 0)) {
          return "";
      }
    try
    {
      MessageDigest algorithm = MessageDigest.getInstance("MD5");
      algorithm.update(bytes);
      byte[] digest = algorithm.digest();

      StringBuilder hexString = new StringBuilder();
      for (int i = 0; i < digest.length; i++) {
        // Each byte gives two lowercase hex digits, so the 16-byte digest becomes 32 characters.
        hexString.append(String.format("%02x", digest[i] & 0xFF));
      }
      return hexString.toString();
    }
    catch (NoSuchAlgorithmException ignored)
    {
    }
    return "";
  }

  /**
   * Only the count characters starting at index are searched. pattern is a regex pattern, and
   * replaceStr may use $ group references.
   */
  public static String replaceRange(String value, String pattern, String replaceStr, boolean caseInsensitive, int index, int count)
  {
    // substringRange throws if index plus count runs past the end of value.
    String substr = substringRange(value, index, count);

    // The (?i) prefix makes the whole pattern match case-insensitively.
    String regex = (caseInsensitive) ? String.format("%s%s", "(?i)", pattern) : pattern;

    substr = substr.replaceAll(regex, replaceStr);

    StringBuilder valueBuilder = new StringBuilder(value);
    valueBuilder.delete(index, index + count);
    // The edited span may differ in length from the one removed; "abcabc" with pattern "b",
    // replacement "X", index 3 and count 3 gives "abcaXc".
    valueBuilder.insert(index, substr);

    return valueBuilder.toString();
  }

  public static String substringRange(String value, int startIndex, int count)
  {
    return value.substring(startIndex, startIndex + count);
  }

  public static byte[] intToBytes(int value)
  {
    // Bytes come out most significant first, the opposite of the little-endian readers above:
    // 0x01020304 gives {1, 2, 3, 4}.
    return new byte[]{ (byte)((value >> 24) & 0xFF), (byte)((value >> 16) & 0xFF), (byte)((value >> 8) & 0xFF), (byte)(value & 0xFF) };
  }
}
