/*
 * Adds seeking to the byte-ordered reader by marking the stream start when it is built and
 * returning there with reset. seekTo works from the position counter: it skips forward from the
 * current position, or resets to zero and skips from the start when the target lies behind.
 */
package exif;

import app.channel.Preconditions;

import java.io.IOException;
import java.io.InputStream;

public final class SeekableByteOrderedDataInputStream extends ByteOrderedDataInputStream {
    public SeekableByteOrderedDataInputStream(InputStream in) {
        super(in);
        if (!in.markSupported()) {
            Preconditions.fail("Cannot create SeekableByteOrderedDataInputStream with stream that does not support mark/reset");
        }
        // Mark the start so seekTo can rewind with reset().
        this.dataInputStream.mark(Integer.MAX_VALUE);
    }

    public SeekableByteOrderedDataInputStream(byte[] bytes) {
        super(bytes);
        this.dataInputStream.mark(Integer.MAX_VALUE);
    }

    public final void seekTo(long target) throws IOException {
        long skipBytes;
        if (this.position > target) {
            this.position = 0;
            this.dataInputStream.reset();
            skipBytes = target;
        } else {
            skipBytes = target - this.position;
        }
        // The cast keeps a single seek within int range.
        skipFully((int) skipBytes);
    }
}
