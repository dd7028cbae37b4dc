/*
 * Shows a small anchored dialog with a volume-up button, a slider and a volume-down button, and
 * keeps them in step with the device volume service. The constructor gets the service, builds the
 * layout and subscribes to volume events; closeDialog unsubscribes and records how long the dialog
 * was open. All volume changes, from a button, a slider drag or a service event, end as slider
 * value changes, and one slider listener sends each change to the service. The class also answers
 * name-based widget and accessibility queries for the dialog, the two buttons and the slider.
 */
package com.amazon.kindle.audibleplayer.dialogs;

import com.amazon.agui.swing.AnchoredDialog;
import com.amazon.agui.swing.event.GestureDispatcher;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UITestabilityUtils;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.audibleplayer.gui.AccessibleSliderWidgetData;
import com.amazon.kindle.audibleplayer.gui.widgets.PanelWidgetData;
import com.amazon.kindle.media.volume.VolumeControlEvent;
import com.amazon.kindle.media.volume.VolumeControlException;
import com.amazon.kindle.media.volume.VolumeControlListener;
import com.amazon.kindle.media.volume.VolumeControlService;
import com.amazon.kindle.restricted.device.chrome.views.QuickSettingsSlider;
import com.torvolor.booklet.audibleplayer.AudibleBooklet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class displays a volume control dialog
 */
public class VolumeDialog extends AnchoredDialog implements MultipleAccessibilityWidgetData, VolumeControlListener {
	private static final Log LOG = Log.getLogger(VolumeDialog.class.getName());
    private static final String MAX_BUTTON_NAME = "maxButton";
    private static final String MIN_BUTTON_NAME = "minButton";
    private static final String VOLUME_SLIDER_NAME = "volumeSlider";

    /**
     * Localized dialog text; it is the dialog's component name and also the widget name used by
     * the accessibility lookups.
     */
    private final String                dialogText;
	/**
	 * The slider is the single source of the shown volume; its range is 1 to maxVolume-1, fixed in
	 * initLayout.
	 */
	private QuickSettingsSlider         slider;
	private ResourceBundle              resourceBundle;
    private JButton                     maxButton;
    private JButton                     minButton;
    private AccessibleSliderWidgetData  sliderWidgetData;

    private final VolumeControlService volumeControlService;
    /**
     * Guards the service subscription so the listener is added at most once and removed only while
     * it is added.
     */
    private boolean                    registered;

    /**
     * Set when the object is built, so the open time reported on close runs from construction, not
     * from when the dialog is shown.
     */
    private long                    openedAt    = System.currentTimeMillis();

	/**
     * @param audibleBooklet
     *            a reference to the {@link AudibleBooklet} that this VolumeDialog belongs to
	 */
	public VolumeDialog(AudibleBooklet audibleBooklet, Component volumeButton) {
		super(audibleBooklet.getName(), volumeButton);

		// Without the service no volume can be read or set, so construction fails with an
		// exception instead of building a dialog that cannot work.
		this.volumeControlService = (VolumeControlService) audibleBooklet.getBookletContext().getService(VolumeControlService.class);
		if (this.volumeControlService == null) {
		    LOG.error("Cannot get VolumeControlService");
		    throw new RuntimeException("Cannot get VolumeControlService");
		}

		this.resourceBundle = audibleBooklet.getResourceBundle();
		this.dialogText = resourceBundle.getString("volume.dialog.text");

        this.setTitleBarEnabled(false);
        this.setSystemDialog(false);
        this.setName(dialogText);
        
        // Layout must come after the service lookup, because initLayout reads the maximum, default
        // and current volume from it.
        initLayout(audibleBooklet);
        
        // Subscribing last means no volume event can reach update before the slider exists.
        registerListener();
	}
	
    private void registerListener() {
        if (this.registered) {
            return;
        }
        this.volumeControlService.addVolumeControlListener(this);
        this.registered = true;
    }
    
