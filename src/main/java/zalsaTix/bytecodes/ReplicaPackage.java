/*
 * Encodes, decodes and merges replication packages, each a socket, a finished flag, a map from
 * index signatures to byte pieces and an optional entity list. The encoding is a total length, a
 * magic UUID, the socket, the flag, the entries, the socket ID, a nullable entity list and the
 * socket ID again; writeTo produces it, and parse checks the length, the magic and both IDs,
 * giving null on a mismatch. Merging folds earlier packages into the last one, and PageBuffer
 * combines the pieces of entries that share a signature.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.OPEntity;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public final class ReplicaPackage {
    /**
     * Empties the package for reuse, keeping socket, parent and next.
     */
    public void clear() {
        data = null;
        finished = false;
        // A new map is assigned rather than the old one emptied, so a map taken from entries
        // before the call keeps its contents.
        entries = new NamedMap<IndexSignature, PageValue>();
        entities = null;
    }

    /**
     * Written after the length and compared by parse, so bytes not laid out by writeTo are
     * refused.
     */
    static final UUID magicId = UUID.fromString("1180D464-2FD9-41B5-B8D6-44AF1E67DB53");

    public ReplicaPackage(Socket socket) {
        finished = false;
        this.socket = socket;
    }

    public volatile ReplicaParent parent = null;
    public volatile ReplicaPackage next = null;

    /**
     * The bytes this package was parsed from; while non-null, writeTo copies them verbatim instead
     * of encoding the fields, and mergeAll sets it to null so that a merged package is encoded
     * from its fields.
     */
    public byte[] data;
    public Socket socket;
    public boolean finished;
    public NamedMap<IndexSignature, PageValue> entries = new NamedMap<IndexSignature, PageValue>();
    public ObjectList<OPEntity> entities = null;

    /**
     * The list is created on first use; while it is null, writeTo marks the entity section as
     * absent.
     */
    public void addEntity(OPEntity entity) {
        if (entities == null) {
            entities = new ObjectList<OPEntity>();
        }
        entities.add(entity);
    }

    private static final SocketCodec<Socket> socketCodec = SocketCodecs.INSTANCE;

    public static ReplicaPackage parse(byte[] data, boolean complete) {
        ReplicaPackage pack = new ReplicaPackage(Socket.Empty());
        pack.data = data;
        BinaryBuffer buffer = new BinaryBuffer(data);
        // The leading int is the total length that writeTo patches in, so a truncated or padded
        // array fails here.
        if (buffer.readInt() != data.length) {
            return null;
        }
        UUID magic = buffer.readUUID();
        if (!magicId.equals(magic)) {
            return null;
        }
        pack.socket = socketCodec.read(buffer);
        pack.finished = buffer.readBoolean();
        readEntries(buffer, pack.entries);
        // The socket ID repeated after the entries checks that entry decoding stopped at the right
        // boundary.
        if (!buffer.readUUID().equals(pack.socket.ID)) {
            return null;
        }
        // Without complete, the entity section and the final ID are not read, so entities stays
        // null and any bytes after the entries are ignored.
        if (complete) {
            if (!buffer.readNullFlag()) {
                int len = buffer.readInt();
                pack.entities = new ObjectList<OPEntity>();
                for (int i = 0; i < len; ++i) {
                    OPEntity entity = EntityCodec.read(buffer);
                    pack.entities.add(entity);
                }
            }
            if (!buffer.readUUID().equals(pack.socket.ID)) {
                return null;
            }
        }
        return pack;
    }

    /**
     * Position is reset to 0 because the length patch below writes at 0 and takes the buffer's
     * length as the package size.
     */
    public void writeTo(BinaryBuffer w) {
        w.setPosition(0);
        if (data != null) {
            w.writeRaw(data);
            return;
        }
        // Placeholder for the total length, overwritten once every field is written.
        w.writeInt(-1);
        w.writeUUID(magicId);
        socketCodec.write(w, socket);
        w.writeBoolean(finished);
        writeEntries(entries, w);
        w.writeUUID(socket.ID);
        if (!w.writeNullFlag(entities == null)) {
            w.writeInt(entities.size());
            for (OPEntity entity : entities) {
                EntityCodec.write(entity, w);
            }
        }
        w.writeUUID(socket.ID);
        // patch the total length into the leading placeholder
        int len = w.getLength();
        w.setPosition(0);
        w.writeInt(len);
        // Leaves the position at the end so later writes append; for a 200-byte encoding the int
        // at 0 becomes 200 and the position is 200.
        w.setPosition(len);
    }

    /**
     * Encodes each piece as a start long, a length int and then the bytes, the layout readEntries
     * expects.
     */
    static class WriterAdapter implements SegmentWriter {
        private BufferWriter writer;

        public WriterAdapter(BufferWriter writer) {
            this.writer = writer;
        }

        @Override
        public void write(long start, byte[] bytes, int offset, int length) {
            writer.writeLong(start);
            writer.writeInt(length);
            writer.writeBytes(bytes, offset, length);
        }
    }

    public static void writeEntries(NamedMap<IndexSignature, PageValue> entries, BufferWriter writer) {
        SegmentWriter segmentWriter = new WriterAdapter(writer);
        for (Map.Entry<IndexSignature, PageValue> entry : entries) {
            writer.writeSignature(entry.getKey());
            PageValue pv = entry.getValue();
            pv.getSource(null).emit(segmentWriter);
            // -1 ends the pieces of this entry
            writer.writeLong(-1L);
        }
        // an empty signature ends the entries
        writer.writeSignature(IndexSignature.empty());
    }

    public static void readEntries(EntryReader reader, NamedMap<IndexSignature, PageValue> entries) {
        // Loops until the empty signature written by writeEntries; within an entry, the piece list
        // ends at the long -1.
        for (IndexSignature key = reader.readSignature(); !key.isEmpty(); key = reader.readSignature()) {
            // Pieces are not copied: PieceBuffer records offsets into the reader's array, which
            // must stay unchanged while the entries are in use.
            PieceBuffer pieceSource = new PieceBuffer(reader.getBytes());
            for (long pos = reader.readLong(); pos != -1; pos = reader.readLong()) {
                int len = reader.readInt();
                // The length must fit in the bytes left; with 10 bytes remaining, a length of 12
                // throws instead of recording a piece past the end.
                if (len < 0 || len > reader.getBytes().length - reader.getPosition()) {
                    throw new IllegalArgumentException("piece length out of range: " + len);
                }
                pieceSource.addPiece(pos, len, reader.getPosition());
                reader.setPosition(reader.getPosition() + len);
            }
            PageValue v = new PageValue(key, pieceSource);
            entries.put(key, v);
        }
    }

    /**
     * Each piece pairs a target range, a signature of start and length, with the offset of its
     * bytes in the shared buffer.
     */
    public static class PieceBuffer implements SegmentSource {
        public class Piece {
            public IndexSignature key;
            public int offset;
        }

        ObjectList<Piece> pieces = null;
        public final byte[] buffer;

        public PieceBuffer(byte[] buffer) {
            this.buffer = buffer;
        }

        /**
         * Copies out only when there is exactly one piece; none or several give null.
         */
        public byte[] toBytes() {
            if (pieces != null && pieces.size() == 1) {
                Piece p = pieces.get(0);
                byte[] ret = new byte[p.key.length];
                ByteArrays.copy(buffer, p.offset, ret, 0, p.key.length);
                return ret;
            }
            return null;
        }

        public void addPiece(long pos, int len, int offset) {
            if (pieces == null) {
                pieces = new ObjectList<PieceBuffer.Piece>();
            }
            Piece p = new Piece();
            p.offset = offset;
            p.key = IndexSignature.of(pos, len);
            pieces.add(p);
        }

        @Override
        public void emit(SegmentWriter writer) {
            if (pieces == null) {
                return;
            }
            for (Piece p : pieces) {
                writer.write(p.key.start, buffer, p.offset, p.key.length);
            }
        }
    }

    private static class PageWriter {

        /**
         * Emits one slice of a page's bytes, beginning at offset, at the key's start.
         */
        static class PageSource implements SegmentSource {
            IndexSignature key;
            Page source;
            int offset;

            public PageSource(IndexSignature key, Page source, int offset) {
                this.key = key;
                this.source = source;
                this.offset = offset;
            }

            @Override
            public void emit(SegmentWriter writer) {
                writer.write(this.key.start, this.source.getBytes(), this.offset, this.key.length);
            }
        }

        /**
         * Keys the entry by start and length and refers to the page from offset instead of
         * copying, so the page's bytes are fetched only when the entry is emitted.
         */
        public static void writePage(ReplicaPackage pack, Page page, long start, int length, int offset) {

            IndexSignature key = IndexSignature.of(start, length);
            PageSource ss = new PageSource(key, page, offset);
            PageValue v = new PageValue(key, new SourcedSegments(ss));
            pack.entries.put(key, v);
        }

        /**
         * Accumulates writes within its key's range as segments sorted by start, appending or
         * prepending a write to a segment it touches; where a write overlaps bytes already held,
         * only its parts outside them are kept, so the first write to a position wins.
         */
        static class PageBuffer implements SegmentWriter, SegmentSource {
            static class Segment {
                public long start;
                public byte[] bytes;

                public long end() {
                    return start + bytes.length;
                }
            }

            private ObjectList<Segment> segments = new ObjectList<Segment>(32);
            private IndexSignature key;

            public PageBuffer(IndexSignature key) {
                this.key = key;
            }

            public PageBuffer(IndexSignature key, SegmentSource source) {
                this(key);
                applyTo(source);
            }

            public void applyTo(SegmentSource source) {
                source.emit(this);
            }

            @Override
            public void emit(SegmentWriter writer) {
                for (Segment s : segments) {
                    writer.write(s.start, s.bytes, 0, s.bytes.length);
                }
            }

            private Segment newSegment(long start, byte[] bytes, int offset, int length) {
                Segment s = new Segment();
                s.start = start;
                s.bytes = new byte[length];
                ByteArrays.copy(bytes, offset, s.bytes, 0, length);
                return s;
            }

            private void prependTo(Segment s, long start, byte[] bytes, int offset, int length) {
                s.start = start;
                byte[] buf = s.bytes;
                s.bytes = new byte[length + buf.length];
                ByteArrays.copy(bytes, offset, s.bytes, 0, length);
                ByteArrays.copy(buf, 0, s.bytes, length, buf.length);
            }

            private void appendTo(Segment s, byte[] bytes, int offset, int length) {
                byte[] buf = s.bytes;
                s.bytes = new byte[length + buf.length];
                ByteArrays.copy(buf, 0, s.bytes, 0, buf.length);
                ByteArrays.copy(bytes, offset, s.bytes, buf.length, length);
            }

            @Override
            public void write(long start, byte[] bytes, int offset, int length) {
                if (length == 0) {
                    return;
                }
                if (length < 0) {
                    // impossible
                    Guard.fail();
                }
                if (start < this.key.start) {
                    // impossible
                    Guard.fail();
                }
                if (start + length > this.key.end()) {
                    // impossible
                    Guard.fail();
                }
                IndexSignature key = IndexSignature.of(start, length);
                // Fast paths: a write past the last segment becomes a new segment, one touching
                // its end extends it, and one wholly before the first segment is inserted at the
                // front.
                if (segments.size() == 0 || key.start > segments.get(segments.size() - 1).end()) {
                    segments.add(newSegment(start, bytes, offset, length));
                    return;
                }
                if (segments.get(segments.size() - 1).end() == key.start) {
                    appendTo(segments.get(segments.size() - 1), bytes, offset, length);
                    return;
                }
                if (key.end() < segments.get(0).start) {
                    segments.insert(0, newSegment(start, bytes, offset, length));
                    return;
                }
                // Finds the first segment ending after the write's start; the write begins either
                // inside it or in the gap before it.
                Segment matched = null;
                int mI = -1;
                for (int i = 0; i < segments.size(); ++i) {
                    Segment s = segments.get(i);
                    if (key.start < s.end()) {
                        matched = s;
                        mI = i;
                        break;
                    }
                }
                if (matched == null) {
                    return;
                }
                // The write lies in the gap before matched; mI is at least 1 here because a write
                // wholly before the first segment has already returned above.
                if (key.end() < matched.start) {
                    if (segments.get(mI - 1).end() == key.start) {
                        appendTo(segments.get(mI - 1), bytes, offset, length);
                    } else {
                        segments.insert(mI, newSegment(start, bytes, offset, length));
                    }
                    return;
                }
                if (key.end() == matched.start) {
                    prependTo(matched, start, bytes, offset, length);
                    return;
                }
                // write the parts that stick out before and after the matched segment
                long pre = matched.start - key.start;
                // For segments [10,20) and [30,40) and a write at 25 of length 10, matched is
                // [30,40) and pre is 5, so the recursive write of [25,30) is prepended, giving
                // [25,40); app is -5, so nothing is added.
                if (pre > 0) {
                    write(key.start, bytes, offset, (int) pre);
                }
                long app = key.end() - matched.end();
                if (app > 0) {
                    write(matched.end(), bytes, (int) (offset + length - app), (int) app);
                }
            }
        }

        /**
         * Folds every earlier package into the last one, from the second-to-last back to the
         * first, and returns that last package modified; a single package is returned untouched,
         * raw data and entities included.
         */
        protected static ReplicaPackage mergeAll(ReplicaPackage[] reps) {
            if (reps.length == 1) {
                return reps[0];
            }
            ReplicaPackage p = reps[reps.length - 1];
            for (int i = reps.length - 2; i >= 0; --i) {
                ReplicaPackage c = reps[i];
                // The result is finished if any package is.
                if (c.finished) {
                    p.finished = true;
                }
                for (Map.Entry<IndexSignature, PageValue> entry : c.entries) {
                    PageValue pv = p.entries.get(entry.getKey());
                    if (pv != null) {
                        SegmentSource pvs = pv.getSource(null);
                        // The target's own source is copied into a PageBuffer once, so its bytes
                        // go in first and win over those of earlier packages applied afterwards.
                        if (!(pvs instanceof PageBuffer)) {
                            pvs = new PageBuffer(entry.getKey(), pvs);
                            pv.setSource(pvs);
                        }
                        SegmentSource es = entry.getValue().getSource(null);
                        ((PageBuffer) pvs).applyTo(es);
                    } else {
                        p.entries.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Cleared so that writeTo encodes the merged fields; the entities of every package are
            // dropped from the result.
            p.data = null;
            p.entities = null;
            return p;
        }
    }

    /**
     * Adds an entry covering length bytes at start, read from the page beginning at offset.
     */
    public void writePage(Page page, long start, int length, int offset) {
        PageWriter.writePage(this, page, start, length, offset);
    }

    public static ReplicaPackage mergeBytes(byte[][] bytes) {
        ReplicaPackage[] reps = new ReplicaPackage[bytes.length];
        int n = 0;
        for (int i = 0; i < bytes.length; ++i) {
            // Parsed without entities, because mergeAll discards them anyway. A batch that parse
            // refuses is left out, and with none left the result is null, as parse gives.
            ReplicaPackage rep = parse(bytes[i], false);
            if (rep != null) {
                reps[n++] = rep;
            }
        }
        // copyOf trims the unused tail; with three arrays where the middle one is refused, n is 2
        // and the first and third are merged.
        return n == 0 ? null : PageWriter.mergeAll(Arrays.copyOf(reps, n));
    }

    /**
     * second is the target: it is returned modified, and where both packages hold bytes for the
     * same position of one entry, second's bytes are kept.
     */
    public static ReplicaPackage merge(ReplicaPackage first, ReplicaPackage second) {
        return PageWriter.mergeAll(new ReplicaPackage[]{first, second});
    }

    /**
     * Fields are written and read in the same order: action type, table name, value signature,
     * length and key; write needs Value to be an IndexSignature, or the cast throws.
     */
    public static class EntityCodec {
        public static void write(OPEntity entity, BinaryBuffer w) {
            w.writeActionType(entity.ActionType);
            w.writeString(entity.TableName);

            w.writeSignature((IndexSignature) entity.Value);
            w.writeInt(entity.Length);
            ColumnType.write(w, entity.Key);
        }

        public static OPEntity read(BinaryBuffer r) {
            OPEntity entity = new OPEntity();

            entity.ActionType = r.readActionType();
            entity.TableName = r.readString();
            entity.Value = r.readSignature();
            entity.Length = r.readInt();
            entity.Key = ColumnType.read(r);
            return entity;
        }
    }
}
