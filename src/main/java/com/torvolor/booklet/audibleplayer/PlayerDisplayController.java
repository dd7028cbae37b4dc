/*
 * Runs the player screen for a booklet, one instance per booklet, fetched or made through create
 * under CONTROLLER_ID. load configures the search bar, builds the PlayerView and sets the window
 * title to the book's title. unload reverses this, disposing the view before handing off to the
 * superclass. Whisper-touch registration and key handling all sit behind supportsWhisperTouch,
 * which returns false here. Page-down and page-up presses would map to jumping forward and back.
 * The primary menu gains the bookmarks-and-notes action.
 */
package com.torvolor.booklet.audibleplayer;

import com.amazon.agui.swing.KindleFrameFactory;
import com.amazon.agui.swing.event.GlobalKeyEventDispatcher;
import com.amazon.agui.swing.event.WhisperTouchEvent;
import com.amazon.agui.swing.event.WhispherKeyEventDispatcher;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.control.DisplayController;
import com.amazon.kindle.control.util.ChromeSearchBarUtils;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PlayerDisplayController extends AbstractAudibleDisplayController implements WhispherKeyEventDispatcher{

	private static final Log LOG = Log.getLogger(PlayerDisplayController.class.getName());
	public static final String CONTROLLER_ID = "AUDIBLE_PLAYER";
	/**
	 * Null until load runs; unload and getView both have to cope with that.
	 */
	private JPanel playerView;
	
    /**
     * The metric is reported from the Runnable handed to jumpForward, so when it fires depends on
     * jumpForward.
     */
    public void onWhisperNextButton() {
    	getBooklet().jumpForward(new Runnable(){
	    		public void run() {
	    			BookletMetrics.reportWhisperJumpForward(getBooklet().getAsin());
	    		}
    	});
    }

    public void onWhisperPreviousButton() {
    	getBooklet().jumpBack(new Runnable(){
	    		public void run() {
	    			BookletMetrics.reportWhisperJumpBack(getBooklet().getAsin());
	    		}
    	});    
    }

    /**
     * Whether this controller handles whisper touch events.
     */
    protected boolean supportsWhisperTouch() {
        return false;
    }
    
    /**
     * Listens for key events from the whisper touch on front
     * @param event
     */
    public void dispatchKeyEvent(WhisperTouchEvent event)
    {
        // Since supportsWhisperTouch returns false here, every event is logged as an error and
        // dropped before its key is checked.
        if(!supportsWhisperTouch()) {
            LOG.error("Receiving Whisper touch event in unsupported controller");
            return;
        }
    	// Only key presses count; the matching releases fall through both checks and do nothing.
    	if((KeyEvent.VK_PAGE_DOWN == event.getKeyCode())&&(KeyEvent.KEY_PRESSED == event.getID()))
    	{
    		onWhisperNextButton();
    	}else if((KeyEvent.VK_PAGE_UP == event.getKeyCode())&&(KeyEvent.KEY_PRESSED == event.getID()))
    	{
    		onWhisperPreviousButton();
    	}
     }
    

	/**
	 * Synchronized so two concurrent callers cannot both build and register a controller. An
	 * existing entry under CONTROLLER_ID is reused and cast, so only a PlayerDisplayController may
	 * be registered under that ID.
	 */
	public static synchronized PlayerDisplayController create(AudibleBooklet booklet) {	
			DisplayController ctrl = booklet.findDisplayController(CONTROLLER_ID);
			if (ctrl == null) {
				ctrl = new PlayerDisplayController(booklet);
				booklet.putDisplayController(CONTROLLER_ID, ctrl);
			}
	    return (PlayerDisplayController) ctrl;    
	 }

	 /**
	  * Private, so instances come only from create and are always registered with the booklet.
	  */
	 private PlayerDisplayController(AudibleBooklet booklet) {	
		 super(booklet, CONTROLLER_ID);
	 }

	 @Override
	 public void load() {	 
		// Paired with the call in unload that passes false as the last argument.
		ChromeSearchBarUtils.configureSearchBar(getParentBooklet(), true, true); 
		super.load();
	    playerView = new PlayerView(this);
	    // getBookTitle falls back to a fixed string when the player, metadata or title is missing
	    // or empty.
	    getBooklet().setWindowTitle(getBookTitle());
	 
	    //Enable whisper touch if the controller supports it
	    JFrame containingFrame = getParentBooklet().getBookletContext().getFrame();
	    // unload undoes this registration behind the same check, so supportsWhisperTouch must return
	    // the same value at load and at teardown.
	    if(supportsWhisperTouch())
	    {
	    	KindleFrameFactory.setWhisperTouchSupport(containingFrame, true);
	    	GlobalKeyEventDispatcher.getinstance().addKeyEventListner(containingFrame,this);
	    	enableWhisperTouchButtons();
	    }
	}
	
	/**
	 * Re-checks support itself because it is public and may be called outside load.
	 */
	public void  enableWhisperTouchButtons() {
	    
	    if(!supportsWhisperTouch()) {
	        return;
        }
	    JFrame containingFrame = getParentBooklet().getBookletContext().getFrame();
	   
		KindleFrameFactory.enableWhisperTouchNextButton(containingFrame, true);
		KindleFrameFactory.enableWhisperTouchPreviousButton(containingFrame, true);
	}
	
	 @Override
	 public void unload() {
		//disable whisper-touch support
		JFrame containingFrame = getParentBooklet().getBookletContext().getFrame();
		if(supportsWhisperTouch())
   	 	{
			KindleFrameFactory.setWhisperTouchSupport(containingFrame, false);
			GlobalKeyEventDispatcher.getinstance().removeKeyEventListner(containingFrame);
   	 	}
		// Runs after the whisper teardown and before the view is disposed, mirroring the order
		// used in load.
		ChromeSearchBarUtils.configureSearchBar(getParentBooklet(), true, false);
		// playerView is null when unload runs before load.
		if (playerView != null) {
			((PlayerView) playerView).dispose();
		}
		// The superclass unload runs last, after this controller's own cleanup.
		super.unload();
	 }
     
	 public void finishBooklet() {
	     getBooklet().handleBackButton();
	 }
		 
	 /**
	  * Returns null before load has run.
	  */
	 public JPanel getView() {
	     return playerView;
	    }
	 
	 public String getBookTitle()
	 {
	 	if(getBooklet().getAudioPlayer()!=null && 
	 	   getBooklet().getAudioPlayer().getMetadata()!= null && 
	 	   !StringUtils.isNullOrEmpty(getBooklet().getAudioPlayer().getMetadata().getTitle()))
	 		return getBooklet().getAudioPlayer().getMetadata().getTitle();
	 	else
	 		return "Audible";
	 }
	 
	 /**
	  * Add the bookmarks and notes action to the primary actions.
	  */
	 @Override
	public List<Action> getPrimaryActions() {
		 // The bookmarks action is fetched on every call, so its enabled state reflects whether
		 // the player has a source path at that moment.
		 List<Action> primaryActions = super.getPrimaryActions();
		 primaryActions.add(PlayerMenuItemFactory.createBookmarksAndNotesAction(getBooklet()));
		 return primaryActions;
	}
}
