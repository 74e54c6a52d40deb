/*
 * Static helpers for fixed-width byte fields: filler checks and trimming, unsigned byte
 * comparison, character encoding, and three numeric codecs. packDecimal and unpackDecimal share a
 * 17-byte layout: a header byte holding the sign flag and the count of fraction digits, then 32
 * digit nibbles with the fraction at the right end, and negative values stored as complemented
 * nibbles. packDouble and unpackDouble convert between a double and its 8-byte big-endian IEEE 754
 * pattern by working on arrays holding one bit per byte. formatDecimal renders a BigDecimal as
 * exactly size Latin-1 bytes, switching to exponent notation when plain text is too long.
 */
package com.dorlafen.util;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;

import java.math.BigDecimal;

public final class NumericCodec
{
  /**
   * True when every byte in data[start, start + length) equals filler; a zero length gives true.
   */
  public static boolean isFilled(byte[] data, int start, int length, byte filler)
  {
    for (int k = start; k < start + length; k++) {
      if (data[k] != filler) {
        return false;
      }
    }
    return true;
  }
  


  public static final byte[] encode(char[] value, String encoding)
  {
    return encode(value, 0, value.length, encoding);
  }
  
  public static final byte[] encode(char[] value, int offset, int length, String encoding)
  {
    String string = ValueConverter.charsToString(value, offset, length);
    return StringCodec.encodeString(string, encoding);
  }
  

  /**
   * Scans back from the last byte past filler bytes and copies what remains, e.g. "AB  " with a
   * space filler copies 2 bytes; a range holding only filler gives null when option bit 0x20 is
   * set, else the shared empty array.
   */
  public static final byte[] trimTrailing(byte[] array, int offset, int length, byte filler, int options)
  {
    int cnt = length - 1;
    while ((cnt >= 0) && (array[(offset + cnt)] == filler)) {
      cnt--;
    }
    // Turns the index of the last kept byte into a count of kept bytes.
    cnt++;
    if (cnt == 0) {
      return (options & 0x20) != 0 ? null : ProtocolConstants.EMPTY_BYTES;
    }
    return ArrayUtil.copyBytes(array, offset, cnt);
  }
  


  /**
   * Skips leading filler bytes and copies the rest; unlike trimTrailing, an all-filler or empty
   * range gives null.
   */
  public static final byte[] trimLeading(byte[] array, int offset, int length, byte filler)
  {
    int cnt = 0;
    while ((cnt < length) && (array[(offset + cnt)] == filler)) {
      cnt++;
    }
    
    int newLen = length - cnt;
    if (newLen == 0) {
      return null;
    }
    return ArrayUtil.copyBytes(array, offset + cnt, newLen);
  }
  


  // compares unsigned bytes starting from the last byte of the common length
  public static final int compareBytes(byte[] array1, int offset1, int length1, byte[] array2, int offset2, int length2)
  {
    int len = length1 < length2 ? length1 : length2;
    int pos1 = offset1 + (len - 1);
    int pos2 = offset2 + (len - 1);
    for (;;)
    {
      if ((len--) == 0) break;
      byte b1 = array1[(pos1--)];
      byte b2 = array2[(pos2--)];
      if (b1 != b2) {
        // Java bytes are signed, so negatives are lifted by 256 to compare as 0..255; e.g.
        // (byte)0x80 becomes 128 and ranks above 0x7F.
        int i1 = b1 < 0 ? b1 + 256 : b1;
        int i2 = b2 < 0 ? b2 + 256 : b2;
        return i1 - i2;
      }
    }
    


    // If the common length matches, the longer range ranks higher, signalled by the extreme int
    // values; e.g. {1,2} against {1,2,0} gives Integer.MIN_VALUE.
    if (length1 == length2) return 0;
    if (length1 > length2) return Integer.MAX_VALUE;
    return Integer.MIN_VALUE;
  }
  

  /**
   * System.arraycopy copes with overlapping ranges, so bytes can be shifted either way within one
   * array; a length of zero or less does nothing.
   */
  public static final void moveBytes(byte[] array, int fromOffset, int toOffset, int length)
  {
    if (length > 0) {
      System.arraycopy(array, fromOffset, array, toOffset, length);
    }
  }
  
