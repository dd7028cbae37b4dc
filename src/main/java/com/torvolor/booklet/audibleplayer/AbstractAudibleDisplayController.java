/*
 * Base class for audible player view controllers. It stores a view name, hooks the start and stop
 * lifecycle to the AudibleBooklet, and builds menu actions. onStart first runs the superclass and
 * then has the booklet save the start context's ASIN to history; onStop clears the booklet's
 * current context. Primary actions include switch-to-reading only when a companion ebook ASIN is
 * non-empty, and the secondary actions always hold the store action.
 */
package com.torvolor.booklet.audibleplayer;

import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.kindle.control.AbstractDisplayController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

public abstract class AbstractAudibleDisplayController extends AbstractDisplayController
{
    private final String viewName;

    public AbstractAudibleDisplayController(final AudibleBooklet newAudibleBooklet, final String newViewName)
    {
        super(newAudibleBooklet);

        viewName = newViewName;
    }

    public AudibleBooklet getBooklet()
    {
        // The constructor only accepts an AudibleBooklet and hands it to the superclass, so this
        // cast expects that same object back.
        return (AudibleBooklet) getParentBooklet();
    }

    @Override
    public void onStart(final Map bookletStartContextData)
    {
        super.onStart(bookletStartContextData);
        getBooklet().saveAsinToHistory(bookletStartContextData);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getBooklet().setCurrentContext(null);
    }

    /**
     * Returns the name of this view.
     */
    public String getViewName()
    {
        return viewName;
    }

    public List<Action> getPrimaryActions()
    {
        // Returns an empty list when the title has no companion ebook.
        List<Action> actions = new ArrayList<Action>();
        // check the title for a companion ebook, only add switch to reading
        // button if we have a companion ebook
        if (!StringUtils.isNullOrEmpty(getBooklet().getCompanionEbookAsin()))
        {
            actions.add(PlayerMenuItemFactory.createSwitchToReadingAction(getBooklet()));
        }
        return actions;
    }

    public List<Action> getSecondaryActions()
    {
        List<Action> actions = new ArrayList<Action>();
        actions.add(PlayerMenuItemFactory.createShopAudibleStoreAction(getBooklet()));
        return actions;
    }
}
