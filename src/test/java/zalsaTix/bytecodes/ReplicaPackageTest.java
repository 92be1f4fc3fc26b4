/*
 * Tests ReplicaPackage end to end: its length prefix, parsing back written bytes, refusing altered
 * bytes, merging several packages, and clearing one for reuse. sample() builds a package with two
 * page entries and one Update entity. bytesOf turns a package into exactly its written bytes, and
 * entryBytes rebuilds an entry by placing each emitted segment at its offset from the entry's
 * start. SwapCacheTest reuses these helpers and SOCKET.
 */
package zalsaTix.bytecodes;

import org.junit.jupiter.api.Test;
import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.OPEntity;
import zalsaTix.LocalServer.Replication.Socket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ReplicaPackageTest {
    static final Socket SOCKET = new Socket(UUID.randomUUID());

    static ReplicaPackage sample() {
        ReplicaPackage pack = new ReplicaPackage(SOCKET);
        Page page = new Page("0123456789abcdef".getBytes());
        // Range [0,4) is taken from page offset 0, so it holds "0123".
        pack.writePage(page, 0, 4, 0);
        // Range [100,106) is taken from page offset 10, where "abcdef" begins.
        pack.writePage(page, 100, 6, 10);
        OPEntity entity = new OPEntity();
        entity.ActionType = ActionType.Update;
        entity.TableName = "t";
        entity.Value = IndexSignature.of(100, 6);
        entity.Length = 6;
        entity.Key = "k1";
        pack.addEntity(entity);
        return pack;
    }

    static byte[] bytesOf(ReplicaPackage pack) {
        BinaryBuffer buffer = new BinaryBuffer();
        pack.writeTo(buffer);
        // Trims the backing array to the written length, so the result is exactly one package.
        return Arrays.copyOf(buffer.getBytes(), buffer.getLength());
    }

    static byte[] entryBytes(ReplicaPackage pack, IndexSignature key) {
        byte[] out = new byte[key.length];
        pack.entries.get(key).getSource(null).emit((start, bytes, offset, length) ->
                System.arraycopy(bytes, offset, out, (int) (start - key.start), length));
        return out;
    }

    @Test
    void writtenPackageStartsWithItsLength() {
        byte[] bytes = bytesOf(sample());
        // The first four bytes form a big-endian int equal to the package's total size.
        assertEquals(bytes.length, ByteBuffer.wrap(bytes).getInt());
    }

    @Test
    void parseGivesBackWhatWasWritten() {
        ReplicaPackage original = sample();
        original.finished = true;
        byte[] bytes = bytesOf(original);
        ReplicaPackage pack = ReplicaPackage.parse(bytes, true);
        assertEquals(SOCKET.ID, pack.socket.ID);
        assertTrue(pack.finished);
        assertArrayEquals("0123".getBytes(),
                ((ReplicaPackage.PieceBuffer) pack.entries.get(IndexSignature.of(0, 4)).getSource(null)).toBytes());
        assertArrayEquals("abcdef".getBytes(), entryBytes(pack, IndexSignature.of(100, 6)));
        OPEntity entity = pack.entities.get(0);
        assertEquals(ActionType.Update, entity.ActionType);
        assertEquals("t", entity.TableName);
        assertEquals(IndexSignature.of(100, 6), entity.Value);
        assertEquals(6, entity.Length);
        assertEquals("k1", entity.Key);
        // Parsing with false skips the entities and leaves the list null.
        assertNull(ReplicaPackage.parse(bytes, false).entities);
        // Writing the parsed package gives the same bytes as the original.
        assertArrayEquals(bytes, bytesOf(pack));
    }

    @Test
    void malformedPackagesAreRefused() {
        byte[] bytes = bytesOf(sample());
        // One extra byte makes the total disagree with the length prefix, so parse returns null.
        assertNull(ReplicaPackage.parse(Arrays.copyOf(bytes, bytes.length + 1), true), "leading length");
        byte[] magic = bytes.clone();
        // Byte 4 comes right after the length prefix; changing one bit there makes parse return
        // null.
        magic[4] ^= 1;
        assertNull(ReplicaPackage.parse(magic, true), "magic id");
        byte[] trailer = bytes.clone();
        // Changing the last byte also makes parse return null.
        trailer[bytes.length - 1] ^= 1;
        assertNull(ReplicaPackage.parse(trailer, true), "socket id trailer");

        BinaryBuffer entries = new BinaryBuffer();
        // Declares range (0,8), then writes a long 0 and an int 8, with only four data bytes after
        // them; readEntries throws on this.
        entries.writeSignature(IndexSignature.of(0, 8));
        entries.writeLong(0);
        entries.writeInt(8);
        entries.writeRaw(new byte[4]);
        assertThrows(IllegalArgumentException.class, () -> ReplicaPackage.readEntries(
                new BinaryBuffer(Arrays.copyOf(entries.getBytes(), entries.getLength())), new NamedMap<>()));

        ReplicaPackage pack = sample();
        // A Double key is not a type ColumnType supports, so writeTo throws.
        pack.entities.get(0).Key = 1.5;
        assertThrows(IllegalArgumentException.class, () -> pack.writeTo(new BinaryBuffer()), "key type");
    }

    @Test
    void mergeLetsTheLastPackageWinAndEarlierOnesFillItsGaps() {
        ReplicaPackage first = sample();
        IndexSignature key = IndexSignature.of(0, 10);
        // Adds range [0,10) holding "abcdefghij".
        first.writePage(new Page("abcdefghij".getBytes()), 0, 10, 0);
        first.finished = true;
        ReplicaPackage second = new ReplicaPackage(SOCKET);
        // The second package holds only two pieces of [0,10): "XX" at 2 and "YY" at 6, taken from
        // buffer offsets 0 and 2.
        ReplicaPackage.PieceBuffer pieces = new ReplicaPackage.PieceBuffer("XXYY".getBytes());
        pieces.addPiece(2, 2, 0);
        pieces.addPiece(6, 2, 2);
        second.entries.put(key, new PageValue(key, pieces));
        second.writePage(new Page("zz".getBytes()), 0, 2, 0);

        byte[] refused = bytesOf(sample());
        refused[4] ^= 1;
        // When every input is refused, the merge gives null.
        assertNull(ReplicaPackage.mergeBytes(new byte[][]{refused, refused}));
        // The refused package in the middle is skipped while the other two merge.
        ReplicaPackage merged = ReplicaPackage.mergeBytes(new byte[][]{bytesOf(first), refused, bytesOf(second)});
        ReplicaPackage pack = ReplicaPackage.parse(bytesOf(merged), true);
        // The last package wins where it has bytes and the first fills the rest: "ab" + "XX" +
        // "ef" + "YY" + "ij" gives "abXXefYYij".
        assertArrayEquals("abXXefYYij".getBytes(), entryBytes(pack, key));
        assertArrayEquals("zz".getBytes(), entryBytes(pack, IndexSignature.of(0, 2)));
        // The range only the first package holds comes through unchanged.
        assertArrayEquals("abcdef".getBytes(), entryBytes(pack, IndexSignature.of(100, 6)));
        // finished comes out true because the first package was finished; the merged package
        // carries no entities.
        assertTrue(pack.finished);
        assertNull(pack.entities);

        byte[] single = bytesOf(sample());
        // Merging a single package reproduces its bytes.
        assertArrayEquals(single, bytesOf(ReplicaPackage.mergeBytes(new byte[][]{single})));
    }

    @Test
    void mergeFillsGapsBeforeBetweenAndAfterHeldSegments() {
        IndexSignature key = IndexSignature.of(0, 20);
        ReplicaPackage earlier = new ReplicaPackage(SOCKET);
        ReplicaPackage.PieceBuffer fill = new ReplicaPackage.PieceBuffer("abcd".getBytes());
        // Earlier pieces: "ab" at 0, "c" at 12 and "d" at 14.
        fill.addPiece(0, 2, 0);
        fill.addPiece(12, 1, 2);
        fill.addPiece(14, 1, 3);
        earlier.entries.put(key, new PageValue(key, fill));
        ReplicaPackage last = new ReplicaPackage(SOCKET);
        ReplicaPackage.PieceBuffer held = new ReplicaPackage.PieceBuffer("WXYZ".getBytes());
        // Last pieces: "WX" at [10,12) and "YZ" at [16,18).
        held.addPiece(10, 2, 0);
        held.addPiece(16, 2, 2);
        last.entries.put(key, new PageValue(key, held));

        ReplicaPackage merged = ReplicaPackage.merge(earlier, last);
        StringBuilder pieces = new StringBuilder();
        merged.entries.get(key).getSource(null).emit((start, bytes, offset, length) ->
                pieces.append(start).append(':').append(new String(bytes, offset, length)).append(' '));
        // Earlier bytes fill only gaps: "ab" goes before 10, "c" at 12 touches "WX" and comes out
        // in one segment, "d" stands alone because 13 is empty, and nothing follows 18.
        assertEquals("0:ab 10:WXc 14:d 16:YZ ", pieces.toString());
    }

    @Test
    void clearEmptiesThePackageForReuse() {
        ReplicaPackage pack = ReplicaPackage.parse(bytesOf(sample()), true);
        ReplicaPackage next = new ReplicaPackage(SOCKET);
        pack.next = next;
        // clear empties data, finished, entries and entities, but keeps next and socket.
        pack.clear();
        assertNull(pack.data);
        assertFalse(pack.finished);
        assertTrue(pack.entries.isEmpty());
        assertNull(pack.entities);
        assertSame(next, pack.next);
        assertEquals(SOCKET.ID, pack.socket.ID);
        // A cleared package still writes and parses, with no entries.
        assertTrue(ReplicaPackage.parse(bytesOf(pack), true).entries.isEmpty());
    }
}
