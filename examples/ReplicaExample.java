/*
 * Builds a package with two page ranges and one Insert entity, turns it into bytes and parses them
 * back. It then merges the parsed package with a later package that rewrites bytes [0,5). The
 * original and the merged package go into a swap cache of type All, which keeps each loaded
 * package in a temporary file. A reader then walks the file in load order and prints each
 * package's finished flag, entity count and entry bytes, and dispose runs last.
 */
import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.OPEntity;
import zalsaTix.LocalServer.SwapType;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.BinaryBuffer;
import zalsaTix.bytecodes.CacheBase;
import zalsaTix.bytecodes.CacheReader;
import zalsaTix.bytecodes.IndexSignature;
import zalsaTix.bytecodes.Page;
import zalsaTix.bytecodes.PageValue;
import zalsaTix.bytecodes.ReplicaPackage;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * Builds a package, writes and parses it, merges it with a second one, and keeps both in a swap
 * cache.
 */
public class ReplicaExample {
    public static void main(String[] args) throws Exception {
        Socket socket = new Socket(UUID.randomUUID());
        Page page = new Page("hello, replica!".getBytes());
        ReplicaPackage first = new ReplicaPackage(socket);
        // The arguments are page, start, length and page offset, so this stores "hello" as range
        // [0,5).
        first.writePage(page, 0, 5, 0);
        // Offset 7 of "hello, replica!" is just past "hello, ", so this stores the 8 bytes
        // "replica!" as range [100,108).
        first.writePage(page, 100, 8, 7);
        OPEntity entity = new OPEntity();
        entity.ActionType = ActionType.Insert;
        entity.TableName = "pages";
        entity.Value = IndexSignature.of(0, 5);
        entity.Length = 5;
        entity.Key = 42L;
        first.addEntity(entity);

        BinaryBuffer buffer = new BinaryBuffer();
        first.writeTo(buffer);
        // getBytes returns the whole backing array, 256 bytes at first, so it is cut to getLength,
        // the bytes actually written.
        byte[] bytes = Arrays.copyOf(buffer.getBytes(), buffer.getLength());
        // Passing true parses the entities as well; with false the entities stay null.
        ReplicaPackage parsed = ReplicaPackage.parse(bytes, true);
        System.out.println("parsed " + bytes.length + " bytes, entities: " + parsed.entities.size());

        ReplicaPackage second = new ReplicaPackage(socket);
        second.writePage(new Page("HELLO".getBytes()), 0, 5, 0);
        // The merged package takes this package's bytes for [0,5), so the entry there reads
        // "HELLO".
        second.finished = true;
        ReplicaPackage merged = ReplicaPackage.merge(parsed, second);

        File file = File.createTempFile("replica", ".swap");
        file.deleteOnExit();
        // SwapType.All picks the cache that appends every loaded package to the file, and null is
        // passed as the recycler.
        CacheBase cache = CacheBase.create(new DatabaseConfig(SwapType.All), file.getPath(), null);
        cache.load(first);
        cache.load(merged);
        CacheReader reader = cache.createReader();
        // read returns null once its offset reaches the end of the file, which ends the loop.
        for (ReplicaPackage pack = reader.read(); pack != null; pack = reader.read()) {
            // A package can carry null entities, so the count falls back to 0.
            System.out.println("package finished=" + pack.finished + ", entities: "
                    + (pack.entities == null ? 0 : pack.entities.size()));
            for (Map.Entry<IndexSignature, PageValue> e : pack.entries) {
                // PageValue.getSource ignores its buffer argument, so null is passed.
                byte[] piece = ((ReplicaPackage.PieceBuffer) e.getValue().getSource(null)).toBytes();
                // end() is exclusive, so the range prints half-open, for example [100, 108).
                System.out.println("  [" + e.getKey().start + ", " + e.getKey().end() + "): " + new String(piece));
            }
        }
        cache.dispose();
    }
}
