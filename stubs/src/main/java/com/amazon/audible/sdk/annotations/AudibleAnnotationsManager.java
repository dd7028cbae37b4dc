// Stand-in for the audio SDK's bookmark writer: adds, deletes and edits bookmarks in the local annotation store.
package com.amazon.audible.sdk.annotations;

import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.ebook.util.log.Log;

import java.util.List;

/** Writes through AudibleAnnotationsRepository under its lock. There is no cloud to sync with. */
public class AudibleAnnotationsManager {
    private static final Log LOG = Log.getLogger("AudibleAnnotationsManager");
    private static final AudibleAnnotationsManager INSTANCE = new AudibleAnnotationsManager();

    public static AudibleAnnotationsManager getInstance() {
        return INSTANCE;
    }

    private AudibleAnnotationsManager() {
    }

    /** Appends the bookmark; an identical one is not added twice. */
    public void addBookmark(AudibleBookmark b, boolean syncToCloud) {
        AudibleAnnotationsRepository repo = AudibleAnnotationsRepository.getInstance();
        synchronized (repo) {
            List<AudibleBookmark> list = repo.getBookmarks(b.getAsin());
            if (!list.contains(b)) {
                list.add(b);
                repo.saveBookmarks(b.getAsin(), list);
            }
        }
        noCloud(syncToCloud);
    }

    /** Removes the bookmark with the same position and creation date. */
    public void deleteBookmark(AudibleBookmark b, boolean syncToCloud) {
        AudibleAnnotationsRepository repo = AudibleAnnotationsRepository.getInstance();
        synchronized (repo) {
            List<AudibleBookmark> list = repo.getBookmarks(b.getAsin());
            if (list.remove(b)) {
                repo.saveBookmarks(b.getAsin(), list);
            }
        }
        noCloud(syncToCloud);
    }

    /** Rewrites note and modified date of the matching bookmark, or adds it if absent. */
    public void updateBookmarkNote(AudibleBookmark b, boolean syncToCloud) {
        AudibleAnnotationsRepository repo = AudibleAnnotationsRepository.getInstance();
        synchronized (repo) {
            List<AudibleBookmark> list = repo.getBookmarks(b.getAsin());
            int i = list.indexOf(b);
            if (i >= 0) {
                list.set(i, b);
            } else {
                list.add(b);
            }
            repo.saveBookmarks(b.getAsin(), list);
        }
        noCloud(syncToCloud);
    }

    private static void noCloud(boolean syncToCloud) {
        if (syncToCloud) {
            LOG.info("cloud sync unavailable in stand-in");
        }
    }
}
