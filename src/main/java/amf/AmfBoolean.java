/*
 * Encodes an AMF0 boolean as the boolean marker byte, then one byte holding 1 for true or 0 for
 * false.
 */
package amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AmfBoolean extends AmfValue {
    public Boolean value;

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(AmfType.BOOLEAN.code);
        // A null value throws when unboxed here.
        out.writeByte(value ? 1 : 0);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