  /**
   * Decodes the packDecimal layout into a string such as "-12.50". A zero header byte gives null,
   * as does a fraction digit count that differs from suffix. The incoming sign argument is
   * overwritten: it becomes the XOR mask that restores the complemented digits of negative values.
   */
  public static String unpackDecimal(byte[] string, int offset, int sign, int suffix) {
    if (string[offset] == 0) {
      return null;
    }
    StringBuffer decStr = new StringBuffer(36);
    int digit; if ((string[offset] & 0x80) != 0) {
      sign = 0;
    } else {
      decStr.append('-');
      sign = 15;
    }
    int decLength = string[offset] & 0x3F;
    if (decLength != suffix) {
      return null;
    }
    boolean zeroFlag = true;
    
    // Nibble i sits in byte i / 2, in the high half when i is even; nibbles 2 to 33 fill bytes 1
    // to 16, and the last decLength of them hold the fraction. Leading zero digits are dropped,
    // and an all-zero integer part prints as a single 0.
    for (int i = 2; i < 34 - decLength; i++) {
      if (i % 2 != 0) {
        digit = string[(offset + i / 2)] & 0xF;
      } else {
        digit = string[(offset + i / 2)] >> 4 & 0xF;
      }
      if ((zeroFlag) && ((digit ^ sign) != 0)) {
        zeroFlag = false;
      }
      if (!zeroFlag) {
        decStr.append((char)((digit ^ sign) + 48));
      }
    }
    if (zeroFlag) {
      decStr.append('0');
    }
    decStr.append('.');
    
    // Fraction digits are copied until a nibble that is not 0-9 once unmasked, which ends the
    // string early.
    for (int i = 34 - decLength; i < 34; i++) {
      if (i % 2 != 0) {
        digit = string[(offset + i / 2)] & 0xF;
      } else {
        digit = string[(offset + i / 2)] >> 4 & 0xF;
      }
      char ch = (char)((digit ^ sign) + 48);
      if ((ch >= '0') && (ch <= '9')) {
        decStr.append(ch);
      } else
        return decStr.toString();
    }
    return decStr.toString();
  }
  

  /**
   * Encodes a decimal string with length fraction digits into 17 bytes; null or empty input gives
   * all zeros, which unpackDecimal reads as null. Example: "12.5" with length 2 gives header 194,
   * byte 15 = 0x12 and byte 16 = 0x50, and unpackDecimal with suffix 2 reads these back as
   * "12.50".
   */
  public static byte[] packDecimal(String decStr, int length)
  {
    byte[] bytes = new byte[17];
    if ((decStr == null) || (decStr.length() == 0)) {
      return bytes;
    }
    int sign; if (decStr.charAt(0) == '-') {
      bytes[0] = ((byte)(64 + length));
      
      // Negative digits are stored XORed with 15, so the body is pre-filled with 0xFF to make
      // untouched positions read back as zeros.
      sign = 15;
      for (int i = 1; i < 17; i++) {
        bytes[i] = -1;
      }
    } else {
      bytes[0] = ((byte)(192 + length));
      sign = 0;
    }
    

    int j = 0;
    int dotIndex = decStr.indexOf('.');
    if (dotIndex >= 0) {
      int i = dotIndex + 1;
      while ((j < length) && (i < decStr.length())) {
        // Subtracting '0' from a character below '0' wraps to a large char value, so the range
        // test keeps only the digits 0-9 and skips the sign and any other characters; fraction
        // digits beyond length are dropped, not rounded.
        char decValue = (char)(decStr.charAt(i) - '0');
        
        if ((decValue >= 0) && (decValue < '\n')) {
          int byteIndex = (34 - length + j) / 2;
          if ((34 - length + j) % 2 != 0) {
            bytes[byteIndex] = ((byte)(bytes[byteIndex] & 0xF0 | decValue ^ sign));
          }
          else {
            bytes[byteIndex] = ((byte)(bytes[byteIndex] & 0xF | (decValue ^ sign) << 4));
          }
          
          j++;
        }
        i++;
      }
    } else {
      dotIndex = decStr.length();
    }
    

    // Integer digits are placed right to left, ending just before the fraction; nibbles 0 and 1
    // belong to the header, so j stops above 1, and higher digits that do not fit are dropped.
    j = 34 - length - 1;
    int i = dotIndex - 1;
    while ((j > 1) && (i >= 0)) {
      char decValue = (char)(decStr.charAt(i) - '0');
      
      if ((decValue >= 0) && (decValue < '\n')) {
        int byteIndex = j / 2;
        if (j % 2 != 0) {
          bytes[byteIndex] = ((byte)(bytes[byteIndex] & 0xF0 | decValue ^ sign));
        }
        else {
          bytes[byteIndex] = ((byte)(bytes[byteIndex] & 0xF | (decValue ^ sign) << 4));
        }
        
        j--;
      }
      i--;
    }
    
    return bytes;
  }
  

