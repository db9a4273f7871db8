/*
 * Stand-in for the Siemens phone API, written from the game's calls only: the phone's files, kept in
 * a folder on disk so that they outlive the emulator. The folder is the system property
 * siemens.files, by default .siemens in the user's home. Files are opened by name and then used
 * through numbered descriptors; reads and writes go on from where the last one ended.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {
    private static final Hashtable open = new Hashtable();
    private static int nextDescriptor = 1;

    static java.io.File onDisk(String name) {
        java.io.File folder = new java.io.File(System.getProperty("siemens.files",
                System.getProperty("user.home") + java.io.File.separator + ".siemens"));
        folder.mkdirs();
        return new java.io.File(folder, name);
    }

    /** 0 when the file exists, -1 when it does not. */
    public static int exists(String name) {
        return onDisk(name).isFile() ? 0 : -1;
    }

    /** Opens the file, making it when there is none, and returns its descriptor. */
    public int open(String name) throws IOException {
        synchronized (open) {
            int fd = nextDescriptor++;
            open.put(new Integer(fd), new RandomAccessFile(onDisk(name), "rw"));
            return fd;
        }
    }

    public int read(int fd, byte[] buf, int offset, int length) throws IOException {
        return descriptor(fd).read(buf, offset, length);
    }

    public int write(int fd, byte[] buf, int offset, int length) throws IOException {
        descriptor(fd).write(buf, offset, length);
        return length;
    }

    public int close(int fd) throws IOException {
        descriptor(fd).close();
        open.remove(new Integer(fd));
        return 0;
    }

    private static RandomAccessFile descriptor(int fd) throws IOException {
        RandomAccessFile file = (RandomAccessFile) open.get(new Integer(fd));
        if (file == null) {
            throw new IOException("bad file descriptor " + fd);
        }
        return file;
    }
}
