/*
 * Base of the AMF0 value types. read() decodes one marker-prefixed value by switching on the
 * marker byte, and it recurses for object, array and strict-array entries. Subclasses encode
 * themselves through write(). Keys carry a two-byte length and no marker, and the string helpers
 * serve both directions.
 */
package amf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** An AMF0 value; read() decodes one value with its type marker, write() encodes one. */
public abstract class AmfValue {
    public abstract void write(DataOutputStream out) throws IOException;

    public static AmfValue read(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0:
                return new AmfNumber(in.readDouble());
            case 1:
                AmfBoolean bool = new AmfBoolean();
                bool.value = in.readUnsignedByte() != 0;
                return bool;
            case 2:
                // Marker 2 carries an unsigned two-byte length (0 to 65535), while marker 12 uses
                // a four-byte int length.
                return new AmfString(readString(in, in.readUnsignedShort()));
            case 12:
                return new AmfString(readString(in, in.readInt()));
            case 3:
                return readProperties(in, new AmfObject());
            case 8:
                // The ECMA array count is read and discarded, because the entries are read until
                // the end marker instead.
                in.readInt();
                return readProperties(in, new AmfDataFrame());
            case 10: {
                // strict array: kept as an object keyed by index
                AmfObject array = new AmfObject();
                // Each key is the map size before the put, so the elements get keys "0", "1", "2"
                // in wire order. A zero or negative count gives an empty object.
                for (int i = in.readInt(); i > 0; i--) array.properties.put(String.valueOf(array.properties.size()), read(in));
                return array;
            }
            case 11: {
                double time = in.readDouble();
                // The two bytes after the double are skipped to keep the stream aligned, so a date
                // comes back as a plain number.
                in.readShort();
                return new AmfNumber(time);
            }
            case 5:
            case 6:
                // Null and undefined both become AmfInteger, so an undefined value is written back
                // as null.
                return new AmfInteger(0);
            default:
                throw new IOException("Unsupported AMF0 type: " + type);
        }
    }

    static AmfObject readProperties(DataInputStream in, AmfObject object) throws IOException {
        while (true) {
            String key = readString(in, in.readUnsignedShort());
            // An empty key ends the object, and the next byte must be OBJECT_END or an IOException
            // is thrown.
            if (key.isEmpty()) {
                if (in.readUnsignedByte() == AmfType.OBJECT_END.code) return object;
                throw new IOException("AMF0 object without end marker");
            }
            object.properties.put(key, read(in));
        }
    }

    static String readString(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully throws EOFException if the stream ends before length bytes arrive.
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
