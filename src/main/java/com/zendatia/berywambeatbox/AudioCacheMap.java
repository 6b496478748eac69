/*
 * Holds an audio cache's items in an access-ordered LinkedHashMap, evicting the least recently
 * used item past the size given at construction and deleting its file on a background task.
 * Setters create the item for an unknown key, and that put is what can evict; getters never
 * create. All item access goes through the map's own lock, which AudioCacheFileService also takes
 * while writing the map out. Status changes and deletions are reported through statusListener and
 * deleteCallback, both read at the time of the event.
 */
package com.zendatia.berywambeatbox;

import android.webkit.MimeTypeMap;

import com.zendatia.berywambeatbox.CacheItem.CacheStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by key (the audio URI). It holds at most its size: past it, the
 * least recently used item goes and its file is deleted.
 */
public class AudioCacheMap {

    /**
     * Called on the main thread once an evicted item's file deletion has run, with whether
     * File.delete succeeded.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With size 0, every item put is evicted at once. EMPTY.setName("k", "a") creates the item,
     * puts it, sees 1 > 0 and evicts it while its name is still empty, so no file is touched and
     * the name is lost.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheEventListener.StatusListener statusListener;
    DeleteCallback deleteCallback;

    /**
     * In access order, so the eldest entry is the least recently used one.
     */
    final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, picks access order, so get and put both move a key to the end.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put; size is the constructor's limit. With size 2 and keys a
                // and b present, adding c makes size() 3, so the eldest, a, is removed and its
                // file deleted.
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        // An item with no name has no file.
        if (item.name.length() == 0) {
            return;
        }
        final String path = pathOf(item);
        if (!new File(path).exists()) {
            return;
        }
        // Deletion runs on the AsyncTask's background thread; onResult then runs on the main
        // thread.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // Read at result time, so whichever callback is set when the deletion ends is the
                // one told.
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The item under key, added when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put can evict the eldest item.
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // Gives a fresh item each call for an unknown key, so changes to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the item is kept under a file name.
     */
    public synchronized boolean isStored(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.kept && item.name.length() > 0;
    }

    public String getDirectory() {
        // Always the audio_cache folder under the JVM's temporary directory; it is not created
        // here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    private String pathOf(CacheItem item) {
        return new File(getDirectory(), item.name).getAbsolutePath();
    }

    /**
     * The path of the item's file; empty when it has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);
        // Gives an empty string rather than null, so callers test its length.
        return item != null && item.name.length() > 0 ? pathOf(item) : "";
    }

    public synchronized String getName(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.name : "";
    }

    public synchronized void setName(String key, String name) {
        item(key).name = name;
    }

    /**
     * A file name that no other item holds and no file in the directory has, with the URI's
     * extension.
     */
    public synchronized String generateName(String key) {
        // Example: for a key ending in song.mp3 the extension is mp3. If base, the hex of
        // key.hashCode(), is 1a2b, the names tried are 1a2b.mp3, then 1a2b_1.mp3, then 1a2b_2.mp3,
        // while each is taken. A URI with no extension gets no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String suffix = extension.length() > 0 ? "." + extension : "";
        String base = Integer.toHexString(key.hashCode());
        String name = base + suffix;
        for (int i = 1; isTaken(key, name); ++i) {
            name = base + "_" + i + suffix;
        }
        return name;
    }

    private boolean isTaken(String key, String name) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // An item under the same key does not count against the name.
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().name)) {
                return true;
            }
        }
        // A file of that name in the directory counts as taken, even when it is this key's own.
        return new File(getDirectory(), name).exists();
    }

    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is read once and called after the lock is released, so it runs without
        // holding the map's lock.
        CacheEventListener.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setKept(String key, boolean kept) {
        item(key).kept = kept;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress and status are set under two separate lock holds, and the listener fires after
     * both.
     */
    public void setProgress(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Takes other's lock, then this one's, so neither map changes during the copy.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (!this.items.containsKey(entry.getKey())) {
                        // Stores the same CacheItem object, so the two maps share it afterwards.
                        // Keys already here keep their own item, items arrive in other's access
                        // order, and each put may evict this map's eldest.
                        this.items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}
