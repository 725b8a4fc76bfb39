/*
 * Holds an AMF0 number, which is written as its marker byte followed by the value as an eight-byte
 * big-endian double.
 */
package amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AmfNumber extends AmfValue {
    public double value;

    public AmfNumber(double value) {
        this.value = value;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(AmfType.NUMBER.code);
        out.writeDouble(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