    private void unregisterListener() {
        if (!this.registered) {
            return;
        }
        this.volumeControlService.removeVolumeControlListener(this);
        this.registered = false;
    }

	@Override
    public void closeDialog() {
		// Unsubscribing first stops service events from touching the slider of a closed dialog;
		// the flag keeps a second close from removing the listener twice.
		this.unregisterListener();
	    BookletMetrics.recordVolumeDialogClosed(this.openedAt);
	    super.closeDialog();
    }
	
    @Override
    protected int calculateXPosition(Component component, Rectangle bounds, int deviceWidth)
    {
        // Set X to be notch edge
        int xCalculatedPos = this.xNotchPosition;
        //center the bounding rectangle
        if (invoker != null)
        {
            // Centers the dialog on the invoker: for an invoker at x=500 and 60 wide and a dialog
            // 200 wide, x is 500 + 30 - 100 = 430.
            xCalculatedPos = invoker.getLocationOnScreen().x + (invoker.getWidth() / 2) - (bounds.width /2);
        }
        else
        {
            // Without an invoker the notch position is taken as the center, so half the width is
            // subtracted.
            xCalculatedPos = xCalculatedPos - (bounds.width /2);
        }

        //ensure we're on screen
        if ((xCalculatedPos + bounds.width) > (deviceWidth - APP_INSET)) {
            // Continuing the example on a 600-wide device, 430 + 200 passes the right limit
            // whenever APP_INSET is positive, so x becomes 400 - APP_INSET.
            xCalculatedPos = deviceWidth - APP_INSET - bounds.width;
        }
        // The left clamp runs after the right one, so when the dialog is wider than the usable
        // width it is pinned to the left inset.
        if (xCalculatedPos < APP_INSET) {
            xCalculatedPos = APP_INSET;
        }
        
        AudibleSdkUtil.logMessage(LOG, "Calculated x position : " + xCalculatedPos);
        return xCalculatedPos;
    }
    
    @Override
    protected int calculateYPosition(Component component, Rectangle bounds, int deviceHeight)
    {
        int bottomEdge = this.yNotchPosition;

        // assume we'll open above app bar.
        bottomEdge = invoker.getLocationOnScreen().y - bounds.height;
        if (bottomEdge < 0)
        {
            // not opening above app bar, open below the invoker.
            bottomEdge = bottomEdge + bounds.height + invoker.getHeight();
            // Both paths return the same value; only the log text differs, so a dialog that
            // overflows the bottom is still placed below the invoker.
            if (bottomEdge + bounds.height < deviceHeight)
            {
                AudibleSdkUtil.logMessage(LOG, "Calculated invoker y position - notch edge bottom1 : " + bottomEdge);
                return bottomEdge;
            }
        }
        AudibleSdkUtil.logMessage(LOG, "Calculated invoker y position - notch edge bottom2 : " + bottomEdge);
        return bottomEdge;
    }
    
