package amf;

import java.io.DataOutputStream;
import java.io.IOException;

/** The empty placeholder argument of a command: goes on the wire as AMF0 null. */
public class AmfInteger extends AmfValue {
    public int value;

    public AmfInteger(int value) {
        this.value = value;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(AmfType.NULL.code);
    }

    @Override
    public String toString() {
        return "null";
    }
}
