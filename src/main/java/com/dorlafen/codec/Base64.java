package com.dorlafen.codec;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.CharBuilder;
import com.dorlafen.global.SerialBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
   <p>A class which encodes and decodes byte array to and from the standard Base64 encoding
      scheme.
      Such encoded string always has the length of <code>((byte array length + 2) / 3 * 4)</code>
   </p>
   <p>
   The following table shows the base 64 scheme which is used to convert 3-character
   blocks to 4-character blocks.
   </p>
<pre>
        Value Encoding  Value Encoding  Value Encoding  Value Encoding
             0 A            17 R            34 i            51 z
             1 B            18 S            35 j            52 0
             2 C            19 T            36 k            53 1
             3 D            20 U            37 l            54 2
             4 E            21 V            38 m            55 3
             5 F            22 W            39 n            56 4
             6 G            23 X            40 o            57 5
             7 H            24 Y            41 p            58 6
             8 I            25 Z            42 q            59 7
             9 J            26 a            43 r            60 8
            10 K            27 b            44 s            61 9
            11 L            28 c            45 t            62 +
            12 M            29 d            46 u            63 /
            13 N            30 e            47 v      (pad) = 
            14 O            31 f            48 w         
            15 P            32 g            49 x         
            16 Q            33 h            50 y         
</pre>
 */
public class Base64
{
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //	CONSTANTS
  //
  ///////////////////////////////////////////////////////////////////////////////////

    private	static final	char[]	ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //	CONCEPTS
  //
  ///////////////////////////////////////////////////////////////////////////////////

    //
    // Returns the value for the specified character.
    //
    private static short charToValue( int c ) {
      // Looks in three groups: the 52 letters, then the 10 digits, then '+', '/' and '='. '=' maps
      // to 64 and any character outside the alphabet to -1.
      int index = ArrayUtil.indexOf( ALPHABET, 0, 52,  c );
      
      if( index < 0 ) 
      {
        index = ArrayUtil.indexOf( ALPHABET, 52, 10, c );

        if( index < 0 )    { index = ArrayUtil.indexOf( ALPHABET, 62, 3,  c ); }
      }
    
      // A -1 is returned as is; decode rejects it, while decodeFrom passes it into the bit arithmetic.
      return (short) index;
    }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //	CONSTRUCTORS  -- to prevent instantiation
  //
  ///////////////////////////////////////////////////////////////////////////////////

  private Base64() {}

  
  
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //	PUBLIC ENCODING BEHAVIOR
  //
  ///////////////////////////////////////////////////////////////////////////////////

  /**
     Encode a byte array to a Base64 String.

     @param binaryData
       The byte array to be encoded.
     @return 
       The encoded Base64 String.
   */
  public static String  encodeToString(byte []binaryData) {
    return new String(Base64.encode(binaryData));
  }
 
  /**
     Encode a byte array to a Base64 byte array.

     @param binaryData
       The byte array to be encoded.
     @return 
       The encoded Base64 byte array. Return null if the input is null.     
   */
  public static byte[] encode(byte[] binaryData) {
    // Null input gives null, while empty input gives an empty array.
    if(binaryData == null)
      return null;

    ByteArrayOutputStream  ostream = new ByteArrayOutputStream();
    
    // Encode each block of 3 bytes as 4 numbers between 0-64 (64 is the padding)
    for (int i = 0; i < (binaryData.length + 2) / 3; i++)
      {
        short[] val = new short[3];
        short[] n = new short[4];

        for (int j = 0; j < 3; j++) {
          if (i * 3 + j < binaryData.length)
            val[j] = (short)(binaryData[i * 3 + j] & 0xff);
          else
            val[j] = -1;
        }

        // The first 6 bits of byte 0. Bytes are masked with 0xff first so that the shifts see 0 to
        // 255 rather than negative values.
        n[0] = (short)(val[0] >> 2);

        if(val[1] == -1) {
          n[1] = (short)((val[0] & 0x03) << 4);
        }
        else {
          n[1] = (short)(((val[0] & 0x03) << 4) + (val[1] >> 4));
        }

        // A single byte in the last group gives "xx==", and two bytes give "xxx=". Index 64 in
        // ALPHABET is '='.
        if(val[1] == -1) {
          n[3] = 64; // equal sign
          n[2] = 64;
        }
        else if(val[2] == -1) {
          n[2] = (short)((val[1] & 0x0f) << 2);
          n[3] = 64; // equal sign
        }
        else {
          n[2] = (short)(((val[1] & 0x0f) << 2) + (val[2] >> 6));
          n[3] = (short)(val[2] & 0x3f);
        }

        // Base64 encode each number
        for (int j = 0; j < 4; j++)
          ostream.write(ALPHABET[n[j]]);
      }
    
    return ostream.toByteArray();
  }
 
