/*
 * AMF0 data message held as an ordered list of values; reading and writing both go through
 * readArguments and writeArguments, which CommandMessage also uses.
 */
package packets;

import amf.AmfInteger;
import amf.AmfString;
import amf.AmfValue;
import core.Packet;
import headers.MessageHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AMF0 data message (0x12): a list of values, the first being the name. */
public class DataMessage extends Packet {
    public final List<AmfValue> arguments = new ArrayList<>();

    public DataMessage(MessageHeader header) {
        super(header);
    }

    public DataMessage() {
        // New data messages go on chunk stream 5.
        super(new MessageHeader(5, MessageType.DATA_AMF0));
    }

    public void setName(String name) {
        // Inserts at the front, so it can follow addArgument calls; a second call adds a second
        // leading name.
        arguments.add(0, new AmfString(name));
    }

    public void addArgument(AmfValue value) {
        arguments.add(value);
    }

    @Override
    protected void readBody(DataInputStream in, int length) throws IOException {
        readArguments(in, arguments);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        writeArguments(out, arguments);
    }

    /**
     * Reads values until the stream is empty, which depends on the bounded body stream that
     * Packet.readBody supplies.
     */
    static void readArguments(DataInputStream in, List<AmfValue> arguments) throws IOException {
        while (in.available() > 0) arguments.add(AmfValue.read(in));
    }

    static void writeArguments(DataOutputStream out, List<AmfValue> arguments) throws IOException {
        // A null entry becomes an AmfInteger of 0 instead of failing.
        for (AmfValue value : arguments) (value == null ? new AmfInteger(0) : value).write(out);
    }

    @Override
    public String toString() {
        return "Data " + arguments;
    }
}
