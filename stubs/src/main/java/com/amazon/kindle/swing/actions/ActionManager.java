// Stand-in for the e-reader's framework: named actions, per instance plus a shared table of framework actions.
package com.amazon.kindle.swing.actions;

import com.amazon.kindle.restricted.runtime.Framework;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

public class ActionManager
{
    private static final Map<String, Action> SHARED = new HashMap<String, Action>();

    static {
        SwitchAppAction store = new SwitchAppAction("Store");
        store.setDestinationApp(Framework.STORE_APP);
        SHARED.put("SWITCH_TO_AUDIBLE_STORE_ACTION", store);
    }

    private final Map<String, Action> actions = new HashMap<String, Action>();

    /** The instance's action, else the shared one, else null. */
    public synchronized Action get(String id)
    {
        Action action = actions.get(id);
        return action != null ? action : SHARED.get(id);
    }

    public synchronized void put(String id, Action action)
    {
        actions.put(id, action);
    }
}