  /**
     Encode a byte array to a Base64 String to the CharBuilder.

     @param binaryData
       The byte array to be encoded.     
    @param builder
       Output of encoded characters.
   */
  public static void encodeTo(CharBuilder builder, byte[] binaryData) {
    // Same encoding as encode, with the characters appended to builder. Null input appends
    // nothing.
    if(binaryData == null)
      return;

    // Encode each block of 3 bytes as 4 numbers between 0-64 (64 is the padding)
    for (int i = 0; i < (binaryData.length + 2) / 3; i++)
      {
        short[] val = new short[3];
        short[] n = new short[4];

        for (int j = 0; j < 3; j++) {
          if (i * 3 + j < binaryData.length)
            val[j] = (short)(binaryData[i * 3 + j] & 0xff);
          else
            val[j] = -1;
        }

        n[0] = (short)(val[0] >> 2);

        if(val[1] == -1) {
          n[1] = (short)((val[0] & 0x03) << 4);
        }
        else {
          n[1] = (short)(((val[0] & 0x03) << 4) + (val[1] >> 4));
        }

        if(val[1] == -1) {
          n[3] = 64; // equal sign
          n[2] = 64;
        }
        else if(val[2] == -1) {
          n[2] = (short)((val[1] & 0x0f) << 2);
          n[3] = 64; // equal sign
        }
        else {
          n[2] = (short)(((val[1] & 0x0f) << 2) + (val[2] >> 6));
          n[3] = (short)(val[2] & 0x3f);
        }

        // Base64 encode each number
        for (int j = 0; j < 4; j++)
          builder.appendChar(ALPHABET[n[j]]);
      }
  }
    
    
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //	PUBLIC DECODING BEHAVIOR
  //
  ///////////////////////////////////////////////////////////////////////////////////

  /**
     Decode a Base64 String back to byte array.

     @param encoded
       The Base64 String which represents some binary data.

    @return
      The decoded bytes, whitespaces ignored. Null if the input is null or not valid Base64.
   */
  public static byte[] decodeString(final String encoded) {
      if(encoded == null)
          return null;
    // Converts with the platform default charset; Base64 characters are ASCII, so this is not an
    // issue for valid input.
    return decode(encoded.getBytes());
  }

