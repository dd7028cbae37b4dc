/*
 * Paints one bookmark or note as a list row and turns gestures on it into seeking or menu
 * commands. A row shows the one-based chapter number and offset, the bookmark date, up to two
 * wrapped note lines and an overflow icon, reading fonts, margins and icons from the booklet's
 * resource bundle. A tap sets a highlight state that drives painting, then after a short timer
 * opens the popup menu for the right-hand column or else seeks on a pool thread. The tapEnabled
 * flag blocks further taps and greys the row while a seek is starting. The row also reports two
 * accessibility widgets, the main area and the overflow column.
 */
package com.amazon.kindle.audibleplayer.gui;

import com.amazon.agui.swing.ConfirmationDialog;
import com.amazon.agui.swing.KindleMenu;
import com.amazon.agui.swing.event.GestureDispatcher;
import com.amazon.agui.swing.event.GestureEvent;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.audibleplayer.dialogs.PopupMenu;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.torvolor.booklet.audibleplayer.AudibleBooklet;
import com.torvolor.booklet.audibleplayer.BookmarksAndNotesDisplayController;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A row in the Bookmark and Note Display list.
 */
public class BookmarkAndNoteListRow extends JComponent implements MultipleAccessibilityWidgetData
{
    private static final Log LOG = Log.getLogger( BookmarkAndNoteListRow.class.getName() );

    /**
     * These names are what getWidgetNames reports and what the widget lookups below compare
     * against, ignoring case.
     */
    public static final String MAIN_WIDGET_NAME = "Main";
    public static final String OVERFLOW_WIDGET_NAME = "Overflow";

    
    /**
     * Read by paintBackground and paintComponent to invert colours or press the icon, and read
     * again by the tap timer callback to decide between menu and seek.
     */
    private BookmarkAndNoteListRowXorState xorState = BookmarkAndNoteListRowXorState.NO_XOR;

    private final AudibleBookmark bookmark;
    private String title;
    /**
     * -1 means not yet computed; a lookup that itself yields -1, or missing metadata, leaves it at
     * -1 so the next call tries again.
     */
    private int cachedChapterIndex = -1;
    private int cachedChapterOffset = -1;

    private final Font titleFont;
    private final Font dateFont;
    private final Insets cellInsets;
    private final ImageIcon overflowIcon;
    private final ImageIcon overflowPressedIcon;
    private final int topMargin;
    private final int titleBottomMargin;
    private final int bookmarkRowHeight;
    private final int noteRowHeight;
    private final ListRowSeparator separator;
    private final BookmarksAndNotesDisplayController displayController;

    /**
     * Zero-based position and list size, set by setRowPosition and used only in the accessibility
     * text; both stay 0 until that call.
     */
    private int rowIndex;
    private int rowCount;

    // widget handling
    private static final String VIEW_NOTE_TEXT_KEY = "view.note.text";
    /**
     * Each key gives a menu item's label and is also stored on the action as its test ID in
     * createAction.
     */
    private static final String EDIT_NOTE_TEXT_KEY = "edit.note.text";
    private static final String ADD_NOTE_TEXT_KEY = "add.note.text";
    private static final String DELETE_TEXT_KEY = "delete.text";
    /**
     * Cleared when a seek is queued and set again from the pool thread in seekToBookmark, so it is
     * atomic; while false, taps are ignored and getForeground returns grey.
     */
    private final AtomicBoolean tapEnabled = new AtomicBoolean( true );

