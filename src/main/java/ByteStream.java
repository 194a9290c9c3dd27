final class ByteStream {
    private byte[] buff;
    int pos;
    boolean br;

    public ByteStream(byte[] bArr) {
        this(bArr, true);
    }

    private ByteStream(byte[] bArr, boolean z) {
        pos = 0;
        buff = bArr;

        br = true;
    }

    /**
     * Returns the byte as 0 to 255 and advances pos; reading past the buffer end throws.
     */
    public final int readByte() {
        byte[] bArr = buff;
        int pos2 = pos;
        pos = pos2 + 1;
        return bArr[pos2] & 255;
    }

    /**
     * Overwrites at pos and advances it by one.
     */
    public final void writeByte(byte b) {
        byte[] bArr = buff;
        int pos2 = pos;
        pos = pos2 + 1;
        bArr[pos2] = b;
    }
}
