package com.amazon.kindle.audibleplayer.gui;

import com.amazon.ebook.util.log.Log;

import javax.swing.JSlider;

/**
 * Audible specific extension to JSlider that gives the slider a fixed name
 * so it can be identified.
 */
public class AudibleSlider extends JSlider
{
    /** The name given to the scrubber slider control */
    public static final String SCRUBBER_SLIDER_NAME = "Scrubber_Slider";
    

    private static final Log LOG = Log.getLogger(AudibleSlider.class.getSimpleName());

    /**
     * Create a new Audible slider object
     * @param orientation the orientation of the slider
     * @param min the minimum value of the slider
     * @param max the maximum value of the slider
     */
    public AudibleSlider( int orientation, int min, int max )
    {
        // The initial value is always 0, so JSlider rejects any min above 0 or max below 0 with
        // IllegalArgumentException.
        super( orientation, min, max, 0 );
        // The fixed name lets other code find the scrubber through SCRUBBER_SLIDER_NAME.
        setName( SCRUBBER_SLIDER_NAME );
    }

    /**
     * Initialize the slider
     */
    public void init()
    {
        // Request the Kindle look for the slider.
        this.putClientProperty( "slider.kindle.look2", Boolean.TRUE );

        // Keep the background of the slider transparent.
        setOpaque( false );
    }

}
