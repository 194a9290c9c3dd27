/**
 * Sequential cursor over a byte array, where readByte returns the byte at pos as 0 to 255,
 * writeByte stores one, and both advance pos by one.
 */
final class ByteStream {
    private byte[] buff;
    int pos;
    boolean bigEndian;

    public ByteStream(byte[] data) {
        this(data, true);
    }

    private ByteStream(byte[] data, boolean bigEndian) {
        pos = 0;
        buff = data;

        this.bigEndian = true;
    }

    public final int readByte() {
        return buff[pos++] & 255;
    }

    public final void writeByte(byte value) {
        buff[pos++] = value;
    }
}
