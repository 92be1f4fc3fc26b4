/*
 * Tests the file-backed caches that CacheBase.create returns. It covers the class chosen for each
 * SwapType, read-back in load order and seek for the All cache, a single merged package for the
 * Last cache, and a released cache's file being read by a new cache at the same path. Each test
 * gets its own temporary directory holding a file named cache.
 */
package zalsaTix.bytecodes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.SwapType;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static zalsaTix.bytecodes.ReplicaPackageTest.SOCKET;
import static zalsaTix.bytecodes.ReplicaPackageTest.bytesOf;
import static zalsaTix.bytecodes.ReplicaPackageTest.entryBytes;
import static zalsaTix.bytecodes.ReplicaPackageTest.sample;

class SwapCacheTest {
    @TempDir
    Path dir;

    CacheBase create(SwapType type) {
        // IBoxRecycler declares no methods, so an empty anonymous class serves.
        return CacheBase.create(new DatabaseConfig(type), dir.resolve("cache").toString(), new IBoxRecycler() {
        });
    }

    static ReplicaPackage small(String text) {
        ReplicaPackage pack = new ReplicaPackage(SOCKET);
        // Stores the first two bytes of text as range [0,2).
        pack.writePage(new Page(text.getBytes()), 0, 2, 0);
        return pack;
    }

    @Test
    void createPicksTheCacheBySwapType() {
        CacheBase last = create(SwapType.Last);
        assertInstanceOf(LastSwapCache.class, last);
        // Creating the cache opens the file read-write, which creates it on disk.
        assertTrue(Files.exists(dir.resolve("cache")));
        last.dispose();
        CacheBase all = create(SwapType.All);
        assertEquals(SwapCache.class, all.getClass());
        all.dispose();
    }

    @Test
    void swapCacheGivesBackLoadedPackagesInOrder() {
        CacheBase cache = create(SwapType.All);
        assertTrue(cache.isEmpty());
        ReplicaPackage large = sample();
        // Bytes are taken before loading so the read-back can be compared to them exactly.
        byte[] largeBytes = bytesOf(large);
        byte[] smallBytes = bytesOf(small("ab"));
        cache.load(large);
        cache.load(small("ab"));
        assertFalse(cache.isEmpty());

        CacheReader reader = cache.createReader();
        ReplicaPackage first = reader.read();
        // data holds the package's raw bytes, and the reader parses entities, so the count is 1.
        assertArrayEquals(largeBytes, first.data);
        assertEquals(1, first.entities.size());
        assertArrayEquals(smallBytes, reader.read().data);
        assertNull(reader.read());

        // seek takes a byte offset, so skipping the first package's length makes the next reader
        // start at the second.
        cache.seek(largeBytes.length);
        assertArrayEquals(smallBytes, cache.createReader().read().data);
        cache.dispose();
    }

    @Test
    void lastSwapCacheHoldsOneMergedPackage() {
        CacheBase cache = create(SwapType.Last);
        cache.load(sample());
        cache.load(small("zz"));
        CacheReader reader = cache.createReader();
        ReplicaPackage held = reader.read();
        assertNull(reader.read());
        // After the merge, the newer "zz" is at [0,2) and the older [0,4) "0123" survives beside
        // it.
        assertArrayEquals("zz".getBytes(), entryBytes(held, IndexSignature.of(0, 2)));
        assertArrayEquals("0123".getBytes(), entryBytes(held, IndexSignature.of(0, 4)));
        cache.load(small("yy"));
        // A third load merges again, and "yy" replaces "zz".
        assertArrayEquals("yy".getBytes(), entryBytes(cache.createReader().read(), IndexSignature.of(0, 2)));
        cache.dispose();
    }

    @Test
    void releasedCacheLeavesItsFileToTheNextCache() {
        CacheBase cache = create(SwapType.All);
        cache.load(small("ab"));
        // release(true) closes the file and, as the test expects, drops the buffer and recycler.
        cache.release(true);
        assertNull(cache.getBuffer());
        assertNull(cache.getRecycler());
        CacheBase reopened = create(SwapType.All);
        // The loaded bytes stay in the file, so a new cache at the same path reads them back.
        assertArrayEquals("ab".getBytes(), entryBytes(reopened.createReader().read(), IndexSignature.of(0, 2)));
        reopened.dispose();
        // dispose also leaves the buffer null.
        assertNull(reopened.getBuffer());
    }
}
