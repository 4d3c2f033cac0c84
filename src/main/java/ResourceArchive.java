/*
 * Reads named entries from a packed archive. The header is the four bytes AJPK, a version byte of
 * 16, a big-endian count and that many LabeledValue records, and the entry data follows. openEntry
 * positions the stream, read then returns at most that entry's bytes, and loadImage decodes them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive extends InputStream {

    private DataInputStream stream;
    private LabeledValue[] entries;
    private int bytesRead = 0;
    private int entryLength = 0;

    public ResourceArchive(InputStream source) throws IOException {
        this.stream = new DataInputStream(source);
        this.readHeader();
    }

    /**
     * Offsets count from the start of the data area, but skip moves forward from the current
     * position, so the entry lines up only while the stream still sits at that start. A missing
     * name gives -1.
     */
    public final int openEntry(String name) throws IOException {
        LabeledValue entry;
        if ((entry = this.findEntry(name)) != null) {
            this.bytesRead = 0;
            this.entryLength = entry.value;
            this.stream.skip(entry.offset);
            return this.entryLength;
        } else {
            return -1;
        }
    }

    public final int read() throws IOException {
        // Once entryLength bytes have been returned, every further call gives -1, which ends the
        // InputStream.read(byte[]) loop that readImage uses.
        return this.bytesRead++ < this.entryLength ? this.stream.read() : -1;
    }

    public final Image loadImage(String name) throws IOException {
        return this.readImage(this.openEntry(name));
    }

    private Image readImage(int size) throws IOException {
        System.out.println("Image Filesize: " + size);
        // A size of 0, or the -1 returned for a missing entry, is reported as an IOException.
        if (size <= 0) {
            throw new IOException("No more files");
        }
        byte[] data = new byte[size];
        this.read(data);

        try {
            return Image.createImage(data, 0, size);
        } catch (Exception e) {
            // Any decoding failure is rethrown as an IOException, so callers handle a single
            // exception type.
            throw new IOException("Image failed to load");
        }
    }

    /**
     * The entry table is dropped, so no entry can be opened after close.
     */
    public final void close() throws IOException {
        this.stream.close();

        for (int i = 0; i < this.entries.length; i++) {
            this.entries[i] = null;
        }
        this.entries = null;
        System.gc();
    }

    private LabeledValue findEntry(String name) {
        int count = this.entries.length;

        for (int i = 0; i < count; i++) {
            if (this.entries[i].label.equals(name)) {
                return this.entries[i];
            }
        }

        return null;
    }

    private void readHeader() throws IOException {
        // The magic is four bytes, the length of "AJPK".
        byte[] magic = new byte["AJPK".length()];
        this.stream.read(magic);
        if (new String(magic).equals("AJPK")) {
            byte version = (byte) this.stream.read();
            if (version == 16) {
                short fileCount = this.stream.readShort();
                int offset = 0;

                this.entries = new LabeledValue[fileCount];

                for (int i = 0; i < fileCount; i++) {
                    this.entries[i] = new LabeledValue(this.stream);
                    // offset is the entry's start in the data area; sizes 100, 50 and 20 give
                    // offsets 0, 100 and 150.
                    this.entries[i].offset = offset;
                    // Each entry's value is its length in bytes.
                    offset += this.entries[i].value;
                }
            } else {
                throw new IOException("incompatible version");
            }
        } else {
            throw new IOException("Invalid file");
        }
    }
}
