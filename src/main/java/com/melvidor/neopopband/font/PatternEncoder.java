/*
 * Turns a string or a profile code into a framed byte packet for a band. encode picks a builder by
 * profile id, and each builder sizes its array through getPacketLength. Every packet is written as
 * 0xFE, the profile id, a length field, the body, an XOR checksum and 0xEF. Firmware version 2 or
 * later gets a two-byte length and, for font profiles, 32-byte glyph bitmaps taken from the raw
 * font resources; older firmware gets one-byte character codes instead. The constructor loads the
 * four font tables and the localized pattern names, and getInstance shares that one object.
 */
package com.melvidor.neopopband.font;

import android.content.Context;

import com.melvidor.noepopband_20180706.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class PatternEncoder {
    /**
     * Default pattern names; the constructor replaces all four with localized strings from
     * resources, and buildPatternTypePacket compares its input against them ignoring case.
     */
    public static String patternSoundWave = "SOUND WAVE";
    public static String patternHeart1 = "HEART1";
    public static String patternHeart2 = "HEART2";
    public static String patternHeart3 = "HEART3";
	
    /**
     * Glyph tables holding 32 bytes per character, indexed by code point offset in
     * buildBitmapPacket; a table stays null if its resource could not be read.
     */
    public byte[] asciiFont = null;
    public byte[] koreanFont = null;
    public byte[] japaneseFont = null;
    public byte[] chineseFont = null;
    
    /*
     * Instance
     */
    public static PatternEncoder instance = null;
    /**
     * Creates the shared instance on the first call only; a Context passed on later calls is
     * ignored, so fonts and names come from the first caller's resources.
     */
    public static PatternEncoder getInstance(Context context) {
    	if (instance == null) {
    		instance = new PatternEncoder(context);
    	}
    	return instance;
    }
    
    /*
     * Method
     */
    public PatternEncoder(Context context) {
    	patternSoundWave = context.getString(R.string.pattern_type_sound_wave);
    	patternHeart1 = context.getString(R.string.pattern_type_heart_1);
    	patternHeart2 = context.getString(R.string.pattern_type_heart_2);
    	patternHeart3 = context.getString(R.string.pattern_type_heart_3);
    	
    	asciiFont = readRawResource(context, R.raw.font_ascii_code);
        koreanFont = readRawResource(context, R.raw.font_korean_code);
    	japaneseFont = readRawResource(context, R.raw.font_japanese_code);
    	chineseFont = readRawResource(context, R.raw.font_chinese_code);
    }
    
    /**
     * Copies a raw resource into memory one byte at a time; on IOException it prints the trace and
     * returns null for that table.
     */
    private byte[] readRawResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        byte[] buffer = null;
        try {
            int i = inputStream.read();
        	while (i != -1) {
        		byteOutputStream.write(i);
        		i = inputStream.read();
        	}
        	buffer = byteOutputStream.toByteArray();
        	inputStream.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return buffer;
    }
    
    /**
     * Encode string to byte array
     * @param profileId ID of profile
     * @param string string to be encoded
     * @param firmwareVersion version of target band's firmware
     * @return encoded byte array
     */
    public byte[] encode(byte profileId, String string, int firmwareVersion) {
    	// Null or empty input becomes "-" so every builder has one character to encode; a pattern
    	// request with it falls back to code 4.
    	if ((string == null) || string.isEmpty()) {
    		string = "-";
    	}
    	
    	// Any profile id other than 0x10, 0x11, 0x20 and 0x31 is treated as a font profile.
    	switch (profileId) {
    	case (byte)0x11:
    	case (byte)0x10:
    		return buildSimplePacket(profileId, firmwareVersion);
    		
    	case (byte)0x20:
    		return buildPatternTypePacket(string, firmwareVersion);
    		
    	case (byte)0x31:
    		return buildTextPacket(string, firmwareVersion);
    		
    	default:
    		return buildFontPacket(profileId, string, firmwareVersion);
    	} // switch
    }
    
    private int getPacketLength(byte profileId, String string, int firmwareVersion) {
    	// data section length by profile
    	int stringLength = (string == null) ? 0 : string.length();
    	// Data section size: none for 0x10 and 0x11, one code byte for 0x20, otherwise one unit
    	// per char of the string.
    	int dataSectionLength = ((profileId == (byte)0x10)
    								|| (profileId == (byte)0x11)) ? 0 :
    									((profileId == 0x20) ? 1 : stringLength);
    	// For example, text "AB" on firmware 1 gives 2 + 5 = 7 bytes: FE, id, length, two data
    	// bytes, checksum, EF.
    	int footerLength = 5; // header, profile id, length, checksum and delimiter
    	
    	if (firmwareVersion >= 2) {
    		// two byte length
    		footerLength += 1;
    		if ((profileId == (byte)0x20) || (profileId == (byte)0x31)) {
    			// data section is not a bitmap
    		} else if ((profileId == (byte)0x10)
    					|| (profileId == (byte)0x11)) {
    			// no data section
    		} else {
    			// Font profiles on firmware 2+ send a 32-byte bitmap per character, so "AB" gives
    			// 2 * 32 + 6 = 70 bytes.
    			dataSectionLength *= 32;
    		}
    	}
    	
    	return dataSectionLength + footerLength;
    }
    
    /**
     * Produces FE id 00 id EF, with one more 00 length byte on firmware 2+; the checksum equals
     * the profile id because the length bytes are zero.
     */
    private byte[] buildSimplePacket(byte profileId, int firmwareVersion) {
    	byte[] packet = new byte[getPacketLength(profileId, null, firmwareVersion)];
    	byte packetIndex = 0;
    	// header
    	packet[packetIndex++] = (byte)0xFE;
    	packet[packetIndex++] = profileId;
    	// length
    	packet[packetIndex++] = 0;
    	if (firmwareVersion >= 2) {
    		packet[packetIndex++] = 0;
    	}
    	// checksum
    	packet[packetIndex++] = profileId;
    	// delimiter
    	packet[packetIndex++] = (byte)0xEF;
    	
    	return packet;
    }
    
    private byte[] buildTextPacket(String string, int firmwareVersion) {
    	byte[] stringBytes;
		try {
			// Upper-cased with the default locale and encoded as UTF-8, so one char can become
			// several bytes.
			stringBytes = string.toUpperCase(Locale.getDefault()).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// error occurred, send a placeholder symbol packet instead
			e.printStackTrace();
			
			return buildSymbolPacket((byte)0x31, firmwareVersion);
		}
    	// The length field and the body loop both use the encoded byte count.
    	int packetLength = getPacketLength((byte)0x31, string, firmwareVersion) - string.length() + stringBytes.length;
    	int stringLength = stringBytes.length;
    	byte[] packet = new byte[packetLength];
    	int packetIndex = 0;
    	// header
    	packet[packetIndex++] = (byte)0xFE;
    	packet[packetIndex++] = (byte)0x31;
    	// Length is little-endian: the low byte goes here and the high byte follows on firmware
    	// 2+; older firmware sends only the low byte.
    	packet[packetIndex++] = (byte)(stringLength & 0xff);
    	if (firmwareVersion >= 2) {
    		packet[packetIndex++] = (byte)((stringLength >> 8) & 0xff);
    	}
    	
    	// build checksum
    	byte checksum = 0;
    	if (firmwareVersion >= 2) {
    		// The checksum covers the profile id and the length bytes, then every body byte; the
    		// 0xFE header and 0xEF delimiter are left out.
    		checksum = (byte)(packet[1] ^ packet[2] ^ packet[3]);
    	} else {
    		checksum = (byte)(packet[1] ^ packet[2]);
    	}
    	
    	// body
    	for (int i = 0; i < stringLength; ++i) {
    		packet[packetIndex++] = stringBytes[i];
    		checksum ^= stringBytes[i];
    	}
    	// footer
    	packet[packetIndex++] = checksum;
    	packet[packetIndex++] = (byte)0xEF;
    	
    	return packet;
    }
    
    private byte[] buildPatternTypePacket(String string, int firmwareVersion) {
    	// The string is not needed for sizing because profile 0x20 always has a one-byte data
    	// section: 7 bytes on firmware 2+, 6 before.
    	byte[] packet = new byte[getPacketLength((byte)0x20,
    								null, firmwareVersion)];
    	byte packetIndex = 0;
    	// header;
    	packet[packetIndex++] = (byte)0xFE;
    	packet[packetIndex++] = (byte)0x20;
    	packet[packetIndex++] = 1; // length for pattern type is always 1
    	
    	// build checksum
    	byte checksum = 0;
    	if (firmwareVersion >= 2) {
    		packet[packetIndex++] = 0;
    		checksum = (byte)(packet[1] ^ packet[2] ^ packet[3]);
    	} else {
    		checksum = (byte)(packet[1] ^ packet[2]);
    	}
    	
    	// body
    	if (string.equalsIgnoreCase(patternSoundWave)) {
    		packet[packetIndex++] = 4;
    	} else if (string.equalsIgnoreCase(patternHeart1)) {
    		packet[packetIndex++] = 5;
    	} else if (string.equalsIgnoreCase(patternHeart2)) {
    		packet[packetIndex++] = 6;
    	} else if (string.equalsIgnoreCase(patternHeart3)) {
    		packet[packetIndex++] = 7;
    	} else {
    		packet[packetIndex++] = 4; // send first pattern to unrecognized one
    	}
    	checksum ^= packet[packetIndex - 1];
    	// footer
    	packet[packetIndex++] = checksum;
    	packet[packetIndex++] = (byte)0xEF;
    	
    	return packet;
    }
    
    /**
     * Builds a one-character packet with '_' as its body, used when UTF-8 encoding fails; "-" is
     * passed only so getPacketLength counts one data byte.
     */
    private byte[] buildSymbolPacket(byte profileId, int firmwareVersion) {
    	byte[] packet = new byte[getPacketLength(profileId, "-", firmwareVersion)];
    	int packetIndex = 0;
    	// header and length
    	packet[packetIndex++] = (byte)0xFE;
    	packet[packetIndex++] = profileId;
    	packet[packetIndex++] = 1; // length for symbol type is always 1
    	
    	// build checksum
    	byte checksum = 0;
    	if (firmwareVersion >= 2) {
    		packet[packetIndex++] = 0;
    		checksum = (byte)(packet[1] ^ packet[2] ^ packet[3]);
    	} else {
    		checksum = (byte)(packet[1] ^ packet[2]);
    	}
    	
    	// body
    	packet[packetIndex++] = '_';
    	checksum ^= packet[packetIndex - 1];
    	// footer
    	packet[packetIndex++] = checksum;
    	packet[packetIndex++] = (byte)0xEF;
    	
    	return packet;
    }
    
    private byte[] buildHalfWidthPacket(byte profileId, String string, int firmwareVersion) {
    	// Reached only for firmware below 2 through buildFontPacket, so the size is chars + 5,
    	// doubled because a katakana character can emit two bytes; the unused tail is cut off at
    	// the end.
    	int packetLength = getPacketLength(profileId, string, firmwareVersion) * 2;
    	// maximum allocation of 200% length -> for slicing after building
    	byte[] packet = new byte[packetLength];
    	
    	// header with length placeholder
    	packet[0] = (byte)0xFE;
    	packet[1] = profileId;
    	packet[2] = 0;
    	
    	// build checksum
    	byte checksum = (byte)(packet[1] ^ packet[2]);
    	
    	int packetIndex = 3;
    	for (int i = 0; i < string.length(); ++i) {
    		char c = string.charAt(i);
    		// Spaces, digits and uppercase letters go out as their own byte, and lowercase is
    		// raised to upper case; a character that fails these checks and the katakana checks
    		// below adds nothing.
    		if (CharMapping.isSpace(c)) {
    			packet[packetIndex++] = ' ';
    			checksum ^= ' ';
    		} else if (CharMapping.isDigit(c)) {
    			packet[packetIndex++] = (byte)c;
    			checksum ^= (byte)c;
    		} else if (CharMapping.isUpperAscii(c)) {
    			packet[packetIndex++] = (byte)c;
    			checksum ^= (byte)c;
    		} else if (CharMapping.isLowerAscii(c)) {
    			// convert lower English to upper case
    			packet[packetIndex++] = (byte)CharMapping.toUpperAscii(c);
    			checksum ^= packet[packetIndex - 1];
    		} else if (CharMapping.isHiragana(c)) {
    			// Hiragana is turned into katakana so that the katakana branches below can handle
    			// it.
    			c = CharMapping.hiraganaToKatakana(c);
    		}
    		
    		// Japanese half width composing
    		if (CharMapping.isHalfWidthKatakana(c)) {
    			// Element 1 of the mapping is always sent; element 2 is sent only when present and
    			// nonzero, as a second byte for the same character.
    			int[] charGroup = CharMapping.findHalfWidthMapping(c);
    			packet[packetIndex++] = (byte)charGroup[1];
    			checksum ^= packet[packetIndex - 1];
    			if (charGroup.length > 2) {
	    			if (charGroup[2] != 0) {
	    				packet[packetIndex++] = (byte)charGroup[2];
	    				checksum ^= packet[packetIndex - 1];
	    			}
    			}
    		} else if (CharMapping.isFullWidthKatakana(c)) {
    			int[] charGroup = CharMapping.findFullWidthMapping(c);
    			packet[packetIndex++] = (byte)charGroup[1];
    			checksum ^= packet[packetIndex - 1];
    			if (charGroup.length > 2) {
	    			if (charGroup[2] != 0) {
	    				packet[packetIndex++] = (byte)charGroup[2];
	    				checksum ^= packet[packetIndex - 1];
	    			}
    			}
    		}
    	}
    	
    	// update length
    	packet[2] = (byte)(packetIndex - 3);
    	// Because packet[2] was 0 when the checksum began, xoring the length in now gives the same
    	// result as knowing it up front.
    	checksum ^= packet[2];
    	// footer
    	packet[packetIndex++] = checksum;
    	packet[packetIndex++] = (byte)0xEF;
    	
    	// slicing
    	byte[] newPacket = new byte[packetIndex];
    	System.arraycopy(packet, 0, newPacket, 0, packetIndex);
    	
    	return newPacket;
    }
    
    private byte[] buildBitmapPacket(byte profileId, String string, int firmwareVersion) {
    	int packetLength = getPacketLength(profileId, string, firmwareVersion);
    	// Reached only for firmware 2+, where every character, even one with no glyph, occupies
    	// exactly 32 body bytes.
    	int packetBodyByteCount = string.length() * 32;
    	byte[] packet = new byte[packetLength];
    	int packetIndex = 0;
    	
    	// header and length
    	packet[packetIndex++] = (byte)0xFE;
    	packet[packetIndex++] = profileId;
    	// Two-byte little-endian body length: three characters give 96, written as 0x60 0x00.
    	packet[packetIndex++] = (byte)(packetBodyByteCount & 0xff);
    	packet[packetIndex++] = (byte)((packetBodyByteCount >> 8) & 0xff);
    	byte checksum = (byte)(packet[1] ^ packet[2] ^ packet[3]);
    	
    	for (int i = 0; i < string.length(); ++i) {
    		char c = string.charAt(i);
    		// 16 bits(width) x 16 bits(height) LED arrangement pattern
    		
    		if ((c >= 0x21) && (c <= 0x7e)) {
    			for (int j = 0; j < 32; ++j) {
    				packet[packetIndex++] = asciiFont[32 * (c - 0x21) + j];
    				checksum ^= packet[packetIndex - 1];
    			}
    		} else if ((c >= 0xac00) && (c <= 0xd7af)) {
    			for (int j = 0; j < 32; ++j) {
    				packet[packetIndex++] = koreanFont[32 * (c - 0xac00) + j];
    				checksum ^= packet[packetIndex - 1];
    			}
    		} else if ((c >= 0x3040) && (c <= 0x30ff)) {
    			for (int j = 0; j < 32; ++j) {
    				packet[packetIndex++] = japaneseFont[32 * (c - 0x3040) + j];
    				checksum ^= packet[packetIndex - 1];
    			}
    		} else if ((c >= 0x4e00) && (c <= 0x9faf)) {
    			for (int j = 0; j < 32; ++j) {
    				packet[packetIndex++] = chineseFont[32 * (c - 0x4e00) + j];
    				checksum ^= packet[packetIndex - 1];
    			}
    		} else {
    			// Other characters get 32 zero bytes; the checksum is not touched because xoring
    			// zero would leave it unchanged.
    			for (int j = 0; j < 32; ++j) {
    				packet[packetIndex++] = 0; // send empty space if not applicable
    			}
    		}
    	}
    	
    	// footer
    	packet[packetIndex++] = checksum;
    	packet[packetIndex++] = (byte)0xEF;
    	
    	return packet;
    }
    
    private byte[] buildFontPacket(byte profileId, String string, int firmwareVersion) {
    	// Firmware 2+ gets glyph bitmaps from the loaded fonts; older firmware gets the
    	// character-code packet.
    	if (firmwareVersion >= 2) {
    		return buildBitmapPacket(profileId, string, firmwareVersion);
    	} else {
    		return buildHalfWidthPacket(profileId, string, firmwareVersion);
    	}
    }
}
