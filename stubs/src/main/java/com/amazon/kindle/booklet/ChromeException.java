// Stand-in for the e-reader's framework: failure of a header bar (chrome) request.
package com.amazon.kindle.booklet;

public class ChromeException extends Exception
{
    public ChromeException(String msg)
    {
        super(msg);
    }
}
