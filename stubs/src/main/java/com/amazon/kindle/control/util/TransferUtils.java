// Stand-in for the e-reader's framework: tests on download status and defer-reason codes.
package com.amazon.kindle.control.util;

public class TransferUtils
{
    /** Status 6 is DEFERRED. */
    public static boolean isDeferred(int status)
    {
        return status == 6;
    }

    /** Defer reason 1 is insufficient space. */
    public static boolean isInsufficientSpace(int deferReason)
    {
        return deferReason == 1;
    }
}
