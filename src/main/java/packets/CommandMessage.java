/*
 * Command message whose body is a sequence of AMF0 values. readBody decodes the name and the
 * transaction id and collects the remaining values as arguments; writeBody writes them back in the
 * same order, sharing DataMessage's argument loops.
 */
package packets;

import amf.AmfNumber;
import amf.AmfString;
import amf.AmfValue;
import core.Packet;
import headers.MessageHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AMF0 command (0x14): name, transaction id, then the arguments (the first is the command object). */
public class CommandMessage extends Packet {
    public String commandName;
    public int transactionId;
    public final List<AmfValue> arguments = new ArrayList<>();

    public CommandMessage(MessageHeader header) {
        super(header);
    }

    public CommandMessage(String commandName, int transactionId) {
        // New commands go on chunk stream 3.
        super(new MessageHeader(3, MessageType.COMMAND_AMF0));
        this.commandName = commandName;
        this.transactionId = transactionId;
    }

    public void addArgument(AmfValue value) {
        arguments.add(value);
    }

    @Override
    protected void readBody(DataInputStream in, int length) throws IOException {
        // A first value that is not a string fails with ClassCastException.
        commandName = ((AmfString) AmfValue.read(in)).value;
        // AMF numbers are doubles; the cast drops any fraction.
        transactionId = (int) ((AmfNumber) AmfValue.read(in)).value;
        // Takes every value left in the body, which Packet.readBody bounds to this message.
        DataMessage.readArguments(in, arguments);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        new AmfString(commandName).write(out);
        new AmfNumber(transactionId).write(out);
        // Null arguments are written as an AmfInteger of 0.
        DataMessage.writeArguments(out, arguments);
    }

    @Override
    public String toString() {
        return "Command " + commandName + " #" + transactionId + " " + arguments;
    }
}
