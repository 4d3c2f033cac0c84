import java.io.DataInputStream;
import java.io.IOException;

//
// Label value pair
//
public final class LabeledValue {

    public String label;
    /**
     * offset is never set when reading from a stream.
     */
    public int value, offset;

    public LabeledValue() {
    }

    public LabeledValue(DataInputStream data) throws IOException {
        readFrom(data);
    }

    /**
     * Reads one unsigned length byte, then that many label bytes in the default charset, then a
     * 4-byte big-endian value.
     */
    private void readFrom(DataInputStream resourceStream) throws IOException {
        byte[] buffer = new byte[resourceStream.read()];
        resourceStream.readFully(buffer);
        this.label = new String(buffer);
        this.value = resourceStream.readInt();
    }
}