	private void initLayout(AudibleBooklet audibleBooklet) {
        // Gap, margin and dialog size come from the booklet's resource bundle as typed objects, so
        // the casts fail if those keys hold other types.
        int iconGap = (Integer)audibleBooklet.getResourceBundle().getObject("volume.dialog.icon.gap");
        int margin = (Integer)audibleBooklet.getResourceBundle().getObject("volume.dialog.increase.volume.margin");
        Dimension dialogSize = (Dimension)audibleBooklet.getResourceBundle().getObject("volume.dialog.size");

        this.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        setDialogBounds(dialogSize);

        ResourceBundle chromeResourceBundle = ResourceBundle.getBundle("com.amazon.kindle.restricted.device.chrome.resources.ChromeResources");
        
        // get maxVolume, defaultVolume, currentVolume from audible sdk VolumeControlService
        int maxVolume = this.volumeControlService.getMaxVolume();
        int defaultVolume = this.volumeControlService.getDefaultVolume();
        int currentVolume = readVolume();
        
        // The slider spans 1 to maxVolume-1, so neither the buttons nor the slider can select zero
        // or the service's maximum; the current level sets the starting position.
        this.slider = new QuickSettingsSlider(1, maxVolume-1, defaultVolume, currentVolume, chromeResourceBundle);
        this.slider.putClientProperty("slider.kindle.look4", Boolean.TRUE);
        this.slider.setInverted(false);
        this.slider.setMaximumSize(new Dimension((int)dialogSize.getWidth(), slider.getMaximumSize().height));
        this.slider.addChangeListener(
            new ChangeListener()
            {
                public void stateChanged(final ChangeEvent e)
                {
                    final JSlider s = (JSlider)e.getSource();
                    // Acts only during a drag; a value of 0 seen while adjusting is pushed back up
                    // to 1.
                    if (s.getValueIsAdjusting()) {
                        if (s.getValue() == 0) {
                            s.setValue(1);
                        }
                    }
                }
            }
        );
        // The accessibility data for the slider is built with the slider's maximum.
        this.sliderWidgetData = new AccessibleSliderWidgetData(slider, audibleBooklet.getResourceBundle().getString("volume.dialog.slider.accessibility.value.format"), maxVolume-1);
        
        slider.addMouseListener(new GestureDispatcher());

        // Every slider value change is sent to the service, including changes made in code by
        // applyVolume, so buttons and service events reach the service through this one listener.
        slider.addChangeListener(e -> {
            LOG.info("current slider value: " + getSliderValue());
            sendVolume(getSliderValue());
        });
        
        Container contentPane = getContentPane();
        // Vertical stack, top to bottom: margin, volume-up button, margin, slider, margin,
        // volume-down button, margin.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.add(Box.createRigidArea(new Dimension(margin, margin)));
        
        // maxButton
        this.maxButton = createVolumeButton(audibleBooklet.getResourceBundle(), "volumeincrease.button.image", "volumeincrease.button.image.active", iconGap, createMaxButtonActions(), MAX_BUTTON_NAME);
        contentPane.add(maxButton);
        contentPane.add(Box.createRigidArea(new Dimension(margin, margin)));
        
        // volume slider
        contentPane.add(slider);
        
        // minButton
        this.minButton = createVolumeButton(audibleBooklet.getResourceBundle(), "volumedecrease.button.image", "volumedecrease.button.image.active", iconGap, createMinButtonActions(), MIN_BUTTON_NAME);
        contentPane.add(Box.createRigidArea(new Dimension(margin, margin)));
        contentPane.add(minButton);
        contentPane.add(Box.createRigidArea(new Dimension(margin, margin)));
	}
	
    @Override
    protected Border getDefaultContentPaneBorder() {
        return BorderFactory.createEmptyBorder(0, 0, 0, 0);
    }
    
	/**
	 * Steps up by one only while below the slider maximum, so repeated taps at the top change
	 * nothing.
	 */
	private void increment() {
    	int curr = getSliderValue();
    	if (curr < this.slider.getMaximum()) {
    		update(curr + 1);
    	}
    }
    
	/**
	 * Steps down by one only while above the slider minimum, 1 with the range set in initLayout.
	 */
	private void decrement() {
	    int curr = getSliderValue();
        if (curr > this.slider.getMinimum()) {
            update(curr - 1);
        }
    }
       
    private void applyMaximumVolume() {
        update(this.slider.getMaximum());
    }

    private void applyMinimumVolume() {
        update(this.slider.getMinimum());
    }
    
    /**
     * Values outside the slider range are ignored instead of clamped, so a service level of 0 or
     * maxVolume never moves the slider.
     */
    private void update(int volume) {
    	if (this.isValidVolume(volume)) {
    		applyVolume(volume);
    	}
	}
    
    private int getSliderValue() {
        return this.slider.getValue();
    }
    
