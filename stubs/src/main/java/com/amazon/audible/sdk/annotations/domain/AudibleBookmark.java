// Stand-in for the audio SDK's bookmark: a position in a title with an optional note and two dates.
package com.amazon.audible.sdk.annotations.domain;

import java.util.Date;

public class AudibleBookmark {
    private final String asin;
    private final long startPosition;
    private String note;
    private final Date created;
    private Date modified;

    public AudibleBookmark(String asin, long startPosition, String note, Date created, Date modified) {
        this.asin = asin;
        this.startPosition = startPosition;
        this.note = note;
        this.created = new Date(created.getTime());
        this.modified = new Date(modified.getTime());
    }

    public String getAsin() {
        return asin;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
        this.modified = new Date();
    }

    /** Last-modified date. */
    public Date getDate() {
        return new Date(modified.getTime());
    }

    /** Stand-in only: the creation date, used by the repository. */
    public Date getCreationDate() {
        return new Date(created.getTime());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudibleBookmark)) {
            return false;
        }
        AudibleBookmark b = (AudibleBookmark) o;
        return startPosition == b.startPosition && created.equals(b.created)
                && (asin == null ? b.asin == null : asin.equals(b.asin));
    }

    @Override
    public int hashCode() {
        return (asin == null ? 0 : asin.hashCode()) * 31 + Long.hashCode(startPosition) * 17 + created.hashCode();
    }

    @Override
    public String toString() {
        return "AudibleBookmark[" + asin + " @" + startPosition + "]";
    }
}