    public BookmarkAndNoteListRow( final BookmarksAndNotesDisplayController inBookmarkAndNoteDisplay,
                                   final AudibleBookmark inBookmark )
    {
        super();

        // Must be assigned first, because getBooklet on the next line reads displayController.
        displayController = inBookmarkAndNoteDisplay;
        ResourceBundle resourceBundle = getBooklet().getResourceBundle();
        bookmark = inBookmark;

        titleFont = (Font) resourceBundle.getObject( "player.download.panel.font" );
        dateFont  = (Font) resourceBundle.getObject( "player.bottom.panel.font" );

        // The resource bundle must hold these exact types under these keys, or the casts throw
        // ClassCastException during construction.
        cellInsets = (Insets)resourceBundle.getObject( "bookmarks.cell.xor.insets" );
        topMargin = (Integer)resourceBundle.getObject( "bookmarks.cell.top.margin" );
        titleBottomMargin = (Integer)resourceBundle.getObject( "bookmarks.cell.title.bottom.margin" );        
        noteRowHeight = (Integer) resourceBundle.getObject( "note.list.row.height" );
        bookmarkRowHeight = (Integer) resourceBundle.getObject( "bookmark.list.row.height" );
        overflowIcon = (ImageIcon)resourceBundle.getObject( "image.overflow.default" );
        overflowPressedIcon = (ImageIcon)resourceBundle.getObject( "image.overflow.pressed" );
        separator = new ListRowSeparator( resourceBundle );
        // Keeps the separator's left inset and sets the right inset to zero.
        separator.setSeparatorInsets( separator.getLeftInset(), 0 );

        // Registers gesture handling last, after every field it uses has been set.
        init();
        
    }

    /**
     * For example, the third row of ten is set as (2, 10) and read out as row 3 of 10.
     */
    public void setRowPosition( int rowIndex, int rowCount )
    {
        this.rowIndex = rowIndex;
        this.rowCount = rowCount;
    }

    /**
     * Chapter of the bookmark's start position, cast to int, cached once the metadata lookup
     * returns a non-negative index; returns -1 without caching when metadata is missing.
     */
    private int getChapterIndex()
    {
        if ( cachedChapterIndex != -1 )
            return cachedChapterIndex;
        
        if ( getBooklet().getFileMetadata() == null )
            return -1;
        
        cachedChapterIndex = getBooklet().getFileMetadata().getChapterIndex( (int)bookmark.getStartPosition() );
        return cachedChapterIndex;
    }    
    
    /**
     * Same caching rule as getChapterIndex; the offset is passed to formatMillis for display and
     * to formatTimeForAccessibility for speech.
     */
    private int getChapterOffset()
    {
        if ( cachedChapterOffset != -1 )
            return cachedChapterOffset;
        
        if ( getBooklet().getFileMetadata() == null )
            return -1;
        
        cachedChapterOffset = getBooklet().getFileMetadata().getChapterOffset( (int)bookmark.getStartPosition() );
        return cachedChapterOffset;
    }    

    /**
     * Gets a string that is suitable for display in a screen reader
     * @return the accessible text for this row
     */
    private String getAccessibleRowText()
    {
        int chapterIndex = getChapterIndex();
        int chapterOffset = getChapterOffset();

        // Without the chapter index and offset there is no meaningful label, so screen readers get empty text
        // rather than a partial one.
        if ( chapterIndex < 0 || chapterOffset < 0 )
        {
            return "";
        }

        // Spoken form of the offset, distinct from the formatMillis text drawn in the title.
        String chapterOffsetText = AudibleSdkUtil.formatTimeForAccessibility( chapterOffset );
        String rowText;
        if ( StringUtils.isNullOrEmpty( bookmark.getNote() ) )
        {
            // Arguments: {0} one-based row, {1} row count, {2} chapter text, {3} one-based
            // chapter number, {4} date. The note format below adds the note as {5}.
            rowText = MessageFormat.format( getBooklet().getResourceBundle().getString( "bookmark.view.row.accessibility.text.format" ),
                                            (rowIndex + 1), rowCount, chapterOffsetText, (chapterIndex + 1), formatBookmarkDate() );
        }
        else
        {
            rowText = MessageFormat.format( getBooklet().getResourceBundle().getString( "note.view.row.accessibility.text.format" ),
                                            (rowIndex + 1), rowCount, chapterOffsetText, (chapterIndex + 1), formatBookmarkDate(),
                                            bookmark.getNote() );
        }
        return rowText;
    }
    
    /**
     * Announces the overflow button with the same one-based row number and row count as the main
     * text.
     */
    private String getOverflowAccessibleText()
    {
        return MessageFormat.format( getBooklet().getResourceBundle().getString( "bookmark.view.row.menu.accessibility.text.format" ),
                                     (rowIndex + 1), rowCount );        
    }
    
