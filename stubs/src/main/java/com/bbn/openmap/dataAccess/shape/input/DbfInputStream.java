// Replacement for OpenMap's DbfInputStream, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.dataAccess.shape.input;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole dBase III (.dbf) file. Values: C (and other text) trimmed String, N/F Double (null
 * when blank), L Boolean, D String "yyyymmdd". Text is decoded with the default charset.
 */
public class DbfInputStream {

    private final String[] names;
    private final byte[] types;
    private final int[] lengths;
    private final int[] decimals;
    private final ArrayList<List<Object>> records = new ArrayList<List<Object>>();

    public DbfInputStream(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        byte[] head = new byte[32];
        in.readFully(head);
        ByteBuffer hb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int nRecords = hb.getInt(4);
        int headerLength = hb.getShort(8) & 0xFFFF;
        int recordLength = hb.getShort(10) & 0xFFFF;

        byte[] rest = new byte[headerLength - 32];
        in.readFully(rest);
        int nColumns = 0;
        while (32 * nColumns < rest.length && rest[32 * nColumns] != 0x0D) {
            nColumns++;
        }
        names = new String[nColumns];
        types = new byte[nColumns];
        lengths = new int[nColumns];
        decimals = new int[nColumns];
        Charset cs = Charset.defaultCharset();
        for (int c = 0; c < nColumns; c++) {
            int o = 32 * c;
            int len = 0;
            while (len < 11 && rest[o + len] != 0) {
                len++;
            }
            names[c] = new String(rest, o, len, cs).trim();
            types[c] = rest[o + 11];
            lengths[c] = rest[o + 16] & 0xFF;
            decimals[c] = rest[o + 17] & 0xFF;
        }

        byte[] rec = new byte[recordLength];
        for (int r = 0; r < nRecords; r++) {
            in.readFully(rec);
            ArrayList<Object> row = new ArrayList<Object>(nColumns);
            int o = 1;
            for (int c = 0; c < nColumns; c++) {
                String s = new String(rec, o, lengths[c], cs).trim();
                o += lengths[c];
                switch (types[c]) {
                case 'N':
                case 'F':
                    Double d = null;
                    try {
                        d = s.isEmpty() ? null : Double.valueOf(s);
                    } catch (NumberFormatException e) {
                        // an unreadable number (e.g. "*****") counts as blank
                    }
                    row.add(d);
                    break;
                case 'L':
                    row.add("TtYy".indexOf(s.isEmpty() ? '?' : s.charAt(0)) >= 0 ? Boolean.TRUE
                            : "FfNn".indexOf(s.isEmpty() ? '?' : s.charAt(0)) >= 0 ? Boolean.FALSE : null);
                    break;
                default:
                    row.add(s);
                }
            }
            records.add(row);
        }
    }

    public String[] getColumnNames() {
        return names;
    }

    /** The rows, an ArrayList of ArrayLists. */
    public List<List<Object>> getRecords() {
        return records;
    }

    /** Column types as dBase type letters ('C', 'N', 'F', 'L', 'D', ...). */
    public byte[] getTypes() {
        return types;
    }

    public int[] getLengths() {
        return lengths;
    }

    public int[] getDecimalCounts() {
        return decimals;
    }
}
