/*
 * Lets the user pick a playback speed from a fixed list of eleven steps, from 0.5 to 3.
 * populateList reads the current speed on a pool thread, then on the Swing thread builds one row
 * per speed, selects the row equal to that speed and stores each row in a map keyed by speed.
 * processSelection sets the new speed on a pool thread. Only if the player accepts it does the
 * code select the matching row and record a metric, on the Swing thread. The widget lookups find
 * rows through the same map, indexed by position in SPEEDS.
 */
package com.amazon.kindle.audibleplayer.dialogs;

import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.audibleplayer.gui.NarrationSpeedListRow;
import com.amazon.kindle.media.AudioException;
import com.torvolor.booklet.audibleplayer.AudibleBooklet;
import com.torvolor.booklet.audibleplayer.EnablePlayerUIUpdate;
import com.torvolor.booklet.audibleplayer.PlayerDisplayController;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is a class to hold the narration speed dialog
 *
 */
public class NarrationSpeedDialog extends ListDialog {

    private static final Log LOG = Log.getLogger(NarrationSpeedDialog.class.getName());

    private static final String BUTTON_LABEL_KEY = "narration.speed.button.label";

    private static final String KEY_WINDOWID = "NarrationSpeedDialog";

    /**
     * Each value is an exact binary fraction, so float equality and Float map keys match whenever
     * the player reports the same value. This order is both the row order and the widget index
     * order.
     */
    private static final float[] SPEEDS = {
        0.5f, 0.75f, 1, 1.25f, 1.5f, 1.75f, 2, 2.25f, 2.5f, 2.75f, 3
    };

    /*
     * Map { speed (Float) } -> { NarrationSpeedListRow }
     */
    private final Map<Float, NarrationSpeedListRow> map = new HashMap<Float, NarrationSpeedListRow>();

    /**
     * Constructor
     *
     * @param controller
     *            {@link PlayerDisplayController}
     * @param uiUpdater
     *            {@link EnablePlayerUIUpdate}
     */
    public NarrationSpeedDialog(PlayerDisplayController controller, EnablePlayerUIUpdate uiUpdater) {
        // Reselection is ignored, so tapping the current speed sets nothing.
        super(controller, uiUpdater, KEY_WINDOWID, BUTTON_LABEL_KEY, ((AudibleBooklet) controller.getBooklet()).getResourceBundle().getString("narration.speed.text"), true);
    }

    @Override
    protected void populateList(final JPanel panel, final Runnable onFinished) {
        ThreadPool.getInstance().execute(() -> {
            final float speed = getBooklet().getAudioPlayer().getSpeed();
            SwingUtilities.invokeLater(() -> {
                // Stays 0 when the player's speed is not in the list. In that case no row is
                // selected, and scrollToRow leaves the view at the top.
                int selectedIndex = 0;
                for (int i = 0; i < SPEEDS.length; ++i) {
                    final float itemSpeed = SPEEDS[i];
                    final NarrationSpeedListRow row = new NarrationSpeedListRow(playerController,
                            itemSpeed, this);
                    // make sure everything is set
                    row.initialize();
                    // Exact float comparison: a speed such as 1.1 matches no row.
                    if (speed == itemSpeed) {
                        selectRow(row);
                        selectedIndex = i;
                    }

                    panel.add(row);
                    map.put(new Float(itemSpeed), row);
                }
                final int scrollIndex = selectedIndex;
                // Deferred so the scroll runs after onFinished has placed the scroll panel in the
                // content pane.
                SwingUtilities.invokeLater(() -> {
                    scrollToRow(scrollIndex);
                });
                onFinished.run();
            });
        }, "NarrationSpeedDialog.populateList");
    }

    /**
     * Sets the playback speed and updates the UI details.
     *
     * @param param
     *            speed
     */
    @Override
    protected void processSelection(Object param) {
        final float speed = ((Float) param).floatValue();
        LOG.info("processSelection: speed - " + speed);
        ThreadPool.getInstance().execute(() -> {
                try {
                        // The row selection and the metric are updated only when setSpeed returns
                        // true.
                        if (getBooklet().getAudioPlayer().setSpeed(speed)) {
                            // Update dialog
                            SwingUtilities.invokeLater(() -> {

                                    final Float key = new Float(speed);
                                    // A speed missing from SPEEDS has no row, so the current
                                    // selection is left unchanged.
                                    final NarrationSpeedListRow row = map.get(key);
                                    if (row != null) {
                                        selectRow(row);
                                    }
                                    BookletMetrics.recordNarrationSpeedChanged(getBooklet().getAsin(), speed);
                            });
                        }
                } catch (final AudioException e) {
                    LOG.error("processSelection{" + speed + ")", e);
                    // Audio errors also go to the booklet's player error handling with their error
                    // code; other exceptions are only logged.
                    getBooklet().handlePlayerError(e.getErrorCode());
                } catch (Exception e) {
                    LOG.error("processSelection{" + speed + ")", e);
                }
            }, "NarrationSpeedDialog.processSelection");
    }

    @Override
    protected int getRowCount() {
        return SPEEDS.length;
    }

    @Override
    protected UIWidgetData buildWidgetInfo(final int index, final String uiName) {
        // The index is resolved through SPEEDS, so it must be below SPEEDS.length. Before
        // populateList has run, the map lookup yields null and the call throws, which the base
        // class catches and logs.
        return map.get(new Float(SPEEDS[index])).getWidgetInfo(uiName);
    }

    @Override
    protected AccessibleWidgetData buildAccessibilityWidgetInfo(final int index, final String uiName) {
        return map.get(new Float(SPEEDS[index])).getAccessibilityWidgetInfo(uiName);
    }
}
