/*
 * Computes an HMAC-SHA256 of a string under a secret key, both read as UTF-8 bytes, and returns it
 * as lowercase hex, wrapping any exception in IllegalArgumentException.
 */
package io.toro.integrate.core.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacUtils {

  private HmacUtils() {
    throw new AssertionError("Intentionally unimplemented");
  }

  public static String sha256(final String data, final String secretKey) {
    try {
      Charset charSet = StandardCharsets.UTF_8;

      Mac mac = Mac.getInstance("HmacSHA256");

      SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(charSet), "HmacSHA256");

      mac.init(key);

      byte[] digest = mac.doFinal(data.getBytes(charSet));

      String result = "";
      for (byte element : digest) {
        // Adding 0x100 forces three hex digits and substring(1) drops the first, keeping the
        // leading zero: byte 0x0a gives "10a", then "0a".
        result += Integer.toString((element & 0xff) + 0x100, 16).substring(1);
      }

      return result;
    } catch (final Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

}