    private AudibleBooklet getBooklet()
    {
        // Every resource, metadata and player access in this class goes through this cast of the
        // controller's booklet.
        return (AudibleBooklet) displayController.getBooklet();
    }

    private void init()
    {
        // The only input wiring for the row: TapAction and HoldAction are registered under the
        // keys tap and hold.
        addMouseListener( new GestureDispatcher() );
        ActionMap map = getActionMap();
        map.put( "tap", new TapAction() );
        map.put( "hold", new HoldAction() );
    }

    public AudibleBookmark getBookmark()
    {
        return bookmark;
    }

    /**
     * Repaints synchronously through a graphics context taken from the component instead of
     * waiting for a queued repaint, so the highlight appears before the tap delay starts; if
     * getGraphics returns null the state changes but nothing is drawn now.
     */
    private void setXorState( BookmarkAndNoteListRowXorState state )
    {
        BookmarkAndNoteListRowXorState oldState = xorState;
        xorState = state;
        // True only between NO_XOR and XOR_ICON: XOR_ICON to NO_XOR repaints just the icon
        // rectangle, while XOR_ROW to NO_XOR redraws the whole row.
        boolean iconChanged = (oldState == BookmarkAndNoteListRowXorState.NO_XOR && xorState == BookmarkAndNoteListRowXorState.XOR_ICON ||
                               oldState == BookmarkAndNoteListRowXorState.XOR_ICON && state == BookmarkAndNoteListRowXorState.NO_XOR);
        Graphics graphics = getGraphics();
        if ( graphics != null )
        {
            if ( state != BookmarkAndNoteListRowXorState.NO_XOR )
            {
                // turn text antialiasing off while the row is highlighted
                Graphics2D g2d = (Graphics2D) graphics;
                g2d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
            }
            
            // make sure to paint ONLY the portion we change.
            if ( iconChanged )
            {
                // Limits the redraw to the icon's rectangle, since only the icon image differs
                // between these two states.
                paintImmediately( getIconBounds() );
            }
            else
            {
                paintComponent( graphics );
            }

            // restore anti-aliasing.
            if ( state != BookmarkAndNoteListRowXorState.NO_XOR )
            {
                Graphics2D g2d = (Graphics2D) graphics;
                g2d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            }
            // Flushes the drawing to the screen immediately; the graphics context came from
            // getGraphics, so it is disposed here.
            Toolkit.getDefaultToolkit().sync();
            graphics.dispose();
        }
    }

    public void paintBackground( Graphics g )
    {
        // fill background
        g.setColor( xorState == BookmarkAndNoteListRowXorState.XOR_ROW ? getForeground() : getBackground() );
        Rectangle bounds = getBounds();
        // Fills the full height but leaves the left and right cell insets unpainted.
        g.fillRect( cellInsets.left, 0, bounds.width - cellInsets.left - cellInsets.right, bounds.height );
    }
    
    public void updatePreferredSize()
    {
        // Rows with a note get the taller note height so the wrapped lines below the date fit;
        // width stays at the current width.
        int height = StringUtils.isNullOrEmpty( getBookmark().getNote() ) ? bookmarkRowHeight : noteRowHeight;
        setPreferredSize( new Dimension( getWidth(), height ) );
        // The maximum width comes from ListRowComponent.MAX_WIDTH while the maximum height matches
        // the chosen row height.
        setMaximumSize( new Dimension(ListRowComponent.MAX_WIDTH, height) );        
    }

    private String getTitle()
    {
        // A non-empty title is cached. An empty result, caused by missing metadata, chapter index or offset, is
        // recomputed on the next paint.
        if ( !StringUtils.isNullOrEmpty( title ) )
        {
            return title;
        }
        
        if ( getBooklet().getFileMetadata() == null )
            return "";
        
        String titleFormat = getBooklet().getResourceBundle().getString( "current.chapter.text.format.alt" );
        int chapterIndex = getChapterIndex();
        int chapterOffset = getChapterOffset();

        if ( chapterIndex < 0 || chapterOffset < 0 )
        {
            return "";
        }

        // The format receives the one-based chapter number and the formatted offset; chapter index
        // 0 is shown as chapter 1.
        title = MessageFormat.format( titleFormat, chapterIndex + 1, ChapterListRow.formatMillis( chapterOffset ) );
        return title;
    }

