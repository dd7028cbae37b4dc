// Stand-in for the e-reader's framework: the contract a booklet's view controller offers to the framework.
package com.amazon.kindle.control;

import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;

public interface DisplayController
{
    void load();

    void unload();

    boolean isLoaded();

    void onStart(Map bookletStartContextData);

    void onStop();

    JComponent getView();

    List<Action> getPrimaryActions();

    List<Action> getSecondaryActions();

    void show();

    void show(Map startContext, boolean reload, boolean addToHistory, Runnable afterShown);

    DCBooklet getParentBooklet();
}
