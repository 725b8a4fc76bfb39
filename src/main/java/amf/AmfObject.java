/*
 * Holds an AMF0 object as an insertion-ordered map. It is written as the object marker, then each
 * key with its value, then an empty key and the end marker.
 */
package amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AmfObject extends AmfValue {
    /**
     * LinkedHashMap writes properties in the order they were added, and putting an existing key
     * keeps that key's position.
     */
    public final Map<String, AmfValue> properties = new LinkedHashMap<>();

    public void putString(String key, String value) {
        properties.put(key, new AmfString(value));
    }

    /**
     * The value comes before the key here, the reverse of putString.
     */
    public void putNumber(double value, String key) {
        properties.put(key, new AmfNumber(value));
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(AmfType.OBJECT.code);
        writeProperties(out);
    }

    void writeProperties(DataOutputStream out) throws IOException {
        for (Map.Entry<String, AmfValue> entry : properties.entrySet()) {
            writeString(out, entry.getKey());
            entry.getValue().write(out);
        }
        // readProperties stops only on this zero-length key followed by OBJECT_END.
        out.writeShort(0);
        out.writeByte(AmfType.OBJECT_END.code);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
