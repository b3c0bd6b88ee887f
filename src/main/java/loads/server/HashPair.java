package loads.server;

import java.io.Serializable;

/**
 * A key and its value, sent from the loads servlets to the client in serialized Vectors. The same
 * class is used on both sides.
 */
public class HashPair implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object key;
    public Object value;

    public HashPair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
