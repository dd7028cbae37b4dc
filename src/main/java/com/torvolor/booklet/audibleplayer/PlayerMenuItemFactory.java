/*
 * Builds the player's menu actions, creating each once and caching it in the booklet's
 * ActionManager under a fixed ID. Later calls return the same Action after refreshing its test ID
 * and, for three of the four, its enabled state. Switch-to-reading is enabled only when no e-book
 * transfer is in progress. Bookmarks-and-notes needs a non-empty audio source path. The store
 * action depends on a device policy check. Each action's handler performs its navigation and then
 * reports a metric.
 */
package com.torvolor.booklet.audibleplayer;

import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.kindle.swing.actions.ActionManager;
import com.amazon.kindle.util.devicecontrols.DevicePolicyUtils;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class PlayerMenuItemFactory
{
    /**
     * The *_KEY values serve both as resource-bundle keys for the labels and as the test ID
     * values; the *_ACTION_ID values key the cached actions.
     */
    private final static String SWITCH_TO_READING_KEY            = "switch.to.reading";     
    private final static String BOOKMARKS_AND_NOTES_KEY          = "bookmarks.and.notes";
    private final static String SHOP_AUDIBLE_STORE_KEY           = "shop.audible.store";
    private final static String BACK_TO_LISTENING_KEY            = "back.to.listening";
    private final static String SWITCH_TO_READING_ACTION_ID      = "SWITCH_TO_READING_MENU_OPTION";
    private final static String BOOKMARKS_AND_NOTES_ACTION_ID    = "BOOKMARKS_AND_NOTES_MENU_OPTION";
    private final static String SHOP_AUDIBLE_STORE_ACTION_ID     = "SHOP_AUDIBLE_STORE_MENU_OPTION";
    private final static String BACK_TO_LISTENING_ACTION_ID      = "BACK_TO_LISTENING_MENU_OPTION";
    
	/**
	 * Each factory caches its action in the booklet's ActionManager by ID. Synchronized so only
	 * one instance is created. The label is read once at creation, while the test ID and enabled
	 * state are reapplied on every call (back-to-listening sets no enabled state).
	 */
	public static synchronized Action createSwitchToReadingAction(
	        final AudibleBooklet booklet) {
        final ActionManager actionManager = booklet.getActionManager();
        Action action = actionManager.get(SWITCH_TO_READING_ACTION_ID);
        if (action == null) {
            ResourceBundle resources = booklet.getResourceBundle();
            action = new AbstractAction(resources
                    .getString(SWITCH_TO_READING_KEY)) {
                public void actionPerformed(ActionEvent e) {
                    // The switch runs before the metric, so a switch that throws is not counted.
                    booklet.switchToReader();
                    BookletMetrics.reportSwitchToReadingMenu();
                }
            };
            actionManager.put(SWITCH_TO_READING_ACTION_ID, action);
        }
        action.putValue("lab126TestID", SWITCH_TO_READING_KEY);
    	// The enabled state reflects whether an e-book transfer is in progress at the time of this
    	// call, not later changes.
    	action.setEnabled(!booklet.getSwitchToReaderController().isTransferInProgress());
        return action;
    }

	public static synchronized Action createBookmarksAndNotesAction(
	        final AudibleBooklet booklet) {
        final ActionManager actionManager = booklet.getActionManager();
        Action action = actionManager.get(BOOKMARKS_AND_NOTES_ACTION_ID);
        if (action == null) {
            ResourceBundle resource = booklet.getResourceBundle();
            action = new AbstractAction(resource.getString(BOOKMARKS_AND_NOTES_KEY)){
				@Override
				public void actionPerformed(ActionEvent e) {
					// The display controller is fetched when the action fires, not when it is
					// created, so the cached action always reaches the booklet's current
					// controller.
					BookmarksAndNotesDisplayController.getInstance(booklet).show();
					BookletMetrics.reportBookmarksAndNotesMenu();
				}
			};
			actionManager.put(BOOKMARKS_AND_NOTES_ACTION_ID, action);
        }
        action.putValue("lab126TestID", BOOKMARKS_AND_NOTES_KEY); 
        // Enabled only when the audio player has a non-null, non-empty source path; a null path
        // disables it. The value is fixed until the next call to this factory.
        action.setEnabled(!StringUtils.isNullOrEmpty(booklet.getAudioPlayer().getSourcePath())); 
        return action;
    }
	
	public static synchronized Action createBackToListeningAction(
	        final AudibleBooklet booklet) {
        final ActionManager actionManager = booklet.getActionManager();
        Action action = actionManager.get(BACK_TO_LISTENING_ACTION_ID);
        if (action == null) {
            ResourceBundle resources = booklet.getResourceBundle();
            action = new AbstractAction(resources
                    .getString(BACK_TO_LISTENING_KEY)) {
                public void actionPerformed(ActionEvent e) {
                    // create returns the existing player controller or builds and registers one,
                    // so this works even if the player screen was never shown.
                    PlayerDisplayController controller = PlayerDisplayController.create(booklet);
                    controller.show();
                    BookletMetrics.reportBackToListeningMenu();
                }
            };
            actionManager.put(BACK_TO_LISTENING_ACTION_ID, action);
        }
        action.putValue("lab126TestID", BACK_TO_LISTENING_KEY); 
        return action;
    }
	
	public static synchronized Action createShopAudibleStoreAction(
	        final AudibleBooklet booklet) {
	    final ActionManager actionManager = booklet.getActionManager();
	    Action action = actionManager.get(SHOP_AUDIBLE_STORE_ACTION_ID);
	    if (action == null) {
	        ResourceBundle resources = booklet.getResourceBundle();
	        action = new AbstractAction(resources
	                .getString(SHOP_AUDIBLE_STORE_KEY)) {
	            public void actionPerformed(ActionEvent e) {
	                // The store action is looked up in a newly made ActionManager, not the
	                // booklet's, and receives the same event before the metric is reported.
	                ActionManager mgr = new ActionManager();
	                Action a = mgr.get("SWITCH_TO_AUDIBLE_STORE_ACTION");
	                a.actionPerformed(e);
	                BookletMetrics.reportShopAudibleStoreMenu();
	            }
	        };
	        actionManager.put(SHOP_AUDIBLE_STORE_ACTION_ID, action);
	    }
	    action.putValue("lab126TestID", SHOP_AUDIBLE_STORE_KEY);
	    // Disabled only when the store-disabled control status equals PARENTAL_CONTROLS; every
	    // other status leaves the action enabled.
	    action.setEnabled((DevicePolicyUtils.getControlStatusForAction("isKindleStoreDisabled") != DevicePolicyUtils.ControlStatus.PARENTAL_CONTROLS));
	    return action;
	}
}
