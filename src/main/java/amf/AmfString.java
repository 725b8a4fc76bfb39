/*
 * Holds an AMF0 string, which is written as the string marker, then a two-byte UTF-8 byte length,
 * then the bytes themselves.
 */
package amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AmfString extends AmfValue {
    public String value;

    public AmfString(String value) {
        this.value = value;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(AmfType.STRING.code);
        writeString(out, value);
    }

    @Override
    public String toString() {
        return value;
    }
}
