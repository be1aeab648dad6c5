/*
 * Serves a local file to the player by random access. Each read seeks to the requested position
 * first, so reads in any order are independent, and the file stays open until close.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * The bytes of a local file, read by the player at the positions it asks for.
 */
public class FileDataSource implements IMediaDataSource {
    private final RandomAccessFile file;

    public FileDataSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        file.seek(position);
        // A zero-size request answers 0 without touching the file; past the end,
        // RandomAccessFile.read answers -1.
        return size == 0 ? 0 : file.read(buffer, offset, size);
    }

    @Override
    public long getSize() throws IOException {
        return file.length();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
