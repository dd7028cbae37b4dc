// Stand-in for the e-reader framework's volume event: the new level.
package com.amazon.kindle.media.volume;

import java.util.EventObject;

public class VolumeControlEvent extends EventObject {

    private final int level;

    public VolumeControlEvent(Object src, int level) {
        super(src);
        this.level = level;
    }

    public int getVolume() {
        return level;
    }
}