    /**
     * Both bounds are inclusive and are read from the slider each time, so they follow any change
     * to its range.
     */
    private boolean isValidVolume(int volumeToTest) {
    	return volumeToTest >= this.slider.getMinimum() && volumeToTest <= this.slider.getMaximum();
	}
    
    /**
     * Routine to set new volume. It moves the slider to the new location; the slider's change listener
     * then sends the new volume to the volume control service.
     * @param vol New Volume to set
     */
    private void applyVolume(int vol) {
    	// Setting only a different value means an unchanged level fires no change event and sends
    	// nothing back to the service, which ends the round trip when the service reports the
    	// level this dialog just sent.
    	if (vol != getSliderValue()) {
    		this.slider.setValue(vol);
    	}
    	// Repaints even when the value is unchanged.
    	this.slider.repaint();
    }
    
    /**
     * Routine to send new volume to the volume control service.
     * @param vol New Volume to be set
     */
    private void sendVolume(int vol) {
        try {
            AudibleSdkUtil.logMessage(LOG, "setCurrentVolume: volume - " + vol);
            // Any value that reaches here is already within the slider range.
            this.volumeControlService.setCurrentVolume(vol);

        } catch (VolumeControlException e) {
            // A failure is logged and recorded but not rethrown, so the slider keeps the new
            // position while the service keeps its old level.
            LOG.error("setCurrentVolume(" + vol + ")", e);
            BookletMetrics.recordSetVolumeFailure(vol, e.getMessage());
        }
    }
    
    /*
     * @return int - current volume
     */
    private int readVolume() {
        return this.volumeControlService.getCurrentVolume();
    }
	
	/**
     * create a JButton for a volume control button
     * 
     * @param resourceBundle
     * @param iconName
     * @param activeIconName
     * @param iconGap
     * @param actionMap
     * @param name
     * @return the created button
     */
    private JButton createVolumeButton(ResourceBundle resourceBundle, String iconName, String activeIconName, int iconGap, ActionMap actionMap, String name) {
        // A flat button that shows only its icon, with a second icon while pressed, centered in
        // the vertical box.
        final JButton button = new JButton();
        
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setBorder(null);
        button.setIcon((ImageIcon)resourceBundle.getObject(iconName));
        button.setPressedIcon((ImageIcon)resourceBundle.getObject(activeIconName));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setVerticalAlignment(SwingConstants.CENTER);
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The button's actions live in this action map under gesture names and are not added as
        // action listeners.
        button.setActionMap(actionMap);
        button.setName(name);

        // Each button and the slider get their own GestureDispatcher instance.
        button.addMouseListener(new GestureDispatcher());
        return button;
    }
    
