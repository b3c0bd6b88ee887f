// Part of the netCDF-Java replacement, written from this project's callers and the public DAP2 formats; not Unidata's code.
package ucar.nc2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAP2 client: HTTP GET, DDS and DAS parsing, and decoding of the XDR body of a .dods reply.
 */
final class Dap2 {

    private Dap2() {
    }

    static byte[] get(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        int status = con.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static String text(String url) throws IOException {
        return new String(get(url), StandardCharsets.UTF_8);
    }

    /**
     * Top-level variables of a DDS: base-type arrays and Grids (a Grid takes type and shape of its
     * ARRAY part). Structures and Sequences are skipped.
     */
    static List<Variable> parseDds(String location, String dds, Map<String, Map<String, String>> das) throws IOException {
        Tokens t = new Tokens(dds);
        t.expect("Dataset");
        t.expect("{");
        List<Variable> res = new ArrayList<>();
        while (!t.peek().equals("}")) {
            Variable v = declaration(t, location, das);
            if (v != null) {
                res.add(v);
            }
        }
        return res;
    }

    private static Variable declaration(Tokens t, String location, Map<String, Map<String, String>> das) throws IOException {
        String type = t.next();
        if (type.equalsIgnoreCase("Grid")) {
            t.expect("{");
            t.expect("ARRAY");
            t.expect(":");
            Variable array = declaration(t, location, das);
            t.expect("MAPS");
            t.expect(":");
            while (!t.peek().equals("}")) {
                declaration(t, location, das);
            }
            t.expect("}");
            String name = t.next();
            t.expect(";");
            return new Variable(location, name, array.type, array.shape, das.getOrDefault(name, Map.of()));
        }
        if (type.equalsIgnoreCase("Structure") || type.equalsIgnoreCase("Sequence")) {
            t.expect("{");
            while (!t.peek().equals("}")) {
                declaration(t, location, das);
            }
            t.expect("}");
            t.next();
            t.expect(";");
            return null;
        }
        String name = t.next();
        List<Integer> dims = new ArrayList<>();
        while (t.peek().equals("[")) {
            t.next();
            String size = t.next();
            if (t.peek().equals("=")) {
                t.next();
                size = t.next();
            }
            t.expect("]");
            dims.add(Integer.parseInt(size));
        }
        t.expect(";");
        return new Variable(location, name, type, dims.stream().mapToInt(Integer::intValue).toArray(), das.getOrDefault(name, Map.of()));
    }

    /**
     * Attributes of each top-level DAS container (variable name to attribute name to first value).
     * Nested containers are skipped.
     */
    static Map<String, Map<String, String>> parseDas(String das) throws IOException {
        Tokens t = new Tokens(das);
        t.expect("Attributes");
        t.expect("{");
        Map<String, Map<String, String>> res = new HashMap<>();
        while (!t.peek().equals("}")) {
            String name = t.next();
            res.put(name, container(t));
        }
        return res;
    }

    private static Map<String, String> container(Tokens t) throws IOException {
        t.expect("{");
        Map<String, String> attributes = new HashMap<>();
        while (!t.peek().equals("}")) {
            t.next(); // type, or the name of a nested container
            if (t.peek().equals("{")) {
                container(t);
                continue;
            }
            String name = t.next();
            String value = t.next();
            while (!t.next().equals(";")) {
                // further values of a list
            }
            attributes.put(name, value.startsWith("\"") ? value.substring(1) : value);
        }
        t.expect("}");
        return attributes;
    }

    /**
     * GET of a .dods URL whose reply holds one array of n values of the given DAP2 type (first in
     * the reply, as the ARRAY part of a Grid is): the DDS, a "Data:" line, then XDR big-endian data,
     * the array length twice and the values.
     */
    static double[] readData(String url, String type, int n) throws IOException {
        byte[] body = get(url);
        String head = new String(body, StandardCharsets.ISO_8859_1);
        int start = head.indexOf("\nData:\n");
        if (start >= 0) {
            start += 7;
        } else if ((start = head.indexOf("\nData:\r\n")) >= 0) {
            start += 8;
        } else {
            throw new IOException("No data in reply from " + url + ": " + head.substring(0, Math.min(head.length(), 500)));
        }
        ByteBuffer buf = ByteBuffer.wrap(body, start, body.length - start);
        int count = buf.getInt();
        buf.getInt();
        if (count != n) {
            throw new IOException("Expected " + n + " values, got " + count + " from " + url);
        }
        double[] res = new double[n];
        String dapType = type.toLowerCase();
        for (int i = 0; i < n; i++) {
            switch (dapType) {
                case "float64": res[i] = buf.getDouble(); break;
                case "float32": res[i] = buf.getFloat(); break;
                case "int32": case "int16": res[i] = buf.getInt(); break;
                case "uint32": case "uint16": res[i] = Integer.toUnsignedLong(buf.getInt()); break;
                case "byte": res[i] = buf.get() & 0xFF; break;
                default: throw new IOException("Unsupported DAP2 type " + type);
            }
        }
        return res;
    }

    /**
     * Tokens of DDS/DAS text: words, quoted strings (kept with their leading quote) and the
     * single characters { } [ ] ; = : ,
     */
    private static class Tokens {
        private final List<String> list = new ArrayList<>();
        private int pos = 0;

        Tokens(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if ("{}[];=:,".indexOf(c) >= 0) {
                    list.add(String.valueOf(c));
                    i++;
                } else if (c == '"') {
                    StringBuilder sb = new StringBuilder("\"");
                    for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
                        if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                            i++;
                        }
                        sb.append(text.charAt(i));
                    }
                    list.add(sb.toString());
                    i++;
                } else {
                    int j = i;
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "{}[];=:,\"".indexOf(text.charAt(j)) < 0) {
                        j++;
                    }
                    list.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        String peek() throws IOException {
            if (pos >= list.size()) {
                throw new IOException("Unexpected end of DDS/DAS");
            }
            return list.get(pos);
        }

        String next() throws IOException {
            String s = peek();
            pos++;
            return s;
        }

        void expect(String s) throws IOException {
            String token = next();
            if (!token.equalsIgnoreCase(s)) {
                throw new IOException("Expected '" + s + "' but found '" + token + "' in DDS/DAS");
            }
        }
    }
}
