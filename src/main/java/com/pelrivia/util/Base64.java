package com.pelrivia.util;

import java.io.ByteArrayOutputStream;

public final class Base64 {

    static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    /**
     * translates the specified byte array into Base 64 string.
     *
     * @param ibuf the byte array (not null)
     * @return the translated Base 64 string (not null)
     */
    public static String encode(byte[] ibuf) {
        int size = ibuf.length;
        // Each 3 input bytes, or a final partial group, become 4 characters, e.g. 4 bytes give
        // ((4+2)/3)*4 = 8.
        char[] obuf = new char[((size + 2) / 3) * 4];

        int i = 0;
        int o = 0;

        while (i < size) {
            // Accumulate 4 valid 6 bit Base 64 characters into an int.
            int r = 0;
            boolean f1 = false;
            // Packs up to three bytes into 24 bits, first byte highest.
            r = (ibuf[i++] & 0xff) << 8;
            if (i < size) {
                r |= ibuf[i++] & 0xff;
                f1 = true;
            }
            r <<= 8;
            boolean f2 = false;
            if (i < size) {
                r |= ibuf[i++] & 0xff;
                f2 = true;
            }

            // Index 64 is '='; one trailing byte yields two '=', two trailing bytes yield one.
            obuf[o + 3] = alphabet.charAt(f2 ? (r & 0x3f) : 64);
            r >>= 6;
            obuf[o + 2] = alphabet.charAt(f1 ? (r & 0x3f) : 64);
            r >>= 6;
            obuf[o + 1] = alphabet.charAt(r & 0x3f);
            r >>= 6;
            obuf[o] = alphabet.charAt(r & 0x3f);
            o += 4;
        }
        return new String(obuf);
    }

    /**
     * translates the specified Base 64 string into a byte array.
     *
     * @param s the Base 64 string (not null)
     * @return the byte array (not null)
     */
    public static byte[] decode(String s) {
        return baosFromBase64(s).toByteArray();
    }

    private static ByteArrayOutputStream baosFromBase64(String s) {
        // The 1 acts as a marker bit that counts how many characters have been packed.
        int ibuf = 1;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

        // number of '=' padding characters seen
        int m = 0;
        for (int i = 0; i < s.length(); ++i) {
            int ch = s.charAt(i);
           
            // Characters outside the alphabet leave r at -1 and are skipped, so line breaks are
            // ignored; '<' ends decoding.
            int r = -1;
            if (ch > 64 && ch < 91)
                r = ch - 65;
            else if (ch > 96 && ch < 123)
                r = ch + 26 - 97;
            else if (ch > 47 && ch < 58)
                r = ch + 52 - 48;
            else if (ch == 43)
                r = 62;
            else if (ch == 47)
                r = 63;
            else if (ch == 61) {
                // '=' adds zero bits; each one seen drops one output byte, so one '=' writes 2
                // bytes and two write 1.
                r = 0;
                m++;
            } else if (ch == '<')
                break;

            if (r >= 0)
                ibuf = (ibuf << 6) + r;

            // the leading marker bit reaches bit 24 once four characters are accumulated
            if (ibuf >= 0x01000000)

            {
                baos.write((ibuf >> 16) & 0xff);
                if (m < 2)
                    baos.write((ibuf >> 8) & 0xff);
                if (m == 0)
                    baos.write(ibuf & 0xff);
                ibuf = 1;
            }
        }

        try {
            // Closing a ByteArrayOutputStream has no effect; the stream stays readable.
            baos.close();
        } catch (Exception e) {
        }

        return baos;
    }
}