    private String formatBookmarkDate()
    {
        // Long date with short time in the default locale; created on every call, including each
        // paint and each accessibility query.
        DateFormat dateFormat =
            DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT );
        return dateFormat.format( bookmark.getDate() );
    }

    public void drawBottomBar( Graphics g, int x, int y, int width, int height, int thickness )
    {
        // Thickness below 1 draws nothing.
        if ( thickness < 1 )
            return;

        // save stroke pattern and use a 1 pixel stroke
        Graphics2D g2d = (Graphics2D) g;
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke( new BasicStroke( 1.0f ) );
        g.setColor( Color.black );
        // Fills the bottom thickness pixels of the given rectangle between the cell insets; e.g. y
        // 0, height 100, thickness 2 fills rows 98 and 99.
        g.fillRect( x + cellInsets.left, y + height - thickness, width - cellInsets.right  - cellInsets.left, thickness );
        // restore stroke pattern
        g2d.setStroke( oldStroke );
    }

    private void drawWrappedText( Graphics g, FontMetrics fontMetrics, String text, int boundingWidth, int maxLines, int startX, int startY )
    {
        // wrapText returns at most maxLines lines that fit boundingWidth.
        List lines = StringUtil.wrapText( fontMetrics, text, boundingWidth, maxLines );

        for ( int i = 0; i < lines.size(); i++ )
        {
            String s = ((String)lines.get( i )).trim();
            // Lines that are empty after trimming are skipped and do not move the baseline down.
            if ( !StringUtil.isNullOrEmpty( s ) )
            {
                g.drawString( s, startX, startY );
                startY += fontMetrics.getHeight();
            }
        }
    }
    
    @Override
    public Color getForeground()
    {
        // Grey while the row is disabled or a seek is starting; paintBackground and paintComponent
        // both use this colour, so a highlighted row also fills grey in that state.
        if ( ! isEnabled() || ! tapEnabled.get() )
        {
            return Color.GRAY;
        }
        else
        {
            return super.getForeground();
        }
    }
    
    public void paintComponent( Graphics g )
    {
        // Order matters: background first, then text, icon and separator on top of it.
        paintBackground( g );

        // set foreground.
        g.setColor( xorState == BookmarkAndNoteListRowXorState.XOR_ROW ? getBackground() : getForeground() );

        FontMetrics titleFontMetrics        = g.getFontMetrics( titleFont );
        FontMetrics dateFontMetrics         = g.getFontMetrics( dateFont );

        int xPos = 0;
        int yPos = 0;
        int rowWidth = getWidth();

        // draw title
        g.setFont( titleFont );
        xPos = cellInsets.left;
        // Baselines stack from the top: e.g. top inset 4, title height 20 and topMargin 6 put the
        // title at 30, and date height 16 with titleBottomMargin 4 put the date at 50.
        yPos = cellInsets.top + titleFontMetrics.getHeight() + topMargin;
        
        g.drawString(getTitle(), xPos , yPos);

        // draw bookmark date
        yPos += dateFontMetrics.getHeight() + titleBottomMargin;
        g.setFont( dateFont );
        g.drawString( formatBookmarkDate(), xPos, yPos );

        if ( !StringUtils.isNullOrEmpty( bookmark.getNote() ) )
        {
            yPos += dateFontMetrics.getHeight() + topMargin;
            drawWrappedText( g, dateFontMetrics, bookmark.getNote(),
                             rowWidth - cellInsets.left - cellInsets.left, 2, cellInsets.left, yPos );
        }

        Rectangle iconRect = getIconBounds();
        // The pressed icon shows for either highlight, including a whole-row highlight.
        Image image = xorState != BookmarkAndNoteListRowXorState.NO_XOR ? overflowPressedIcon.getImage() : overflowIcon.getImage();
        g.drawImage( image, iconRect.x, iconRect.y, this );

        // paint separator.
        separator.paintBorder( this, g, 0, 0, getWidth(), getHeight() );
    }

    private Rectangle getIconBounds()
    {
        // Right-aligned inside the right cell inset and top-aligned at the top inset, at the
        // icon's own size.
        int iconX = getWidth() - cellInsets.right - overflowIcon.getIconWidth();
        int iconY = cellInsets.top;
        return new Rectangle( iconX, iconY, overflowIcon.getIconWidth(), overflowIcon.getIconHeight() );
    }

    /**
     * Wraps a runnable in a Swing action whose label is the bundle text for textKey.
     */
    private Action createAction( String textKey, Runnable onAction )
    {
        final ResourceBundle resourceBundle = getBooklet().getResourceBundle();
        final Action action = new AbstractAction( resourceBundle.getString( textKey ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                onAction.run();
            }
        };
        action.putValue( "lab126TestID", textKey );
        return action;
    }

    private Action createViewNoteAction()
    {
        // View, add and edit all open the same note view through showNote; they differ only in
        // label and in the metric reported.
        return createAction( VIEW_NOTE_TEXT_KEY, () -> {
            displayController.showNote( this );
            BookletMetrics.reportViewNote( getBooklet().getAsin() );
        });
    }

    private Action createAddNoteAction()
    {
        return createAction( ADD_NOTE_TEXT_KEY, () -> {
            displayController.showNote( this );
            BookletMetrics.reportAddNote( getBooklet().getAsin() );
        });

    }

    private Action createEditNoteAction()
    {
        return createAction( EDIT_NOTE_TEXT_KEY, () -> {
            displayController.showNote( this );
            BookletMetrics.reportEditNote( getBooklet().getAsin() );
        });
    }

    private Action createDeleteAction()
    {
        return createAction( DELETE_TEXT_KEY, () -> {
            // Removal itself is left to the display controller.
            displayController.removeRow( this );
            BookletMetrics.reportDeleteBookmark( getBooklet().getAsin() );
        });
    }

    private void showPopupMenu() 
    {
        Rectangle bounds = getBounds();
        final Point loc = this.getLocationOnScreen();
        // The menu is anchored at the row's right edge on screen, one icon height below the row's
        // top.
        Point menuLoc = new Point( loc.x + bounds.width, loc.y + overflowIcon.getIconHeight() );

        int sideMargin = (Integer) getBooklet().
            getResourceBundle().getObject("bookmarks.popup.menu.right.margin");
        
        KindleMenu menu = new PopupMenu( displayController.getBooklet().getName(),
                                         false,
                                         false,
                                         menuLoc,
                                         sideMargin);

        // A row without a note offers Add; one with a note offers View and Edit. Delete is always
        // added last.
        if ( StringUtils.isNullOrEmpty( bookmark.getNote() ) )
        {
            menu.addAction( createAddNoteAction() );
        }
        else
        {
            menu.addAction( createViewNoteAction() );
            menu.addAction( createEditNoteAction() );
        }
        menu.addAction( createDeleteAction() );
        menu.triggerUI();
        menu.postDialog();
        BookletMetrics.reportBookmarkMenuShown( getBooklet().getAsin() );
    }

    /**
     * Runs on a pool thread, queued by the tap callback after it clears tapEnabled. A haptic pulse
     * is tried first, and any Bluetooth failure there stops the seek; taps are re-enabled once
     * that attempt is over.
     */
    private void seekToBookmark()
    {
        LOG.info( "gotoBookmark" );
        boolean success = false;
        try
        {
            getBooklet().getBtService().playHapticEffect( 2 );
            success = true;
        }
        catch ( CommunicationException e )
        {
            LOG.error( "gotoBookmark", e );
        }
        catch ( BluetoothSwitchOffException e )
        {
            LOG.error( "gotoBookmark", e );
        }
        catch ( NoConnectionException e )
        {
            LOG.error( "gotoBookmark", e );
        }
        // Set on both outcomes of the haptic call, so the row becomes tappable again before the
        // seek itself runs.
        this.tapEnabled.set( true );
        if ( ! success )
        {
            return;
        }

        // tryAcquireBt is only tried when play is not already enabled; if both fail, the seek is
        // skipped.
        if ( ! getBooklet().getAudioPlayer().isPlayEnabled() && ! getBooklet().tryAcquireBt() )
        {
            LOG.info( "gotoBookmark: getAudibleBooklet().isPlayEnabled() returned false. Not executing seek" );
            return;
        }

        int pos = -1;
        try
        {
            pos = (int)bookmark.getStartPosition();
            LOG.info( "gotoBookmark: pos - " + pos );
            getBooklet().getAudioPlayer().seek( pos, true, true, true );
            BookletMetrics.reportGotoBookmark( getBooklet().getAsin() );
        }
        catch ( NoConnectionException e )
        {
            LOG.warning( "gotoBookmark: not connected to BT" );
        }
        catch ( BluetoothSwitchOffException e )
        {
            LOG.warning( "gotoBookmark: not connected to BT" );
        }
        catch ( CommunicationException e )
        {
            LOG.warning( "gotoBookmark: not connected to BT" );
        }
        catch ( IndexOutOfBoundsException e )
        {
            // the bookmark position is not downloaded yet.
            LOG.warning( "gotoBookmark: bookmark at position " + pos + " is not yet downloaded" );
            BookletMetrics.reportBookmarkNotDownloaded( getBooklet().getAsin(), pos );
            final String title = getBooklet().getResourceBundle().getString(
                                    "seek.to.bookmark.failed.dialog.title" );
            final String message = getBooklet().getResourceBundle().getString(
                                    "seek.to.bookmark.failed.dialog.message" );
            // Shown through invokeLater because this method runs on a pool thread, not the event
            // thread.
            SwingUtilities.invokeLater( () -> {
                ConfirmationDialog.showDialog( getBooklet().getName(),
                                               message, 
                                               title,
                                               0 );
            });
        }
        catch ( Exception e )
        {
            LOG.error( "Failed to go to bookmark at position " + pos, e );
            BookletMetrics.reportGotoBookmarkFailed( getBooklet().getAsin(), pos );
        }
        finally
        {
           // Runs after every path through the seek block, whether or not tryAcquireBt was called
           // above.
           getBooklet().releaseBt();
        }
    }
    
    /**
     * A full-height column at the right edge, as wide as the icon and ignoring the insets, so the
     * tap target is larger than the icon; e.g. width 600 and icon width 40 cover x 560 to 599.
     */
    private Rectangle getOverflowBounds()
    {
        Rectangle iconBounds = getIconBounds();
        return new Rectangle( getWidth() - iconBounds.width, 0, iconBounds.width, getHeight() );
    }

    /**
     * Non-gesture events are ignored, as are taps while the row is disabled or a seek is starting.
     * The highlight matches where the tap landed, and the timer callback acts on it after
     * TAP_DELAY_MS on the event thread.
     */
    private class TapAction extends AbstractTapAction
    {
        public void actionPerformed( ActionEvent e )
        {
            if ( ! ( e instanceof GestureEvent ) )
            {
                return;
            }
            
            if ( ! BookmarkAndNoteListRow.this.isEnabled() || ! tapEnabled.get() )
            {
                LOG.info( "action is disabled" );
                return;
            }
            
            GestureEvent event = (GestureEvent) e;
            if ( getOverflowBounds().contains( event.getLocation() ) )
            {
                setXorState( BookmarkAndNoteListRowXorState.XOR_ICON );
            }
            else
            {
                setXorState( BookmarkAndNoteListRowXorState.XOR_ROW );
            }

            runAfterDelay( event1 -> {
                // The state is captured before it is cleared, because it decides between menu and
                // seek.
                BookmarkAndNoteListRowXorState state = xorState;
                setXorState( BookmarkAndNoteListRowXorState.NO_XOR );

                if ( state == BookmarkAndNoteListRowXorState.XOR_ICON )
                {
                    LOG.info( "BookmarkTapAction: showPopupMenu" );
                    showPopupMenu();
                }
                else
                {
                    LOG.info( "BookmarkTapAction: gotoBookmark" );
                    // Cleared before queuing so taps arriving during the seek are dropped;
                    // seekToBookmark sets it back.
                    tapEnabled.set( false );
                    ThreadPool.getInstance().execute( () -> seekToBookmark(), "gotoBookmark" );
                }
            });
        }
    }

    /**
     * Opens the menu after the delay wherever the hold lands, with no highlight and no tapEnabled
     * check.
     */
    private class HoldAction extends AbstractTapAction
    {
        public void actionPerformed( ActionEvent e )
        {
            runAfterDelay( event -> {
                LOG.info( "BookmarkHoldAction: showPopupMenu" );
                showPopupMenu();
                }
            );            
        }
    }

    /**
     * Shared accessibility data for the row's two areas: both are buttons that use the row's full
     * height and screen y, and the subclasses add the label, name, x position and width.
     */
    abstract class RowWidgetData implements AccessibleWidgetData, UIWidgetData
    {
        protected abstract String getAccessibleLabel();

        public HashMap getCustomData()
        {
            return null;
        }

        public HashMap getAccessDataTable()
        {
            HashMap widgetTable = new HashMap();
            widgetTable.put( "accessible", new Boolean( true ) );
            widgetTable.put( "aria-role", "button" );
            widgetTable.put( "aria-label", getAccessibleLabel() );
            widgetTable.put( "parent", "JScrollPanel" );

            return widgetTable;
        }


        public Boolean isWidgetVisible()
        {
            return new Boolean( true );
        }

        public Boolean isWidgetEnabled()
        {
            return new Boolean( true );
        }


        public Object getValue()
        {
            return null;
        }

        public Integer getWidgetYPosition()
        {
            return getLocationOnScreen().y;
        }
        
        public Integer getWidgetHeight()
        {
            return getHeight();
        }

    }

    /**
     * Covers the row from its left edge up to the icon-width column on the right.
     */
    class MainWidgetData extends RowWidgetData
    {
        protected String getAccessibleLabel()
        {
            return getAccessibleRowText();
        }
        
        public String getName()
        {
            return MAIN_WIDGET_NAME;
        }

        public Integer getWidgetXPosition()
        {
            return getLocationOnScreen().x ;
        }
        
        public Integer getWidgetWidth()
        {
            Rectangle iconBounds = getIconBounds();
            return getWidth() - iconBounds.width;
        }
    }

    /**
     * Covers the rightmost icon-width strip, the same horizontal span as the overflow tap area.
     */
    class OverflowWidgetData extends RowWidgetData
    {
        protected String getAccessibleLabel()
        {
            return getOverflowAccessibleText();    
        }
        
        public String getName()
        {
            return OVERFLOW_WIDGET_NAME;
        }

        public Integer getWidgetXPosition()
        {
            Rectangle iconBounds = getIconBounds();
            return getLocationOnScreen().x + getWidth() - iconBounds.width;
        }

        public Integer getWidgetWidth()
        {
            return getIconBounds().width;
        }
    }

    public List getWidgetNames()
    {
        // Reported in the order Main, Overflow.
        List names = new ArrayList();
        names.add( MAIN_WIDGET_NAME );
        names.add( OVERFLOW_WIDGET_NAME );
        return names;
    }

    public boolean shouldEnumerateChildren()
    {
        return false;
    }

    /**
     * Names match ignoring case and an unknown name returns null; each call builds a new object
     * that reads the row's live state.
     */
    public AccessibleWidgetData getAccessibilityWidgetInfo( String widgetName )
    {
        RowWidgetData widgetData = null;
        if ( widgetName.equalsIgnoreCase( MAIN_WIDGET_NAME ) )
        {
            widgetData = new MainWidgetData();
        }
        else if ( widgetName.equalsIgnoreCase( OVERFLOW_WIDGET_NAME ) )
        {
            widgetData = new OverflowWidgetData();
        }


        return widgetData;
    }

    /**
     * Uses the same name matching as getAccessibilityWidgetInfo and returns the same kinds of
     * object.
     */
    public UIWidgetData getWidgetInfo( String widgetName )
    {

        RowWidgetData widgetData = null;
        if ( widgetName.equalsIgnoreCase( MAIN_WIDGET_NAME ) )
        {
            widgetData = new MainWidgetData();
        }
        else if ( widgetName.equalsIgnoreCase( OVERFLOW_WIDGET_NAME ) )
        {
            widgetData = new OverflowWidgetData();
        }


        return widgetData;
    }
}
