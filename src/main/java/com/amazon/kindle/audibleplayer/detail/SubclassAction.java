package com.amazon.kindle.audibleplayer.detail;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * Decorator around an {@link Action}: runs an extra {@link Runnable} before the wrapped action is performed and
 * delegates every other call of the Action interface (values, enabled state and property change listeners) to the
 * wrapped action.
 *
 */
public class SubclassAction implements Action {
    private final Runnable mRunnable;

    private final Action mAction;

    /**
     * Creates new SubclassAction instance from a specific action and runnable
     *
     * @param action
     *          {@link Action}        - action that we are subclassing
     * @param runnable
     *          {@link Runnable}      - extra functionality that need to added to subclass action.
     */
    public SubclassAction(Action action, Runnable runnable) {
        // Both arguments are required, so a missing action or runnable fails here at construction
        // and never later inside actionPerformed.
        if (action == null) {
            throw new IllegalArgumentException("Please provide action to subclass");
        } else if (runnable == null) {
            throw new IllegalArgumentException("Please provide runnable");
        }

        this.mAction = action;
        this.mRunnable = runnable;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.swing.Action#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // The runnable always runs before the wrapped action. If it throws, the wrapped action is
        // not performed.
        mRunnable.run();

        mAction.actionPerformed(event);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.swing.Action#addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners are registered on the wrapped action, so they are told of its enabled-state
        // and value changes.
        mAction.addPropertyChangeListener(listener);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.swing.Action#getValue(java.lang.String)
     */
    @Override
    public Object getValue(String key) {
        return mAction.getValue(key);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.swing.Action#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        return mAction.isEnabled();
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.swing.Action#putValue(java.lang.String, java.lang.Object)
     */
    @Override
    public void putValue(String key, Object value) {
        // This writes through to the wrapped action, so it also changes the action for anything
        // else that holds it.
        mAction.putValue(key, value);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.swing.Action#removePropertyChangeListener(java.beans.PropertyChangeListener)
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        mAction.removePropertyChangeListener(listener);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.swing.Action#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean b) {
        mAction.setEnabled(b);
    }
}