  // builds the IEEE 754 bit pattern of the value bit by bit
  public static byte[] packDouble(double doubleValue)
  {
    // Infinities, zero, the largest and smallest doubles and NaN get fixed bit patterns before the
    // bit-by-bit path.
    if (doubleValue == Double.POSITIVE_INFINITY) {
      return ByteCodec.longToBytes(9218868437227405312L);
    }
    if (doubleValue == Double.NEGATIVE_INFINITY) {
      return ByteCodec.longToBytes(-4503599627370496L);
    }
    if (doubleValue == 0.0D) {
      return ByteCodec.longToBytes(0L);
    }
    if (doubleValue == -0.0D) {
      return ByteCodec.longToBytes(Long.MIN_VALUE);
    }
    if (doubleValue == Double.MAX_VALUE) {
      return ByteCodec.longToBytes(9218868437227405311L);
    }
    if (doubleValue == Double.MIN_VALUE) {
      return ByteCodec.longToBytes(1L);
    }
    if (Double.isNaN(doubleValue)) {
      return ByteCodec.longToBytes(9221120237041090560L);
    }
    

    boolean negative = doubleValue < 0.0D;
    if (negative) {
      doubleValue = -doubleValue;
    }
    // The value is split into its integer part and its fraction so that each can be turned into
    // bits separately.
    double decimals = doubleValue % 1.0D;
    doubleValue -= decimals;
    

    // integer bits end just before offset, fraction bits start at offset
    byte[] tempVector = new byte[2112];
    int offset = 1024;
    int index = offset - 1;
    // Repeated halving yields the integer bits least significant first, so the bit for 2^k lands
    // at index 1023 - k.
    while ((doubleValue / 2.0D != 0.0D) && (index >= 0)) {
      if (doubleValue % 2.0D == 0.0D) {
        doubleValue /= 2.0D;
      }
      else {
        doubleValue = (doubleValue - 1.0D) / 2.0D;
        tempVector[index] = 1;
      }
      index--;
    }
    

    index = offset;
    // Repeated doubling yields the fraction bits, so the bit for 2^-k lands at index 1023 + k, up
    // to the end of the array.
    while ((decimals > 0.0D) && (index < tempVector.length)) {
      decimals *= 2.0D;
      if (decimals >= 1.0D) {
        tempVector[index] = 1;
        decimals -= 1.0D;
      }
      index++;
    }
    

    int startIndex;
    for (startIndex = 0; (startIndex < tempVector.length) && (tempVector[startIndex] != 1); startIndex++) {}
    

    // The first set bit gives the unbiased exponent; e.g. 1.5 sets indexes 1023 and 1024, so the
    // exponent is 0. A normal value skips its implicit leading 1, while below -1022 the value is
    // subnormal and the mantissa starts at the index for 2^-1023.
    int exponent = offset - 1 - startIndex;
    if (exponent >= -1022) startIndex++; else {
      startIndex = offset - 1 - (-1022 - 1);
    }
    // rounds the mantissa to 52 bits
    int roundPos = 51 + startIndex;
    // The mantissa runs from startIndex to roundPos; if the next bit is 1, the value rounds up
    // when the last kept bit is 1 or any later bit is 1, so an exact half rounds to even, and the
    // carry ripples leftward through set bits.
    if (tempVector[(roundPos + 1)] == 1) {
      byte carry = 0;
      if (tempVector[roundPos] == 1) {
        carry = 1;
      } else {
        for (int j = roundPos + 2; (carry == 0) && (j < tempVector.length); j++) {
          carry = tempVector[j];
        }
      }
      for (int j = roundPos; (carry == 1) && (j >= 0); j--) {
        if (tempVector[j] == 0) {
          tempVector[j] = 1;
          carry = 0;
        } else {
          tempVector[j] = 0;
        }
        
      }
    }
    // Rounding can carry into a new leading bit one place higher, so the search for the leading 1
    // restarts one place before the old leading bit.
    startIndex -= 2;
    if (startIndex < 0) { startIndex = 0;
    }
    for (; (startIndex < tempVector.length) && (tempVector[startIndex] != 1); startIndex++) {}
    

    // The exponent is recomputed after rounding; beyond 1023 the result becomes an infinity of the
    // value's sign.
    exponent = offset - 1 - startIndex;
    if ((exponent >= -1022) && (exponent <= 1023)) {
      startIndex++;
    } else if (exponent < -1022) {
      exponent = -1023;
      startIndex = offset - 1 - exponent;
    } else {
      if (exponent > 1023) {
        return negative ? ByteCodec.longToBytes(-4503599627370496L) : ByteCodec.longToBytes(9218868437227405312L);
      }
    }
    
    // One byte per bit: index 0 is the sign, 1-11 hold the biased exponent written from its low
    // bit at 11 backwards, and 12-63 hold the 52 mantissa bits; for 1.5 the exponent field is 1023
    // and the first mantissa bit is 1.
    byte[] result = new byte[64];
    if (negative) result[0] = 1;
    index = 12;
    while ((index < result.length) && (startIndex < tempVector.length)) {
      result[(index++)] = tempVector[(startIndex++)];
    }
    index = 11; exponent += 1023;
    while (exponent > 0) {
      result[(index--)] = ((byte)(exponent % 2));
      exponent /= 2;
    }
    

    // Bits are packed most significant first, so 1.5 becomes 3F F8 00 00 00 00 00 00.
    index = 0;
    byte[] bytes = new byte[8];
    for (int i = 0; i < 8; i++)
      for (int j = 0; j < 8; j++)
      {
        bytes[i] = ((byte)(bytes[i] << 1));
        bytes[i] = ((byte)(bytes[i] + result[(index++)]));
      }
    return bytes;
  }
  
