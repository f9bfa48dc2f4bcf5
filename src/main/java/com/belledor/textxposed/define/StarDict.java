/*
 * Looks up one word in a StarDict file set and returns its headword and decoded definition text.
 * getExplanation reads the .ifo header for sametypesequence and the offset width. It then scans
 * the .idx in order for a case-insensitive exact match or, failing that, the first prefix match.
 * Next it skips to that entry's offset in the plain .dict or gzip .dict.dz data and reads its
 * bytes, and fields keeps the text fields. Nothing is cached, so every lookup reopens and rescans
 * the files.
 */
package com.belledor.textxposed.define;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Reads one StarDict dictionary: pathStem.ifo, pathStem.dict (dictdata) or pathStem.dict.dz
 * (dictzip, which is gzip), and the index dictName/dictName.idx under idxPath.
 */
public class StarDict {

    private final String pathStem;
    private final String dictName;
    private final String idxPath;
    private final boolean dictdata;

    public StarDict(String pathStem, String dictName, String idxPath, boolean dictdata) {
        this.pathStem = pathStem;
        this.dictName = dictName;
        this.idxPath = idxPath;
        this.dictdata = dictdata;
    }

    /**
     * Returns {headword, definition} of the entry equal to the word ignoring case, else of the
     * first entry starting with it; {"", ""} when there is none or the files can't be read.
     */
    public String[] getExplanation(String word) {
        String[] result = {"", ""};
        try {
            String sameTypes = null;
            boolean offset64 = false;
            BufferedReader ifo = new BufferedReader(new FileReader(pathStem + ".ifo"));
            for (String line; (line = ifo.readLine()) != null; ) {
                // 17 is the length of "sametypesequence=", so the rest of the line is the list of
                // type letters.
                if (line.startsWith("sametypesequence=")) sameTypes = line.substring(17).trim();
                // Without this line, index offsets are 32 bits wide.
                if (line.trim().equals("idxoffsetbits=64")) offset64 = true;
            }
            ifo.close();

            long offset = -1;
            int size = 0;
            String lower = word.toLowerCase();
            File idxFile = new File(idxPath + File.separator + dictName + File.separator + dictName + ".idx");
            DataInputStream idx = new DataInputStream(new BufferedInputStream(new FileInputStream(idxFile)));
            try {
                ByteArrayOutputStream headword = new ByteArrayOutputStream();
                // The loop ends only by a break on an exact match or by the EOFException thrown
                // when the index runs out.
                while (true) {
                    headword.reset();
                    // Each index record is a UTF-8 headword ended by a zero byte, then the offset
                    // and a 32-bit size, read big-endian by DataInputStream.
                    for (int b; (b = idx.readUnsignedByte()) != 0; ) headword.write(b);
                    // A 32-bit offset is masked to stay unsigned, so 0x80000000 becomes 2147483648
                    // instead of a negative number.
                    long entryOffset = offset64 ? idx.readLong() : idx.readInt() & 0xffffffffL;
                    int entrySize = idx.readInt();
                    String entry = new String(headword.toByteArray(), StandardCharsets.UTF_8);
                    // A prefix match is taken only while nothing has been chosen yet, so the first
                    // one wins; an exact match replaces it and stops the scan. For "cat" with
                    // index order Catalan, cat, Catalan is taken first and then cat replaces it.
                    if (entry.equalsIgnoreCase(word) || (offset < 0 && entry.toLowerCase().startsWith(lower))) {
                        result[0] = entry;
                        offset = entryOffset;
                        size = entrySize;
                        if (entry.equalsIgnoreCase(word)) break;
                    }
                }
            } catch (EOFException ignored) {
            } finally {
                idx.close();
            }
            // With no match, the result is still two empty strings.
            if (offset < 0) return result;

            byte[] data = new byte[size];
            InputStream dict = dictdata ? new FileInputStream(pathStem + ".dict")
                    : new GZIPInputStream(new FileInputStream(pathStem + ".dict.dz"));
            try {
                // skip may move fewer bytes than asked, so this loops until the offset is reached;
                // a step of zero or less means the data ended early.
                for (long skipped = 0; skipped < offset; ) {
                    long n = dict.skip(offset - skipped);
                    if (n <= 0) throw new EOFException();
                    skipped += n;
                }
                new DataInputStream(dict).readFully(data);
            } finally {
                dict.close();
            }
            result[1] = fields(data, sameTypes);
        } catch (IOException e) {
            // Any read failure clears the headword. The definition stays empty because it is set
            // only after every read has succeeded.
            result[0] = "";
        }
        return result;
    }

    /**
     * The text fields of an entry joined by line breaks. Lower-case types end at a zero byte (the
     * last of a sametypesequence at the data's end); upper-case types carry a 32-bit size and
     * are skipped.
     */
    private static String fields(byte[] data, String sameTypes) {
        StringBuilder text = new StringBuilder();
        int pos = 0;
        // With sametypesequence the loop stops after its letters; without it, the loop runs until
        // the data is used up.
        for (int field = 0; pos < data.length; field++) {
            if (sameTypes != null && field >= sameTypes.length()) break;
            // Without sametypesequence, each field starts with its own type byte, and pos steps
            // past it.
            char type = sameTypes != null ? sameTypes.charAt(field) : (char) data[pos++];
            boolean last = sameTypes != null && field == sameTypes.length() - 1;
            int end = pos;
            if (last) {
                end = data.length;
            } else if (Character.isUpperCase(type)) {
                // The big-endian size counts the bytes after the 4-byte size itself; for example,
                // a size of 10 at pos 5 gives end 19.
                end = pos + 4 + ByteBuffer.wrap(data, pos, 4).getInt();
            } else {
                while (end < data.length && data[end] != 0) end++;
            }
            if (Character.isLowerCase(type)) {
                if (text.length() > 0) text.append('\n');
                text.append(new String(data, pos, end - pos, StandardCharsets.UTF_8));
            }
            // Lower-case fields step past their zero terminator; sized fields have none. For
            // sametypesequence "m" and data "hello", the single field runs to the end and the text
            // is "hello".
            pos = Character.isUpperCase(type) ? end : end + 1;
        }
        return text.toString();
    }
}
