// Stand-in for the e-reader framework's storage manager service: only logs the return-on-exit request.
package com.amazon.kindle.storage;

import com.amazon.ebook.util.log.Log;

public class StorageManagerService {

    private static final Log LOG = Log.getLogger(StorageManagerService.class.getName());

    public void setReturnOnExit(boolean b) {
        LOG.info("storage manager: return on exit = " + b);
    }
}