  // reads an IEEE 754 bit pattern; the source bytes are shifted out in place
  public static double unpackDouble(byte[] bytes, int offset, int length)
  {
    byte[] tempVector = new byte[2102];
    int offset2 = 1024;
    int length2 = 2102;
    int sign = 0;
    byte[] result = new byte[64];
    int index = 0;
    // The low bit of each byte is taken eight times with a right shift in between, which fills
    // result with that byte's bits most significant first; 64 bits are read when length is 8.
    for (int i = 0; i < length; i++) {
      for (int j = 0; j < 8; j++) {
        result[(index + 7 - j)] = ((byte)(bytes[(offset + i)] & 0x1));
        
        bytes[(offset + i)] = ((byte)(bytes[(offset + i)] >>> 1));
      }
      index += 8;
    }
    int bitIndex = 12;
    // sign here accumulates bits 1 to 11, the biased exponent; the actual sign bit is result[0],
    // applied at the end.
    for (int i = 1; i < bitIndex; i++) {
      sign = (sign << 1) + result[i];
    }
    int exponent = sign - 1023;
    
    int i = offset2 - exponent;
    if ((exponent >= -1022) && (exponent <= 1023)) {
      tempVector[i] = 1;
      i++;
    }
    int firstIndex = i;
    boolean firstInfinite = true;
    boolean secondInfinite = true;
    
    // firstInfinite stays true only if mantissa bit 12 is clear, and secondInfinite only if bits
    // 13 to 63 are clear, so both being true means a zero mantissa.
    if (result[bitIndex] != 0) firstInfinite = false;
    tempVector[(i++)] = result[(bitIndex++)];
    for (; (bitIndex < result.length) && (i < length2); bitIndex++, i++) {
      if (result[bitIndex] == 1) {
        secondInfinite = false;
      }
      tempVector[i] = result[bitIndex];
    }
    for (i = firstIndex; (i < length2) && (tempVector[i] != 1); i++) {}
    int index2 = offset2 - i;
    


    double doubleValue = 0.0D;
    int power = 0;
    // A biased exponent of 2047 means infinity when the mantissa is zero and NaN otherwise.
    if (exponent > 1023) {
      if (firstInfinite != false) {
        if (secondInfinite != false) {
          return result[0] == 1 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
      }
      if ((firstInfinite == false) && (secondInfinite != false) && (result[0] == 1)) {
        doubleValue = Double.NaN;
      } else if (firstInfinite == false) {
        doubleValue = Double.NaN;
      } else {
        doubleValue = Double.NaN;
      }
      
    }
    else {
      // Normal values start from the implicit 1, and mantissa bit j adds 2^(11 - j); a subnormal
      // (exponent -1023) has no implicit 1, and bit j adds 2^(12 - j) before the shared scaling by
      // 2^exponent. Example: biased exponent 1023 with bit 12 set gives 1 + 0.5 = 1.5.
      if ((exponent >= -1022) && (exponent <= 1023)) {
        power = -1;
        doubleValue = 1.0D;
      }
      
      for (int j = 12; j < result.length; j++) {
        if (result[j] == 1) {
          doubleValue += Math.pow(2.0D, power + 12 - j);
        }
      }
      doubleValue *= Math.pow(2.0D, exponent);
    }
    
    return result[0] == 1 ? -doubleValue : doubleValue;
  }
  

  /**
   * Renders value as exactly size ISO-8859-1 bytes, or returns null when that is not possible;
   * shorter text is right-aligned with leading spaces, so a null value becomes all spaces.
   */
  public static final byte[] formatDecimal(BigDecimal value, int size)
  {
    byte[] result = null;
    byte[] byteStr = value == null ? ProtocolConstants.EMPTY_BYTES : StringCodec.encodeString(value.toString(), "ISO8859_1");
    

    if (byteStr.length == size)
      return byteStr;
    int eIndex;
    if (byteStr.length < size) {
      result = new byte[size];
      int rIndex = result.length - byteStr.length;
      for (int i = 0; i < rIndex; i++) {
        result[i] = 32;
      }
      System.arraycopy(byteStr, 0, result, rIndex, byteStr.length);
      return result;
    }
    


    // Text that is already in exponent form and still too long cannot be shortened here.
    if (ArrayUtil.indexOfByte(byteStr, (byte)69) >= 0) { return null;
    }
    
    // Trailing fraction zeros, and a dot they leave bare, may be cut off: if the rest fits, the
    // text is truncated to size, e.g. "1.500" at size 3 gives "1.5".
    if ((value.scale() > 0) && (byteStr[(byteStr.length - 1)] == 48)) {
      for (eIndex = byteStr.length - 2; byteStr[eIndex] == 48; eIndex--) {}
      
      if (byteStr[eIndex] == 46) {
        eIndex--;
      }
      if (eIndex + 1 <= size) {
        return ArrayUtil.copyBytes(byteStr, 0, size);
      }
    }
    

    // too long: fall back to exponent notation
    if (size <= 2) {
      return null;
    }
    StringBuffer expo = new StringBuffer(size);
    boolean negative = false;
    if (value.signum() == -1) {
      negative = true;
      value = value.negate();
    }
    // Only the digit characters after any leading zeros are kept. The value is then scaled by 10
    // until it lies in [1, 10), and the count of steps gives the exponent.
    for (int i = 0; i < byteStr.length; i++) {
      if (((byteStr[i] >= 49) && (byteStr[i] <= 57)) || ((byteStr[i] == 48) && (expo.length() > 0))) {
        expo.append((char)(byteStr[i] & 0xFF));
      }
    }
    BigDecimal ten = new BigDecimal("10");
    int exp = 0;
    if (value.doubleValue() >= 10.0D) {
      do {
        exp++;
        value = value.divide(ten, 1);
      } while (value.doubleValue() >= 10.0D);
    } else if (value.doubleValue() < 1.0D) {
      do {
        exp--;
        value = value.multiply(ten);
      } while (value.doubleValue() < 1.0D);
    }
    expo.insert(1, '.');
    // The minus sign is inserted before any truncation, so it uses one of the size characters.
    if (negative) {
      expo.insert(0, '-');
    }
    // elength is the width of the E suffix, zero when exp is 0 because no suffix is written then.
    int elength = 0;
    if (exp > 0) {
      elength = new StringBuffer().append("E").append(exp).toString().length();
    } else if (exp < 0) {
      elength = new StringBuffer().append("E").append(exp).toString().length();
    }
    
    if (size - elength <= 1)
      return null;
    // The mantissa is cut to leave room for the suffix; e.g. 123456.7 at size 6 collects digits
    // "1234567" with exp 5, "1.234567" is cut to "1.23", and the result is "1.23E5".
    if (size - expo.length() - elength < 0) {
      expo.setLength(size - elength);
    }
    if (exp > 0) {
      expo.append(new StringBuffer().append("E").append(exp).toString());
    } else if (exp < 0) {
      expo.append(new StringBuffer().append("E").append(exp).toString());
    }
    
    int rIndex = size - expo.length();
    while (--rIndex > 0) {
      expo.insert(0, ' ');
    }
    result = StringCodec.encodeString(expo.toString(), "ISO8859_1");
    
    return result;
  }
}
