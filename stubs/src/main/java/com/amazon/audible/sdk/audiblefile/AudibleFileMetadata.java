// Stand-in for the audio SDK's title metadata: header values of a stand-in title file; buffered values re-measured on each call.
package com.amazon.audible.sdk.audiblefile;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import javax.imageio.ImageIO;

public class AudibleFileMetadata {

    private final String path;
    private final String asin;
    private final String title;
    private final int duration;
    private final Chapter[] chapters;
    private final long audioStart;      // absolute byte offset of the audio span
    private final long audioLength;
    private final long coverStart;      // absolute byte offset, -1 if there is no cover
    private final int coverLength;
    private final SyncImageInfo[] syncImages;
    private final boolean hidePageNumbers;
    private final long drmError;

    AudibleFileMetadata(String path, String asin, String title, int duration, Chapter[] chapters,
            long audioStart, long audioLength, long coverStart, int coverLength,
            SyncImageInfo[] syncImages, boolean hidePageNumbers, long drmError) {
        this.path = path;
        this.asin = asin;
        this.title = title;
        this.duration = duration;
        this.chapters = chapters;
        this.audioStart = audioStart;
        this.audioLength = audioLength;
        this.coverStart = coverStart;
        this.coverLength = coverLength;
        this.syncImages = syncImages;
        this.hidePageNumbers = hidePageNumbers;
        this.drmError = drmError;
    }

    public String getAsin() {
        return asin;
    }

    public String getTitle() {
        return title;
    }

    /** Book length in ms. */
    public int getDuration() {
        return duration;
    }

    public int getChapterCount() {
        return chapters.length;
    }

    public Chapter getChapter(int index) {
        if (index < 0 || index >= chapters.length) {
            throw new IndexOutOfBoundsException("chapter " + index + " of " + chapters.length);
        }
        return chapters[index];
    }

    public Chapter[] getChapters() {
        return chapters.clone();
    }

    /** Index of the chapter holding the position. */
    public int getChapterIndex(int positionMillis) {
        int index = 0;
        for (int i = 0; i < chapters.length; i++) {
            if (chapters[i].getOffset() <= positionMillis) {
                index = i;
            }
        }
        return index;
    }

    /** Position within the chapter that holds it. */
    public int getChapterOffset(int positionMillis) {
        return positionMillis - chapters[getChapterIndex(positionMillis)].getOffset();
    }

    /** Milliseconds of audio present in the file now. */
    public long getMaxBufferedTime() {
        return duration * presentBytes() / audioLength;
    }

    public boolean isFullyDownloaded() {
        return presentBytes() == audioLength;
    }

    /** The cover image, or null if there is none, it is not yet on disk or it does not decode. */
    public Image getCoverImage() {
        if (coverStart < 0 || new File(path).length() < coverStart + coverLength) {
            return null;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[coverLength];
            file.seek(coverStart);
            file.readFully(bytes);
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    public SyncImageInfo[] getSyncImages() {
        return syncImages.clone();
    }

    public boolean isHidePageNumbers() {
        return hidePageNumbers;
    }

    /** Stand-in only: the AudioException code that opening this title fails with (header drmError), 0 for none. */
    public long getDrmError() {
        return drmError;
    }

    private long presentBytes() {
        long present = new File(path).length() - audioStart;
        return Math.max(0, Math.min(present, audioLength));
    }
}
