// Stand-in for the e-reader's framework: hides or restores the header's search field for a view.
package com.amazon.kindle.control.util;

import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.control.DCBooklet;

public class ChromeSearchBarUtils
{
    /** The search field is hidden while hideSearchBar and viewShowing are both set. */
    public static void configureSearchBar(DCBooklet booklet, boolean hideSearchBar, boolean viewShowing)
    {
        ChromeHeaderBar header = (ChromeHeaderBar) booklet.getBookletContext().getService(ChromeHeaderBar.class);
        if (header != null) {
            header.setSearchBarVisible(!(hideSearchBar && viewShowing));
        }
    }
}
