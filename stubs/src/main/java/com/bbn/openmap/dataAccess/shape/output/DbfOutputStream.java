// Replacement for OpenMap's DbfOutputStream, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.dataAccess.shape.output;

import com.bbn.openmap.dataAccess.shape.DbfTableModel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Locale;

/**
 * Writes a DbfTableModel as a dBase III file: numbers right-aligned with the column's decimals,
 * text left-aligned in the default charset, padded or cut to the column length.
 */
public class DbfOutputStream {

    private final OutputStream os;

    public DbfOutputStream(OutputStream os) {
        this.os = os;
    }

    public void writeModel(DbfTableModel model) throws IOException {
        int nColumns = model.getColumnCount();
        int nRows = model.getRowCount();
        int recordLength = 1;
        for (int c = 0; c < nColumns; c++) {
            recordLength += model.getLength(c);
        }
        int headerLength = 32 + 32 * nColumns + 1;
        ByteBuffer head = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate today = LocalDate.now();
        head.put((byte) 3);
        head.put((byte) (today.getYear() - 1900));
        head.put((byte) today.getMonthValue());
        head.put((byte) today.getDayOfMonth());
        head.putInt(nRows);
        head.putShort((short) headerLength);
        head.putShort((short) recordLength);
        Charset cs = Charset.defaultCharset();
        for (int c = 0; c < nColumns; c++) {
            int o = 32 + 32 * c;
            byte[] name = model.getColumnName(c).getBytes(cs);
            head.position(o);
            head.put(name, 0, Math.min(10, name.length));
            head.put(o + 11, model.getType(c));
            head.put(o + 16, (byte) model.getLength(c));
            head.put(o + 17, (byte) model.getDecimalCount(c));
        }
        head.put(headerLength - 1, (byte) 0x0D);
        os.write(head.array());

        byte[] rec = new byte[recordLength];
        for (int r = 0; r < nRows; r++) {
            Arrays.fill(rec, (byte) ' ');
            int o = 1;
            for (int c = 0; c < nColumns; c++) {
                int len = model.getLength(c);
                Object v = model.getValueAt(r, c);
                byte type = model.getType(c);
                String s;
                boolean right = false;
                if (v == null) {
                    s = type == 'L' ? "?" : "";
                } else if (v instanceof Boolean) {
                    s = (Boolean) v ? "T" : "F";
                } else if (v instanceof Number) {
                    s = String.format(Locale.ROOT, "%." + model.getDecimalCount(c) + "f", ((Number) v).doubleValue());
                    right = true;
                } else {
                    s = v.toString().trim();
                    right = type == 'N' || type == 'F';
                }
                byte[] b = s.getBytes(cs);
                int n = Math.min(len, b.length);
                System.arraycopy(b, 0, rec, right ? o + len - n : o, n);
                o += len;
            }
            os.write(rec);
        }
        os.write(0x1A);
        os.flush();
    }
}
