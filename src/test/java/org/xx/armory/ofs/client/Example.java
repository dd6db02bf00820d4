package org.xx.armory.ofs.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.xx.armory.ofs.FileObject;
import org.xx.armory.ofs.IdAndHash;

/**
 * A caller's part: run it with the OFS server (or the stubs/ stand-in) at {@code ofs.url}.
 */
public final class Example {
    private static final long OBJECT_ID = 1;
    private static final long FILE_TYPE = 2;

    public static void main(String[] args) throws Exception {
        OfsRequest ofs = OfsRequest.getInstance();

        IdAndHash dir = ofs.mkdir(OBJECT_ID, FILE_TYPE, 0, null, "报告 é");
        System.out.println("mkdir: id=" + dir.getId() + " hash=" + dir.getHash());

        byte[] content = "你好, OFS!\n".getBytes(StandardCharsets.UTF_8);
        IdAndHash file = ofs.upload(OBJECT_ID, FILE_TYPE, dir.getId(), dir.getHash(), "问候.txt", "描述",
                                    new ByteArrayInputStream(content));
        System.out.println("upload: id=" + file.getId() + " hash=" + file.getHash());

        print("list root", ofs.list(OBJECT_ID, FILE_TYPE, 0, null));
        print("list dir", ofs.list(OBJECT_ID, FILE_TYPE, dir.getId(), dir.getHash()));

        File downloaded = ofs.download(file.getId(), file.getHash());
        System.out.print("download: " + new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        downloaded.delete();

        IdAndHash deleted = ofs.delete(OBJECT_ID, FILE_TYPE, dir.getId(), dir.getHash());
        System.out.println("delete: id=" + deleted.getId() + " hash=" + deleted.getHash());
        print("list root", ofs.list(OBJECT_ID, FILE_TYPE, 0, null));
    }

    private static void print(String title, Iterable<FileObject> files) {
        System.out.println(title + ":");
        for (FileObject f : files) {
            System.out.println("  id=" + f.getId() + " parentId=" + f.getParentId() + " name=" + f.getName()
                + " size=" + f.getSize() + " attributes=" + f.getAttributes() + " description=" + f.getDescription());
        }
    }
}
