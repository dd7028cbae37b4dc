/*
 * Shows a cover image that is scaled on a worker thread, with an optional gray overlay and a
 * cancel-download button drawn in the bottom-right corner. It also exposes the button and the
 * cover as named widgets for accessibility and UI testing. setImage hands loading to the thread
 * pool, and the worker publishes the scaled image under the object's lock and then posts a
 * repaint. paintComponent draws the image only once the loading flag is cleared. The button's
 * icons, gesture actions, dispatcher and release timer are created on the first
 * setCancelVisible(true).
 */
package com.amazon.kindle.audibleplayer.gui;

import com.amazon.agui.swing.event.GestureDispatcher;
import com.amazon.agui.swing.event.GestureEvent;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UITestabilityUtils;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.screenReader.ScreenReaderService;
import com.torvolor.booklet.audibleplayer.AudibleBooklet;
import com.torvolor.booklet.audibleplayer.PlayerView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

@SuppressWarnings({ "serial", "restriction" })
public class JImage extends JPanel implements MultipleAccessibilityWidgetData {
	private static final Log LOG = Log.getLogger(JImage.class.getName());
	
	public static final String CANCEL_DOWNLOAD_NAME = "CancelDownload";
	public static final String COVER_ART_NAME = "AudibleCoverArt";
	
	// Written by the worker only under the lock, and painted only while loading is false.
	private Image scaledImage;
	// The image of the latest setImage call; a worker whose image no longer matches discards its
	// result.
	private Image latestImage;
	private int imageWidth;
	private int imageHeight;
	// True from construction and from each setImage call until that call's scaling is published;
	// while true, neither the image nor the border is painted.
	private boolean loading;
	private Color grayOverlayColor;
	private static final String RESOURCE_BUNDLE_NAME = "com.amazon.kindle.apps.util.resources.ContentViewResources";
	
	// cancel download button overlay
	private Image cancelIcon, pressedCancelIcon;
	// Taken from the default cancel icon on first show. Until then these are zero, so
	// getCancelBounds is an empty rectangle at the bottom-right corner.
	private int cancelWidth;
	private int cancelHeight;
	private boolean cancelVisible;
    private boolean cancelPressed;
    // Single-shot timer that restores the unpressed cancel icon 400 ms after a press.
    private Timer hideTimer;
	
	private boolean grayedOut;
	private GestureDispatcher gestureDispatcher;

	private final AbstractAction cancelAction;
	private final AudibleBooklet booklet;
	private final PlayerView playerView;

	// Looked up again on every gesture. A missing service is logged and thrown as a
	// RuntimeException, which ends that gesture's handling.
	private ScreenReaderService getScreenReaderService()
	{
		ScreenReaderService screenReaderService = (ScreenReaderService)Framework.getService(ScreenReaderService.class);
		if (screenReaderService == null)
		{
			LOG.error("Cannot get ScreenReaderService");
			throw new RuntimeException("Cannot get ScreenReaderService");
		}
		return screenReaderService;
	}
	
	// Each gesture name gets its own instance. Every instance ignores events while the button is
	// hidden, and ignores any event that is not a GestureEvent.
	private Action createGestureAction() {
		return new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!cancelVisible || !(e instanceof GestureEvent)) {
					return;
				}
				
