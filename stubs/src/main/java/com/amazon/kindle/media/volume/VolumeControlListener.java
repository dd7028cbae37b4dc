// Stand-in for the e-reader framework's volume listener: told on a notifier thread when the level changes.
package com.amazon.kindle.media.volume;

public interface VolumeControlListener {

    void onVolumeChanged(VolumeControlEvent e);
}
