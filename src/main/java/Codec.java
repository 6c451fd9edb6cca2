/**
 * Static text helpers: byte-to-string widening, SHA-1 hashing through Sha1Digest, XML entity
 * escaping and unescaping, Base64 encoding, splitting on one character and trimming a trailing
 * parenthesised part. The static initializer fills the 64-entry Base64 alphabet once, in the order
 * A-Z, a-z, 0-9, '+', '/'; base64Encode is its only reader, and the other methods share no state.
 */
public final class Codec {
  private static char[] alphabet = new char[64];

  static {
	  // Fills indices 0-25 with A-Z, 26-51 with a-z and 52-61 with digits, leaving 62 and 63 for
	  // the last two symbols.
	  int i = 0;
	  char c;

	  for (c = 'A'; c <= 'Z'; c++) {
	     alphabet[i++] = c;
	  }
	  for (c = 'a'; c <= 'z'; c++) {
		  alphabet[ i++ ] = c;
	  }
	  for (c = '0'; c <= '9';c++) {
	     alphabet[i++] = c;
	  }
	  alphabet[i++] = '+';
	  alphabet[i] = '/';
  }

  /**
   * Widens each byte to a char one to one; negative bytes sign-extend, so byte -1 becomes U+FFFF,
   * not U+00FF.
   */
  public static String bytesToString(final byte[] b) {
      final StringBuffer sb = new StringBuffer(b.length);

      for (int i = 0; i < b.length; i++)
          sb.append((char)b[i]);

      return sb.toString();
  }

  /**
   * Returns the 20 digest bytes turned into a String with the platform default encoding; the input
   * is encoded with that default too.
   */
  public static String sha1Raw(final String str) {
    final Sha1Digest digest = new Sha1Digest();
    final byte[] bt = str.getBytes();
      digest.updateBytes(bt, 0, bt.length);
      byte[] e = new byte[20];
      digest.digest(e, 0);
      return new String(e);
  }

  public static String sha1Hex(final String str) {
      final Sha1Digest digest = new Sha1Digest();
      final byte[] bt = str.getBytes();
      digest.updateBytes(bt, 0, bt.length);
      final byte[] e = new byte[20];
      digest.digest(e, 0);

      String hash = "";

      // Each byte becomes two lowercase hex digits, giving 40 characters: byte -1 becomes 255 and
      // prints "ff", and byte 10 prints "a", padded to "0a".
      for (int i = 0; i < 20; i++) {
          int b = e[i]; // Returns negatives for chars > 127
          if (e[i] < 0) b+=256; // Fix number

          String b2 = Integer.toHexString(b);
          if (b2.length() == 1) b2 = "0" + b2;

          hash += b2;
      }

      return hash;
  }

  public static String xmlEscape(final String str) {
        final StringBuffer b = new StringBuffer();

        // The entity table is parallel to this string, so a character's index picks its entity; an
        // existing "&amp;" is escaped again to "&amp;amp;".
        final String bad = "<>&'\"";
        final String[] to_ = {"&lt;", "&gt;", "&amp;", "&apos;", "&quot;"};

      for (int i = 0; i < str.length(); i++) {
          final char ch = str.charAt(i);

          final int idx = bad.indexOf(ch);

          if (idx != -1)
              b.append(to_[idx]);
          else
              b.append(ch);
      }

      return b.toString();
  }

  /**
   * Decodes only the five entities. Any other '&' is dropped, so "a&b" gives "ab". Decoded text is
   * not rescanned, so "&amp;lt;" gives "&lt;".
   */
  public static String xmlUnescape(final String str) {
      String rest = str;
      final StringBuffer b = new StringBuffer();

        final String bad = "<>&'\"";
        final String[] to_ = {"&lt;", "&gt;", "&amp;", "&apos;", "&quot;"};

      int nextAmp;

      // Copies text up to each '&', then tests the five entities in table order at that point.
      while ((nextAmp = rest.indexOf('&')) != -1) {
          b.append(rest.substring(0, nextAmp));
          rest = rest.substring(nextAmp);

          // We have an ampersand, so now try to match from the list of permissible values
          boolean isValid = false;
          int validChoice = -1;
          for (int i = 0; i < to_.length; i++)
              if (rest.startsWith(to_[i])) {
                isValid = true;
                validChoice = i;
                break;
              }

          if (isValid) {
              b.append(bad.charAt(validChoice));
              rest = rest.substring(to_[validChoice].length());

          } else
                rest = rest.substring(1);
      }

      b.append(rest);

      return b.toString();
  }

    public static String base64Encode(final byte[] bytes) {
      final int len = bytes.length;
      // targetLen is the count of real Base64 digits, ceil(len*4/3), and output slots at or past
      // it become '='. For len 1 it is 2 in a 4-char array, so a zero byte encodes as "AA=="; for
      // len 2 it is 3, giving one '='.
      final int targetLen = ((len * 4 + 2) / 3);
      final char[] c = new char[(((len + 2) / 3) * 4)];

      int src = 0, dst = 0;
    while (src < len) { // Encode triplet
		int i1 = bytes[src++] & 0xff;
		// Missing bytes of the last group read as 0, so the bits they add to j1 and j2 are zero.
		int i2 = (src < len ? bytes[src++] & 0xff : 0);
		int i3 = (src < len ? bytes[src++] & 0xff : 0);
		int j0 = i1 >>> 2;
		int j1 = ( (i1 & 3) << 4) | (i2 >>> 4);
		int j2 = ( (i2 & 15) << 2) | (i3 >>> 6);
		int j3 = (i3 & 63);
		c[dst++] = alphabet[j0];
		c[dst++] = alphabet[j1];
		c[dst] = dst < targetLen ? alphabet[j2] : '=';
		dst++;
		c[dst] = dst < targetLen ? alphabet[j3] : '=';
		dst++;
	}
      return new String(c);
    }

  public static String[] split(final String str, final char delimeter) {
      String text = str;
      // Without the delimiter, including for an empty string, the whole input is the single
      // element.
      if (text.indexOf(delimeter) <= -1) {
          final String[] ret = new String[1];
          ret[0] = text;

          return ret;
      } else {
          // A trailing delimiter is added if absent, so the piece count equals the delimiter
          // count: "a||b" gives {"a", "", "b"}, and "a|b|" gives {"a", "b"} with no trailing empty
          // piece.
          if (text.charAt(text.length() - 1) != delimeter)
              text += delimeter;

          final char[] chars = text.toCharArray();

          final StringBuffer sb = new StringBuffer();
          int count = 0;
          char c;
          for (int i = 0; i < chars.length; i++) {
              c = chars[i];

              if (c == delimeter)
                  count++;
          }

          final String[] substrings = new String[count];
          int substringIndex = 0;

          for (int i = 0; i < chars.length; i++) {
              c = chars[i];

              if (c != delimeter)
                  sb.append(c);

                if (c == delimeter) {
                    substrings[substringIndex++] = sb.toString();
                    sb.delete(0, sb.length());
                }
            }

          return substrings;
      }
  }

  /**
   * Keeps the text before the last '(', so "name(2)" gives "name"; with no '(', substring(0, -1)
   * throws StringIndexOutOfBoundsException.
   */
  public static String stripParens(final String resourcePart) {
      final int offset = resourcePart.lastIndexOf('(');
      return resourcePart.substring(0, offset);
  }

}
