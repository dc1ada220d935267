/*
 * Reads primitive values from a stream in a switchable byte order, the layout EXIF parsing needs,
 * while counting the bytes consumed. Short, int and long values, and float and double through
 * them, are built by hand from single-byte reads, so byteOrder decides their layout. readChar,
 * readBoolean, readUnsignedByte, readUTF and readFully go straight to the wrapped DataInputStream.
 * Most reads advance position by the size of their value, and skipFully adds what it skipped; the
 * seekable subclass relies on this counter. Mark, reset and skipBytes throw, and readLine only
 * logs and returns null.
 */
package exif;

import app.channel.Preconditions;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ByteOrderedDataInputStream extends InputStream implements DataInput {
    /**
     * Public and mutable, so the order can be switched between reads; it starts big-endian.
     */
    public ByteOrder byteOrder;
    public final DataInputStream dataInputStream;
    /**
     * The total byte count when known: the array size for byte input, copied from a wrapped
     * instance of this class, otherwise -1.
     */
    public int length;
    /**
     * Bytes consumed since construction or since the last rewind by the seekable subclass.
     */
    public int position;
    /**
     * An 8 KiB scratch buffer, created on first need, for when skip() cannot advance.
     */
    public byte[] skipBuffer;

    public ByteOrderedDataInputStream(byte[] bytes) {
        this(new ByteArrayInputStream(bytes), 0);
        // Set after the delegated constructor, which sees only a ByteArrayInputStream and so
        // records -1.
        length = bytes.length;
    }

    public ByteOrderedDataInputStream(InputStream in, int reserved) {
        byteOrder = ByteOrder.BIG_ENDIAN;
        dataInputStream = new DataInputStream(in);
        dataInputStream.mark(0);
        position = 0;
        length = in instanceof ByteOrderedDataInputStream ? ((ByteOrderedDataInputStream) in).length : -1;
    }

    public ByteOrderedDataInputStream(InputStream in) {
        this(in, 0);
    }

    /**
     * Skips exactly count bytes or throws EOFException; position moves only after the whole skip
     * succeeds, so it is unchanged when EOF is thrown. Example: 10000 bytes with skip() returning
     * 0 reads 8192 and then 1808 bytes into the scratch buffer.
     */
    public final void skipFully(int count) throws IOException {
        int skipped = 0;
        while (skipped < count) {
            int remaining = count - skipped;
            int skip = (int) dataInputStream.skip(remaining);
            if (skip <= 0) {
                // skip() made no progress: read into a scratch buffer instead.
                if (skipBuffer == null) {
                    skipBuffer = new byte[8192];
                }
                skip = dataInputStream.read(skipBuffer, 0, Math.min(8192, remaining));
                if (skip == -1) {
                    throw new EOFException("Reached EOF while skipping " + count + " bytes.");
                }
            }
            skipped += skip;
        }
        position += skipped;
    }

    @Override
    public final int available() throws IOException {
        return dataInputStream.available();
    }

    @Override
    public final void mark(int readLimit) {
        throw new UnsupportedOperationException("Mark is currently unsupported");
    }

    @Override
    public final int read() throws IOException {
        position++;
        return dataInputStream.read();
    }

    @Override
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        int read = dataInputStream.read(buffer, offset, count);
        this.position += read;
        return read;
    }

    @Override
    public final boolean readBoolean() throws IOException {
        this.position++;
        return this.dataInputStream.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException {
        this.position++;
        // Narrows the unsigned value to a signed byte, so 0xFF becomes -1; a read of -1 means end
        // of stream.
        int read = this.dataInputStream.read();
        if (read >= 0) {
            return (byte) read;
        }
        throw new EOFException();
    }

    @Override
    public final char readChar() throws IOException {
        // Delegates, so the char is always read big-endian whatever byteOrder says.
        this.position += 2;
        return this.dataInputStream.readChar();
    }

    @Override
    public final double readDouble() throws IOException {
        // Built on readLong, so it follows byteOrder and advances position by 8.
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public final float readFloat() throws IOException {
        // Built on readInt, so it follows byteOrder and advances position by 4.
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final void readFully(byte[] buffer) throws IOException {
        // Counts the full length up front; readFully either fills the buffer or throws
        // EOFException.
        this.position += buffer.length;
        this.dataInputStream.readFully(buffer);
    }

    @Override
    public final void readFully(byte[] buffer, int offset, int count) throws IOException {
        this.position += count;
        this.dataInputStream.readFully(buffer, offset, count);
    }

    @Override
    public final int readInt() throws IOException {
        this.position += 4;
        // read returns -1 at end of stream, so the OR of the four values is negative if any byte
        // is missing.
        int ch1 = this.dataInputStream.read();
        int ch2 = this.dataInputStream.read();
        int ch3 = this.dataInputStream.read();
        int ch4 = this.dataInputStream.read();
        if ((ch1 | ch2 | ch3 | ch4) >= 0) {
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                // Little-endian puts the first byte lowest: bytes 01 02 03 04 give 0x04030201,
                // while big-endian gives 0x01020304.
                return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1;
            } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
                return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
            } else {
                Preconditions.failWith(this.byteOrder, "Invalid byte order: ");
                return 0;
            }
        }
        throw new EOFException();
    }

    @Override
    public final String readLine() {
        Log.d("ExifInterface", "Currently unsupported");
        return null;
    }

    @Override
    public final long readLong() throws IOException {
        this.position += 8;
        // Same scheme as readInt over eight bytes; each byte is widened to long before shifting,
        // so shifts of 32 and more keep their bits.
        int ch1 = this.dataInputStream.read();
        int ch2 = this.dataInputStream.read();
        int ch3 = this.dataInputStream.read();
        int ch4 = this.dataInputStream.read();
        int ch5 = this.dataInputStream.read();
        int ch6 = this.dataInputStream.read();
        int ch7 = this.dataInputStream.read();
        int ch8 = this.dataInputStream.read();
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) >= 0) {
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                return ((long) ch8 << 56) + ((long) ch7 << 48) + ((long) ch6 << 40) + ((long) ch5 << 32)
                        + ((long) ch4 << 24) + ((long) ch3 << 16) + ((long) ch2 << 8) + (long) ch1;
            } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
                return ((long) ch1 << 56) + ((long) ch2 << 48) + ((long) ch3 << 40) + ((long) ch4 << 32)
                        + ((long) ch5 << 24) + ((long) ch6 << 16) + ((long) ch7 << 8) + (long) ch8;
            } else {
                Preconditions.failWith(this.byteOrder, "Invalid byte order: ");
                return 0L;
            }
        }
        throw new EOFException();
    }

    @Override
    public final short readShort() throws IOException {
        this.position += 2;
        int ch1 = this.dataInputStream.read();
        int ch2 = this.dataInputStream.read();
        if ((ch1 | ch2) >= 0) {
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                // The cast to short keeps the sign: bytes FF 7F give 0x7FFF little-endian and
                // 0xFF7F, which is -129, big-endian.
                return (short) ((ch2 << 8) + ch1);
            }
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                return (short) ((ch1 << 8) + ch2);
            }
            Preconditions.failWith(this.byteOrder, "Invalid byte order: ");
            return 0;
        }
        throw new EOFException();
    }

    @Override
    public final String readUTF() throws IOException {
        this.position += 2;
        return this.dataInputStream.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        this.position++;
        return this.dataInputStream.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        this.position += 2;
        int ch1 = this.dataInputStream.read();
        int ch2 = this.dataInputStream.read();
        if ((ch1 | ch2) >= 0) {
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                // Same assembly as readShort without the cast, so the result lies between 0 and
                // 65535.
                return (ch2 << 8) + ch1;
            }
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                return (ch1 << 8) + ch2;
            }
            Preconditions.failWith(this.byteOrder, "Invalid byte order: ");
            return 0;
        }
        throw new EOFException();
    }

    @Override
    public final int skipBytes(int count) {
        throw new UnsupportedOperationException("skipBytes is currently unsupported");
    }

    @Override
    public final void reset() {
        throw new UnsupportedOperationException("Reset is currently unsupported");
    }
}
