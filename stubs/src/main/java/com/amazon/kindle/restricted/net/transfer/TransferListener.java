// Stand-in for the e-reader framework's transfer listener: told about every transfer's status and progress.
package com.amazon.kindle.restricted.net.transfer;

public interface TransferListener {

    void onTransferStatusChanged(TransferStatus status);
}
