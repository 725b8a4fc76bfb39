package amf;

import java.io.DataOutputStream;
import java.io.IOException;

/** Stream metadata (onMetaData): an AMF0 ECMA array. */
public class AmfDataFrame extends AmfObject {
    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(AmfType.ECMA_ARRAY.code);
        out.writeInt(properties.size());
        writeProperties(out);
    }
}
