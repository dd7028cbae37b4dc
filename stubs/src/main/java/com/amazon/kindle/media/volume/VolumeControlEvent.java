// Stand-in for the e-reader framework's volume event: the level changed; listeners read the new level from the service.
package com.amazon.kindle.media.volume;

import java.util.EventObject;

public class VolumeControlEvent extends EventObject {

    public VolumeControlEvent(Object src) {
        super(src);
    }
}
