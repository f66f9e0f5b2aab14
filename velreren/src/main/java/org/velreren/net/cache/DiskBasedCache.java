/*
 * Stores each cache entry as one file in a directory and keeps an index of the files from oldest
 * to newest, with their total size. put serialises the whole entry in memory first, so its size is
 * known before the oldest files are evicted to make room. get reads the same layout back and
 * checks the key stored inside the file. All public methods are synchronized on the instance,
 * which guards both the index and the size.
 */
package org.velreren.net.cache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.velreren.net.HttpLog;

/**
 * Keeps each entry as a file under the directory, so entries survive a restart. Files are kept in
 * the order they were stored; a put that passes maxBytes drops the oldest first.
 */
public class DiskBasedCache implements Cache {
    private final File mRootDirectory;
    private final int mMaxBytes;
    /** file -> its size, oldest first */
    private final LinkedHashMap<File, Long> mFiles = new LinkedHashMap<>();
    /**
     * Always the sum of the sizes in mFiles; every add to or removal from the index adjusts it.
     */
    private long mTotalSize = 0;

    /**
     * Rebuilds the index from the files already on disk, sorted by modification time, so the
     * oldest-first order survives a restart. Every file in the directory is counted, whoever wrote
     * it.
     */
    public DiskBasedCache(File rootDirectory, int maxBytes) {
        mRootDirectory = rootDirectory;
        mMaxBytes = maxBytes;
        // listFiles returns null when the directory does not exist yet; put creates it later.
        File[] files = rootDirectory.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File left, File right) {
                    return Long.compare(left.lastModified(), right.lastModified());
                }
            });
            for (File file : files) {
                mFiles.put(file, file.length());
                mTotalSize += file.length();
            }
        }
    }

    @Override
    public synchronized Entry get(String key) {
        File file = getFileForKey(key);
        // Only indexed files are read, so a file that failed and was removed is not tried again.
        if (!mFiles.containsKey(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Several keys can map to one file name, so the key stored in the file has to match
            // this key; on a mismatch the lookup misses, and the file is left alone.
            if (!key.equals(in.readUTF())) {
                return null;
            }
            long timestamp = in.readLong();
            // Case-insensitive keys let callers find a header whatever its case.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Reads the layout that put writes: the key, the timestamp, a header count, then
            // key/value pairs, then the body length and the body.
            for (int i = in.readInt(); i > 0; i--) {
                headers.put(in.readUTF(), in.readUTF());
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Entry(data, headers, timestamp);
        } catch (IOException e) {
            HttpLog.e("cache read failed for %s: %s", key, e);
            remove(file);
            return null;
        }
    }

    @Override
    public synchronized void put(String key, Entry entry) {
        File file = getFileForKey(key);
        // Removing the old version first keeps its size from being counted twice once the new one
        // is added.
        remove(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeLong(entry.timestamp);
            out.writeInt(entry.responseHeaders == null ? 0 : entry.responseHeaders.size());
            if (entry.responseHeaders != null) {
                for (Map.Entry<String, String> header : entry.responseHeaders.entrySet()) {
                    out.writeUTF(header.getKey());
                    out.writeUTF(header.getValue());
                }
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
            // An entry larger than the whole cache is not stored; for example, 1200 bytes with
            // maxBytes 1000. Any older version was already removed above.
            if (bytes.size() > mMaxBytes) {
                return;
            }
            // Evicts from the oldest file until the new entry fits. For example, with a total of
            // 900, a limit of 1000 and a new entry of 300, files are dropped until the total is at
            // most 700.
            Iterator<File> oldest = mFiles.keySet().iterator();
            while (mTotalSize + bytes.size() > mMaxBytes && oldest.hasNext()) {
                File old = oldest.next();
                mTotalSize -= mFiles.get(old);
                oldest.remove();
                old.delete();
            }
            // The directory may be missing on the first put, or after it was deleted from outside.
            mRootDirectory.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bytes.writeTo(fos);
            }
            // Adding the file last puts it at the end of the index as the newest entry, even when
            // the key was stored before.
            mFiles.put(file, (long) bytes.size());
            mTotalSize += bytes.size();
        } catch (IOException e) {
            HttpLog.e("cache write failed for %s: %s", key, e);
            // Deletes a partly written file; the index was never given this file's entry, so it
            // stays consistent.
            file.delete();
        }
    }

    @Override
    public synchronized void clear() {
        // Deletes every file in the directory, including ones that were never in the index.
        File[] files = mRootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        mFiles.clear();
        mTotalSize = 0;
    }

    @Override
    public synchronized long getSize() {
        return mTotalSize;
    }

    /**
     * Subtracts the size only when the file is indexed, but deletes the file either way.
     */
    private void remove(File file) {
        Long size = mFiles.remove(file);
        if (size != null) {
            mTotalSize -= size;
        }
        file.delete();
    }

    /**
     * The name is the hashCode of each half of the key, joined as decimal text. For example,
     * "abcd" gives "ab" → 3105 and "cd" → 3169, so the file is named "31053169"; a negative hash
     * adds a minus sign.
     */
    private File getFileForKey(String key) {
        int half = key.length() / 2;
        return new File(mRootDirectory, String.valueOf(key.substring(0, half).hashCode())
                + key.substring(half).hashCode());
    }
}
