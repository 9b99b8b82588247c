/*
 * Checks the byte frames PatternEncoder builds for the band. Each frame is 0xFE, the command, a
 * length field, the body, an XOR checksum over command, length and body, and 0xEF. The length
 * field is one byte on firmware 1 and two bytes, low byte first, on firmware 2. The tests cover
 * bare commands, pattern names mapped to numbers, upper-cased text, the firmware-1 kana mapping,
 * and the firmware-2 bitmap font read from a raw resource.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melvidor.neopopband.font.PatternEncoder;
import com.melvidor.noepopband_20180706.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {
    /**
     * Start and end markers that bracket every frame.
     */
    private static final byte FE = (byte) 0xFE, EF = (byte) 0xEF;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Encoder obtained through getInstance with the test application context.
     */
    private final PatternEncoder encoder = PatternEncoder.getInstance(context);

    @Test
    public void simpleAndPatternPacketsCarryOneOrTwoLengthBytes() {
        // With no body the length is 0 and the checksum is just the command byte. Pattern names
        // become one body byte: "heart3" is sent as 7 and "SOUND WAVE" as 4.
        assertArrayEquals(new byte[]{FE, 0x10, 0, 0x10, EF}, encoder.encode((byte) 0x10, null, 1));
        assertArrayEquals(new byte[]{FE, 0x11, 0, 0, 0x11, EF}, encoder.encode((byte) 0x11, null, 2));
        assertArrayEquals(new byte[]{FE, 0x20, 1, 7, 0x20 ^ 1 ^ 7, EF}, encoder.encode((byte) 0x20, "heart3", 1));
        assertArrayEquals(new byte[]{FE, 0x20, 1, 0, 4, 0x20 ^ 1 ^ 4, EF}, encoder.encode((byte) 0x20, "SOUND WAVE", 2));
    }

    @Test
    public void textPacketsAreUpperCasedAndEmptyTextBecomesADash() {
        // Lower-case text is sent upper-cased.
        assertArrayEquals(new byte[]{FE, 0x31, 3, 'A', 'F', '1', 0x31 ^ 3 ^ 'A' ^ 'F' ^ '1', EF},
                encoder.encode((byte) 0x31, "af1", 1));
        // Empty text is sent as a single '-', so the length is 1, written as 1, 0 on firmware 2.
        assertArrayEquals(new byte[]{FE, 0x31, 1, 0, '-', 0x31 ^ 1 ^ '-', EF}, encoder.encode((byte) 0x31, "", 2));
        // the length counts UTF-8 bytes, and long text on firmware 2 has room past byte 127
        assertArrayEquals(new byte[]{FE, 0x31, 2, (byte) 0xC3, (byte) 0x89, (byte) (0x31 ^ 2 ^ 0xC3 ^ 0x89), EF},
                encoder.encode((byte) 0x31, "\u00E9", 1));
        // 130 characters give length 130 in the low byte and 0 above it; 4 header bytes, 130 body
        // bytes and the checksum put the end marker at index 135.
        char[] code = new char[130];
        Arrays.fill(code, '7');
        byte[] packet = encoder.encode((byte) 0x31, new String(code), 2);
        assertArrayEquals(new byte[]{FE, 0x31, (byte) 130, 0, '7'}, Arrays.copyOf(packet, 5));
        assertEquals(EF, packet[135]);
    }

    @Test
    public void firmware1FontMapsKanaThroughCharMappingWithSoundMarks() {
        // half-width ka + voiced mark, hiragana ga, full-width katakana pa, a space and a lower-case letter
        byte[] body = {(byte) 0x85, (byte) 0xAE, (byte) 0x85, (byte) 0xAE, (byte) 0x99, (byte) 0xAF, ' ', 'A'};
        // On firmware 1, command 0x22 maps each character to font bytes. Voiced and semi-voiced
        // kana become a base byte plus a sound-mark byte, so the three kana take six bytes. The
        // space stays 0x20 and 'a' is upper-cased.
        byte[] packet = encoder.encode((byte) 0x22, "\uFF76\uFF9E\u304C\u30D1 a", 1);
        byte checksum = 0x22 ^ 8;
        for (byte b : body)
            checksum ^= b;
        assertArrayEquals(new byte[]{FE, 0x22, 8}, Arrays.copyOf(packet, 3));
        assertArrayEquals(body, Arrays.copyOfRange(packet, 3, 11));
        assertArrayEquals(new byte[]{checksum, EF}, Arrays.copyOfRange(packet, 11, 13));
    }

    @Test
    public void firmware2FontCarriesGlyphsFromTheFontFilesAndBlanksForOthers() throws Exception {
        // 3008-byte ASCII font, 32 bytes per glyph from character 0x21, so 'A' (0x41) starts at 32
        // * 32 = 1024.
        byte[] ascii = new byte[3008];
        new DataInputStream(context.getResources().openRawResource(R.raw.font_ascii_code)).readFully(ascii);
        // On firmware 2, command 0x23 sends 32 glyph bytes per character, so the length is 64. 'A'
        // carries its glyph from the font file, and the euro sign, outside that file's range, gets
        // 32 zero bytes.
        byte[] packet = encoder.encode((byte) 0x23, "A\u20AC", 2);

        assertEquals(2 * 32 + 6, packet.length);
        assertArrayEquals(new byte[]{FE, 0x23, 64, 0}, Arrays.copyOf(packet, 4));
        byte[] glyph = Arrays.copyOfRange(ascii, 32 * (0x41 - 0x21), 32 * (0x42 - 0x21));
        assertArrayEquals(glyph, Arrays.copyOfRange(packet, 4, 36));
        assertArrayEquals(new byte[32], Arrays.copyOfRange(packet, 36, 68));
        // The checksum covers every byte from the command through the last glyph byte, indexes 1
        // to 67.
        byte checksum = 0;
        for (int i = 1; i < 68; i++)
            checksum ^= packet[i];
        assertArrayEquals(new byte[]{checksum, EF}, Arrays.copyOfRange(packet, 68, 70));
        // A non-zero byte inside the slice shows it holds font data rather than blank padding.
        assertEquals(0x18, glyph[2 * 4]);
    }
}
