/*
 * Checks that the token and installation-response models compare, hash and print by value, and
 * that the builder from TokenResult fills in a default timestamp. It also checks that the
 * byte-order-aware input streams read each width, skip and seek correctly over small fixed arrays.
 * Each test builds its own objects, so no state passes between tests.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import app.auth.model.InstallationResponse;
import app.auth.model.InstallationResponseBuilder;
import app.auth.model.TokenResult;

import exif.ByteOrderedDataInputStream;
import exif.SeekableByteOrderedDataInputStream;

import org.junit.Test;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ModelsAndStreamsTest {
    @Test
    public void modelsCompareByValueAndUnsetCodeMatchesOnlyUnset() {
        // The printed form below shows the argument order: expiration timestamp 5, token "t", then
        // response code 1, which prints as OK.
        TokenResult token = new TokenResult(5, "t", 1);
        assertEquals(token, new TokenResult(5, "t", 1));
        assertEquals(token.hashCode(), new TokenResult(5, "t", 1).hashCode());
        // Only the response code differs here, so equality must take the code into account.
        assertNotEquals(token, new TokenResult(5, "t", 0));
        // A null token must not break equals: two results with null tokens and code 0 are expected
        // to be equal.
        assertEquals(new TokenResult(5, null, 0), new TokenResult(5, null, 0));
        assertEquals("TokenResult{token=t, tokenExpirationTimestamp=5, responseCode=OK}", token.toString());

        InstallationResponse response = new InstallationResponse("u", "f", "r", token, 2);
        assertEquals(response, new InstallationResponse("u", "f", "r", new TokenResult(5, "t", 1), 2));
        assertEquals(response.hashCode(), new InstallationResponse("u", "f", "r", new TokenResult(5, "t", 1), 2).hashCode());
        assertNotEquals(response, new InstallationResponse("u", "f", "r", token, 0));
        // With a null auth token and response code 0, both are printed as null.
        assertEquals("InstallationResponse{uri=u, fid=f, refreshToken=r, authToken=null, responseCode=null}",
                new InstallationResponse("u", "f", "r", null, 0).toString());
    }

    @Test
    public void builderPresetsTimestampAndNullOneThrows() {
        InstallationResponseBuilder builder = TokenResult.builder();
        builder.token = "x";
        // Only the token was set, yet build yields timestamp 0 and code 0, so the builder starts
        // with the timestamp preset to 0.
        assertEquals(new TokenResult(0, "x", 0), builder.build());
        builder.expirationTimestamp = null;
        // Once the boxed timestamp is cleared, build is expected to throw NullPointerException
        // rather than fall back to a default.
        assertThrows(NullPointerException.class, builder::build);
    }

    @Test
    public void readsEachWidthInBothOrders() throws Exception {
        // Eight ascending bytes followed by two 0xFF bytes, so the last short reads as -1 when
        // signed and 0xFFFF when unsigned.
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFF, (byte) 0xFF};
        // Without a byte order set, the stream reads big-endian, as the first asserts show.
        ByteOrderedDataInputStream big = new ByteOrderedDataInputStream(data);
        assertEquals(0x0102, big.readShort());
        assertEquals(0x0304, big.readUnsignedShort());
        assertEquals(0x05060708, big.readInt());
        assertEquals(-1, big.readShort());
        ByteOrderedDataInputStream little = new ByteOrderedDataInputStream(data);
        little.byteOrder = ByteOrder.LITTLE_ENDIAN;
        assertEquals(0x0201, little.readShort());
        assertEquals(0x0403, little.readUnsignedShort());
        assertEquals(0x08070605, little.readInt());
        assertEquals(0xFFFF, little.readUnsignedShort());
        // The position counts consumed bytes: 2 + 2 + 4 + 2 = 10, which is the whole array.
        assertEquals(10, little.position);
        assertThrows(EOFException.class, little::readByte);
        // readLong consumes the first eight bytes in one read.
        assertEquals(0x0102030405060708L, new ByteOrderedDataInputStream(data).readLong());
        ByteOrderedDataInputStream longLittle = new ByteOrderedDataInputStream(data);
        longLittle.byteOrder = ByteOrder.LITTLE_ENDIAN;
        assertEquals(0x0807060504030201L, longLittle.readLong());
        // After the eight-byte long only two bytes remain, so a four-byte int read reaches the
        // end.
        assertThrows(EOFException.class, longLittle::readInt);
    }

    @Test
    public void skipAndSeek() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        ByteOrderedDataInputStream stream = new ByteOrderedDataInputStream(data);
        stream.skipFully(3);
        // After skipping 3 bytes only 5 remain, so skipping 6 fails, and the next assert expects
        // the position to stay at 3.
        assertThrows(EOFException.class, () -> stream.skipFully(6));
        assertEquals(3, stream.position);

        SeekableByteOrderedDataInputStream seekable = new SeekableByteOrderedDataInputStream(data);
        // seekTo takes an absolute index: index 6 holds the value 7.
        seekable.seekTo(6);
        assertEquals(7, seekable.readByte());
        // Seeking backwards works as well, and the read then leaves the position one past index 2.
        seekable.seekTo(2);
        assertEquals(3, seekable.readByte());
        assertEquals(3, seekable.position);
        // The default InputStream.markSupported returns false, so this stream offers no mark
        // support.
        InputStream noMark = new InputStream() {
            @Override public int read() {
                return -1;
            }
        };
        assertThrows(IllegalStateException.class, () -> new SeekableByteOrderedDataInputStream(noMark));
    }
}