				GestureEvent event = (GestureEvent)e;
				// If screen reader service is not enabled, check bounds so that "cancel" event works
				if (getScreenReaderService().isEnabled() || getCancelBounds().contains(event.getLocation()))
				{
					// The pressed icon is painted and the release timer started before the cancel
					// action runs.
					setCancelPressed(true);
					cancelAction.actionPerformed(e);
				}
			}
		};
	}
	
	// The same corner rectangle where paintComponent draws the cancel icon.
	private Rectangle getCancelBounds() {
		return new Rectangle(getSize().width - cancelWidth, getSize().height - cancelHeight, cancelWidth, cancelHeight);
	}
	
	private void setCancelPressed(boolean pressed) {
		cancelPressed = pressed;
		// Repaints only the icon area, synchronously, so the pressed look shows before the cancel
		// action runs.
		paintImmediately(getCancelBounds());
		if (pressed) {
			hideTimer.start();
		}
	}
	
	// Reached only from the first setCancelVisible(true), because that branch runs only while
	// cancelIcon is still null.
	private void installGestureDispatcher() {
        gestureDispatcher = new GestureDispatcher();
        addMouseListener(gestureDispatcher);
	}
	
	// Fixes the panel to the given size. No cancel or overlay resources are loaded here.
	public JImage(AudibleBooklet booklet, PlayerView playerView, int imageWidth, int imageHeight, AbstractAction cancelAction) {
		this.booklet = booklet;
		this.playerView = playerView;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		
		setPreferredSize(new Dimension(imageWidth, imageHeight));
		setMaximumSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
		loading = true;
		this.cancelAction = cancelAction;
	}

	// Returns at once while scaling runs on the pool. A newer call supersedes any earlier load
	// still running. Until the newest load finishes, loading stays true, so the previous scaled
	// image is not painted either.
	public void setImage(final Image originalImage)
	{
	    synchronized (this) {
	        latestImage = originalImage;
	        loading = true;
	    }
	    
	    ThreadPool.getInstance().execute( () -> {
	        try
	        {
	            //Load original image
	            MediaTracker tracker = new MediaTracker( this );
	            // The hash code serves as the tracker ID. Waiting for full load makes the width
	            // and height known, since AWT reports -1 before then.
	            tracker.addImage( originalImage, originalImage.hashCode() );
	            tracker.waitForID( originalImage.hashCode() );
	            int width = originalImage.getWidth( null );
	            int height = originalImage.getHeight( null );
	            tracker.removeImage( originalImage, originalImage.hashCode() );
	            
	            // Scale image
	            final Image scaled;
	            // Fits the longer side to the box, and -1 keeps the aspect ratio. A 600x400 source
	            // in a 300x300 box becomes 300x200. A square source is scaled by height.
	            if ( width > height )
	                scaled = originalImage.getScaledInstance( imageWidth, -1, Image.SCALE_SMOOTH );
	            else
	                scaled = originalImage.getScaledInstance( -1, imageHeight, Image.SCALE_SMOOTH );
	                        
	            //Wait until the scaled image is fully loaded
	            tracker.addImage( scaled, scaled.hashCode() );
	            tracker.waitForID( scaled.hashCode() );
	            
	            // Cleared only on success. After either exception, loading stays true and
	            // paintComponent never touches scaledImage. The image of an earlier setImage call
	            // that finishes later is dropped.
	            synchronized (this) {
	                if (originalImage != latestImage) {
	                    return;
	                }
	                scaledImage = scaled;
	                loading = false;
	            }
	            // This code runs on a pool thread, so the repaint is posted to the event thread.
	            SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        repaint();
                    }
                });
            }
            catch ( InterruptedException e )
            {
                LOG.error( "InterruptedException. Error Scaling Image" );
            }
            catch ( Exception e )
            {
                LOG.error( "Error Scaling Image" );
            }
        }, "Image Loading" );
	}
	
	public boolean isCancelVisible() {
		return cancelVisible;
	}
	
	// Does nothing when the state is unchanged. The first show loads both icons and registers tap,
	// hold and doubleTap actions with a gesture dispatcher. Hiding keeps all of these, and the
	// actions ignore events while the button is hidden.
	public void setCancelVisible(boolean visible) {
		if (visible == cancelVisible) {
			return;
		}
		if (visible && (cancelIcon == null)) {
			ImageIcon ii = (ImageIcon)booklet.getResourceBundle().getObject("image.download.cancel.default");
			ImageIcon pii = (ImageIcon)booklet.getResourceBundle().getObject("image.download.cancel.pressed");
			cancelWidth = ii.getIconWidth();
			cancelHeight = ii.getIconHeight();
			cancelIcon = ii.getImage();
			pressedCancelIcon = pii.getImage();
			
			ActionMap am = getActionMap();
	        am.put("tap", createGestureAction());
	        am.put("hold", createGestureAction());
	        am.put("doubleTap", createGestureAction());
	        setActionMap(am);
	        installGestureDispatcher();
	        
	        // Fires once per press; setRepeats(false) below stops it from cycling.
	        hideTimer = new Timer(400, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setCancelPressed(false);
                }
            });
	        hideTimer.setRepeats(false);
		}
		cancelVisible = visible;
		
		// Repaints the icon corner synchronously, so showing or hiding takes effect at once.
		paintImmediately(getCancelBounds());
	}
	
	// The overlay colour is read only on the first gray-out and kept after that.
	public void setGrayedOut(boolean grayedOut) {
		if (grayedOut == this.grayedOut) {
			return;
		}
		if (grayedOut && (grayOverlayColor == null)) {
            ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
            grayOverlayColor = (Color)rb.getObject("cover.grayedout.overlay.color");
		}
		this.grayedOut = grayedOut;
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g)
	{		
		super.paintComponent( g );
		
		// Centres the image: a 300x200 image in a 300x300 panel is drawn at (0, 50). A 2-pixel
		// border follows in the overlay colour or black, and the previous stroke is restored
		// afterwards.
		if ( !loading )
		{
			int x = ( getSize().width - scaledImage.getWidth( null ) ) / 2;
			int y = ( getSize().height - scaledImage.getHeight( null ) ) / 2;
			g.drawImage( scaledImage, x, y, scaledImage.getWidth( null ), scaledImage.getHeight( null ), this);
	        g.setColor(grayedOut ? grayOverlayColor : Color.BLACK);
	        Graphics2D g2d = (Graphics2D)g;
	        Stroke oldStroke = g2d.getStroke();
	        g2d.setStroke(new BasicStroke(2f));
	        g.drawRect(0, 0, getSize().width, getSize().height);
	        g2d.setStroke(oldStroke);
		}
        // The overlay covers the whole panel, including the image and border, and is drawn even
        // while loading.
        if (grayedOut) {
            g.setColor(grayOverlayColor);
            g.fillRect(0, 0, getSize().width, getSize().height);
		}
        // Drawn last, so the button stays visible on top of the gray overlay.
        if (cancelVisible) {
        	g.drawImage(cancelPressed ? pressedCancelIcon : cancelIcon, getSize().width - cancelWidth, getSize().height - cancelHeight, this);
        }
	}
	
	// Widget view of the cancel button. Its visibility follows cancelVisible, and its screen
	// position is the panel's screen origin offset to the icon corner.
	class CancelDownloadWidget implements AccessibleWidgetData, UIWidgetData {
        public HashMap getCustomData() {
            return null;
        }

        public HashMap getAccessDataTable() {
            HashMap accessDataTable = new HashMap();
            accessDataTable.put("accessible", new Boolean(true));
            accessDataTable.put("aria-role", "button");
            accessDataTable.put("aria-label", booklet.getResourceBundle().getString("prompt.cancel.download.dialog.title"));
            return accessDataTable;
        }

        public Boolean isWidgetVisible() {
            return new Boolean(cancelVisible);
        }

        public Boolean isWidgetEnabled() {
            return new Boolean(true);
        }

        public Object getValue() {
            return null;
        }
        
        public Integer getWidgetXPosition() {
      		return getLocationOnScreen().x + getSize().width - cancelWidth;
        }
        
        public Integer getWidgetWidth() {
            return cancelWidth;
        }
        
        public Integer getWidgetYPosition() {
        	return getLocationOnScreen().y + getSize().height - cancelHeight;
        }

        public Integer getWidgetHeight() {
            return cancelHeight;
        }
        
        public String getName() {
            return CANCEL_DOWNLOAD_NAME;
        }
    }
	
	// Lists both names even while the button is hidden; the button widget reports its own
	// visibility.
	public List getWidgetNames() {
        List<String> names = new ArrayList<String>();
        names.add(CANCEL_DOWNLOAD_NAME);
        names.add(COVER_ART_NAME);
        return names;
    }

	// Names are matched ignoring case, and any other name yields null. A new widget object is
	// built on every call.
	public UIWidgetData getWidgetInfo(String name) {
        UIWidgetData instanceAccessibleUIWidgetData = null;
        if(name.equalsIgnoreCase(CANCEL_DOWNLOAD_NAME)) {
            instanceAccessibleUIWidgetData = new CancelDownloadWidget();
        } else if(name.equalsIgnoreCase(COVER_ART_NAME)){
            // The cover label is rebuilt from the player's current title on each call.
            String accessibleText = MessageFormat.format(booklet.getResourceBundle().getString("cover.art.accessibility.text.format"), playerView.getTitle());
            instanceAccessibleUIWidgetData = UITestabilityUtils.getDefaultUIWidget(this, name, accessibleText, null);
        }
        return instanceAccessibleUIWidgetData;
    }

    public boolean shouldEnumerateChildren() {
        return false;
    }

	public AccessibleWidgetData getAccessibilityWidgetInfo(String name) {
        AccessibleWidgetData accessibleWidgetData = null;
        if(name.equalsIgnoreCase(CANCEL_DOWNLOAD_NAME)) {
            accessibleWidgetData = new CancelDownloadWidget();
        } else if(name.equalsIgnoreCase(COVER_ART_NAME)){
            // The cover's accessibility data wraps the widget data from getWidgetInfo.
            accessibleWidgetData = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(name), null, AccessibleUtils.getAccessData(this));
        }
        return accessibleWidgetData;
    }

}