  /**
     Decode a Base64 byte array back to byte array.

     @param encoded
       The Base64 byte array which represents some binary data.

    @return
      The decoded bytes, whitespaces ignored.
     Null if the input is null, holds a character outside the alphabet, its length without
     whitespaces is not a multiple of 4 or the padding bits are not 0.
   */
  public static byte[] decode(final byte[] encoded) {
      if(encoded == null)
          return null;
        
      final ByteArrayOutputStream bo = new ByteArrayOutputStream();
      int i;
      for(i = 0; i < encoded.length; i++) {
          // Every byte is treated as a Latin-1 char for the whitespace test, so tabs and line
          // breaks anywhere are dropped before the length check.
          if(Character.isWhitespace((char)(encoded[i] & 0xff)) == false)
              bo.write(encoded[i]);
      }

      final byte[] b1 = bo.toByteArray();
      // Whitespace has already been removed, so for example 7 remaining characters give null.
      if(b1.length%4 != 0)
          return null;
        
      // Decode the Base64 characters
      bo.reset();
      final DataOutputStream o = new DataOutputStream(bo);        
      for(i = 0; i < (b1.length + 3) / 4; i++) {
          final short[] n1 = new short[4];
          final short[] n2 = new short[3];

          for(int j = 0; j < 4; j++) {
              n1[j] = charToValue(b1[i * 4 + j]);
              if(n1[j] < 0)
                  return null;
          }
              
          n2[0] = (short)((n1[0] << 2) + (n1[1] >> 4));
          // '=' in position 2 means the group decodes to one byte. The low 4 bits of character 1
          // must then be zero, as an encoder writes them.
          if(n1[2] == 64) { // an equal sign            
              n2[2] = -1;
              n2[1] = -1;
              // check the padding bits must be 0
              if((n1[1] & 0x0f) != 0)
                  return null;
                
          }
          else if(n1[3] == 64) {                
              // Masked with 0xff because the shift of n1[1] carries bits above the byte.
              n2[1] = (short)(((n1[1] << 4) + (n1[2] >> 2)) & 0xff);
              n2[2] = -1;
              // check the padding bits must be 0
              if((n1[2] & 0x03) != 0)
                  return null;
          }
          else {
              n2[1] = (short)(((n1[1] << 4) + (n1[2] >> 2)) & 0xff);
              n2[2] = (short)(((n1[2] << 6) + n1[3]) & 0xff);
          }
            
          try {
              for(int j = 0; j < 3; j++) {
                  // Entries set to -1 for padding are skipped, so "QQ==" gives 1 byte.
                  if(n2[j] >= 0)
                      o.writeByte(n2[j]);
              }
          }
          catch(IOException e) {
              // ignored exception.
          }     
      }
        
      return bo.toByteArray();
  }

  /**
   * Decode string as base 64 and remove whitespaces.
   * 
   * @param s the string
   * @param i the start position to decode
   * @return Decoded Base64 binary data.
   */
  public static byte[] decodeFrom(final String s, final int i) {
      final SerialBuffer b1 = new SerialBuffer();

      final short[] n1 = new short[4];
      final short[] n2 = new short[3];
      int pos = i;
      // Reads groups of 4 non-whitespace characters from position i. An input that is not a whole
      // number of groups runs past the end and throws StringIndexOutOfBoundsException.
      while(pos < s.length()) {
          while(pos < s.length() && Character.isWhitespace(s.charAt(pos)))
              pos++;
          if(pos >= s.length())
              break;
          for(int j = 0; j < 4; j++) {
              char ch;
              do {
                  ch = s.charAt(pos++);
              } while(Character.isWhitespace(ch));

              n1[j] = charToValue(ch);
          }
              
          n2[0] = (short)((n1[0] << 2) + (n1[1] >> 4));
          if(n1[2] == 64) { // an equal sign            
              n2[2] = -1;
              n2[1] = -1;
              // check the padding bits must be 0
              if((n1[1] & 0x0f) != 0)
                  break;
          }
          else if(n1[3] == 64) {                
              n2[1] = (short)(((n1[1] << 4) + (n1[2] >> 2)) & 0xff);
              n2[2] = -1;
              // check the padding bits must be 0
              if((n1[2] & 0x03) != 0)
                  break;
          }
          else {
              n2[1] = (short)(((n1[1] << 4) + (n1[2] >> 2)) & 0xff);
              n2[2] = (short)(((n1[2] << 6) + n1[3]) & 0xff);
          }
            
          for(int j = 0; j < 3; j++) {
              if(n2[j] >= 0)
                  b1.write(n2[j]);
          }
      }
      
      return b1.toByteArray();
  }

}
