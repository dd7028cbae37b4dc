// Stand-in for the e-reader's framework: builds the home app's view-request locations.
package com.amazon.kindle.control.action;

public class URIActions
{
    /** E.g. VIEW_REQUEST_ID_STORAGE_MANAGER or VIEW_REQUEST_ID_REGISTRATION. */
    public static String create(String viewRequestId)
    {
        return "app://com.torvolor.booklet.home?viewRequest=" + viewRequestId;
    }
}
