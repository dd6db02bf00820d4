package org.xx.armory.ofs.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.ofs.FileObject;
import org.xx.armory.ofs.FileSystemException;
import org.xx.armory.ofs.IdAndHash;
import stubs.OfsServer;

/**
 * Each job against the stubs/ stand-in, started at the address that {@code ofs.url} names.
 * Each test works in the root of an object of its own.
 */
class OfsRequestTest {
    private static HttpServer server;

    private final OfsRequest ofs = OfsRequest.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        server = OfsServer.start(URI.create(ConfigurationManager.getConfiguration().getApp().getString("ofs.url")).getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static ByteArrayInputStream stream(byte[] content) {
        return new ByteArrayInputStream(content);
    }

    private static FileObject only(Collection<FileObject> files) {
        assertEquals(1, files.size());
        return files.iterator().next();
    }

    @Test
    void listGivesTheEntriesOfARootAndOfADirectory() {
        IdAndHash dir = ofs.mkdir(10, 1, 0, null, "dir");
        IdAndHash file = ofs.upload(10, 1, dir.getId(), dir.getHash(), "a.txt", null, stream(new byte[3]));

        FileObject inRoot = only(ofs.list(10, 1, 0, null));
        assertEquals(List.of(dir.getId(), 0L, "dir", dir.getHash()),
                     List.of(inRoot.getId(), inRoot.getParentId(), inRoot.getName(), inRoot.getHash()));
        assertEquals(OfsServer.DIRECTORY, inRoot.getAttributes() & OfsServer.DIRECTORY);

        FileObject inDir = only(ofs.list(10, 1, dir.getId(), dir.getHash()));
        assertEquals(List.of(file.getId(), dir.getId(), "a.txt", 3L, 0L),
                     List.of(inDir.getId(), inDir.getParentId(), inDir.getName(), inDir.getSize(),
                             inDir.getAttributes() & OfsServer.DIRECTORY));
    }

    @Test
    void mkdirMakesTheDirectoryWhereAsked() {
        IdAndHash parent = ofs.mkdir(20, 1, 0, null, "parent");
        IdAndHash child = ofs.mkdir(20, 1, parent.getId(), parent.getHash(), " 报告 é ");

        FileObject made = only(ofs.list(20, 1, parent.getId(), parent.getHash()));
        assertEquals(List.of(child.getId(), "报告 é"), List.of(made.getId(), made.getName()));
        assertEquals(1, ofs.list(20, 1, 0, null).size());
    }

    @Test
    void uploadStoresNameDescriptionAndSize() {
        IdAndHash file = ofs.upload(30, 1, 0, null, "报告 1+1.txt", "描述 é", stream("内容".getBytes(StandardCharsets.UTF_8)));

        FileObject stored = only(ofs.list(30, 1, 0, null));
        assertEquals(List.of(file.getId(), "报告 1+1.txt", "描述 é", 6L),
                     List.of(stored.getId(), stored.getName(), stored.getDescription(), stored.getSize()));
    }

    @Test
    void downloadGivesTheUploadedBytes() throws Exception {
        byte[] content = new byte[70_000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        IdAndHash file = ofs.upload(40, 1, 0, null, "data.bin", null, stream(content));

        File downloaded = ofs.download(file.getId(), file.getHash());
        try {
            assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
        } finally {
            downloaded.delete();
        }
        assertThrows(FileSystemException.class, () -> ofs.download(file.getId(), "wrong"));
    }

    @Test
    void deleteRemovesTheEntryWithAllBelowIt() {
        IdAndHash kept = ofs.mkdir(50, 1, 0, null, "kept");
        IdAndHash dir = ofs.mkdir(50, 1, 0, null, "dir");
        IdAndHash sub = ofs.mkdir(50, 1, dir.getId(), dir.getHash(), "sub");
        ofs.upload(50, 1, sub.getId(), sub.getHash(), "a.txt", null, stream(new byte[1]));

        IdAndHash deleted = ofs.delete(50, 1, dir.getId(), dir.getHash());

        assertEquals(dir.getId(), deleted.getId());
        assertEquals(kept.getId(), only(ofs.list(50, 1, 0, null)).getId());
        assertThrows(FileSystemException.class, () -> ofs.list(50, 1, sub.getId(), sub.getHash()));
    }

    @Test
    void aWrongHashOrAnUnknownIdFails() {
        IdAndHash dir = ofs.mkdir(60, 1, 0, null, "dir");
        long unknown = dir.getId() + 1000;

        assertThrows(FileSystemException.class, () -> ofs.list(60, 1, dir.getId(), "wrong"));
        assertThrows(FileSystemException.class, () -> ofs.mkdir(60, 1, dir.getId(), "wrong", "x"));
        assertThrows(FileSystemException.class,
                     () -> ofs.upload(60, 1, unknown, dir.getHash(), "x", null, stream(new byte[1])));
        assertThrows(FileSystemException.class, () -> ofs.delete(60, 1, unknown, dir.getHash()));
        assertThrows(FileSystemException.class, () -> ofs.delete(60, 1, dir.getId(), "wrong"));
        assertEquals(dir.getId(), only(ofs.list(60, 1, 0, null)).getId());
    }

    @Test
    void badArgumentsFailBeforeAnythingIsSent() {
        assertThrows(IllegalArgumentException.class, () -> ofs.mkdir(70, 1, 0, null, " "));
        assertThrows(IllegalArgumentException.class, () -> ofs.upload(70, 1, 0, null, " ", null, stream(new byte[1])));
        assertThrows(IllegalArgumentException.class, () -> ofs.list(70, 1, -1, "hash"));
        assertThrows(IllegalArgumentException.class, () -> ofs.mkdir(0, 1, 0, null, "x"));
        assertThrows(IllegalArgumentException.class, () -> ofs.upload(70, 0, 0, null, "x", null, stream(new byte[1])));
        assertThrows(IllegalArgumentException.class, () -> ofs.delete(70, 1, 5, " "));
        assertTrue(ofs.list(70, 1, 0, null).isEmpty());
    }
}