    /**
     * create and return an ActionMap for the maxButton button
     * 
     * @return an ActionMap for the maxButton button
     */
    private ActionMap createMaxButtonActions() {
        // One step up; the metric records the slider value after the step, which is unchanged when
        // already at the maximum.
        AbstractAction tapAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                LOG.info("Volume max button tap action");
                increment();
                BookletMetrics.recordVolumeIncrease(getSliderValue());
            }
        };
        // A hold jumps straight to the slider maximum, maxVolume-1.
        AbstractAction holdAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                LOG.info("Volume max button hold action");
                applyMaximumVolume();
                BookletMetrics.recordVolumeMaxHold();
            }
        };
        ActionMap actionMap = new ActionMap();
        actionMap.put("tap", tapAction);
        // Single tap, second tap and double tap all map to the same one-step action, so a double
        // tap raises the volume by one step.
        actionMap.put("tap2", tapAction);
        actionMap.put("doubleTap", tapAction);
        actionMap.put("hold", holdAction);

        return actionMap;
    }

    /**
     * create and return an ActionMap for the minButton button
     * 
     * @return an ActionMap for the minButton button
     */
    private ActionMap createMinButtonActions() {
        // One step down; the metric records the slider value after the step.
        AbstractAction tapAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                LOG.info("Volume min button tap action");
                decrement();
                BookletMetrics.recordVolumeDecrease(getSliderValue());
            }
        };
        // A hold jumps straight to the slider minimum, 1.
        AbstractAction holdAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                LOG.info("Volume min button hold action");
                applyMinimumVolume();
                BookletMetrics.recordVolumeMinHold();
            }
        };
        ActionMap actionMap = new ActionMap();
        actionMap.put("tap", tapAction);
        actionMap.put("tap2", tapAction);
        actionMap.put("doubleTap", tapAction);
        actionMap.put("hold", holdAction);

        return actionMap;
    }
    
    /**
     * create dialog widget data for testability
     * 
     * @return PanelWidgetData object
     */
    private PanelWidgetData createDialogWidgetData() {
        // Describes the whole content pane as an alert dialog labeled with the dialog text; it
        // depends on the content pane being a JPanel.
        return new PanelWidgetData((JPanel)this.getContentPane(), "alertdialog", this.dialogText);
    }
    
    // ############################ MultipleAccessibilityWidgetData

    public List getWidgetNames()
    {
        // Names are listed in on-screen order: dialog, then the top button, the slider and the
        // bottom button.
        List list = new ArrayList();
        list.add(this.dialogText);
        list.add(MAX_BUTTON_NAME);
        list.add(VOLUME_SLIDER_NAME);
        list.add(MIN_BUTTON_NAME    );
        return list;
    }

    public UIWidgetData getWidgetInfo(String name)
    {
        UIWidgetData widget = null;

        // Names are matched ignoring case, and an unknown name gives null.
        if (this.dialogText.equalsIgnoreCase(name)) {
            widget = createDialogWidgetData();
        } else if (MAX_BUTTON_NAME.equalsIgnoreCase(name)) {
            // The button's label is read from the resource bundle on each call.
            widget = UITestabilityUtils.getDefaultUIWidget(this.maxButton, name, this.resourceBundle.getString("volume.dialog.increase.volume.button.accessibility.label"), null);
        } else if (MIN_BUTTON_NAME.equalsIgnoreCase(name)) {
            widget = UITestabilityUtils.getDefaultUIWidget(this.minButton, name, this.resourceBundle.getString("volume.dialog.decrease.volume.button.accessibility.label"), null);
        } else if (VOLUME_SLIDER_NAME.equalsIgnoreCase(name)) {
            // The slider's answer comes from its own widget data object built in initLayout.
            widget = sliderWidgetData.getWidgetInfo(name);
        }

        return widget;
    }

    public boolean shouldEnumerateChildren()
    {
        return false;
    }

    /*
     * @see com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData#getAccessibilityWidgetInfo(java.lang.String)
     */
    public AccessibleWidgetData getAccessibilityWidgetInfo(String name)
    {
        AccessibleWidgetData data = null;

        if (this.dialogText.equalsIgnoreCase(name)) {
            data = createDialogWidgetData();
        } else if (MAX_BUTTON_NAME.equalsIgnoreCase(name)) {
            // Button accessibility data wraps the widget info built by getWidgetInfo for the same
            // name, combined with the button's access data.
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(name), null, AccessibleUtils.getAccessData(this.maxButton));
        } else if (MIN_BUTTON_NAME.equalsIgnoreCase(name)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(name), null, AccessibleUtils.getAccessData(this.minButton));
        } else if (VOLUME_SLIDER_NAME.equalsIgnoreCase(name)) {
            data = sliderWidgetData.getAccessibilityWidgetInfo(name);
        }

        return data;
    }
    
    // ############################ VolumeControlListener
    
    @Override
    public void onVolumeChanged(VolumeControlEvent event) {
        // The level is read from the service on the listener's thread.
        final int volumeLevel = readVolume();
        // readVolume runs on the listener's thread and ignores the event's payload. Only the
        // slider update is moved to the Swing event thread. A level outside the slider's range is
        // not shown: the slider would clamp it and send the clamped level back to the service.
        SwingUtilities.invokeLater(() -> update(volumeLevel));
    }
}
