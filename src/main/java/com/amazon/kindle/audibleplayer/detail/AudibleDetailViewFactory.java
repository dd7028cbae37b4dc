package com.amazon.kindle.audibleplayer.detail;

import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.runtime.Framework;

/**
 * Looks up the download transfer of a title.
 */
public final class AudibleDetailViewFactory {

    private AudibleDetailViewFactory() {
    }

    /**
     * Finds the transfer of the given title through the framework's transfer service.
     *
     * @param asin
     *            title asin
     * @return the transfer, in any status, or null if there is none
     */
    public static Transfer findTransfer(String asin) {
        return findTransfer((TransferService) Framework.getService(TransferService.class), asin);
    }

    /**
     * Finds the transfer whose client data names the given title.
     *
     * @param service
     *            transfer service to search
     * @param asin
     *            title asin
     * @return the first matching transfer, in any status, or null if there is none
     */
    public static Transfer findTransfer(TransferService service, String asin) {
        if (StringUtils.isNullOrEmpty(asin)) {
            return null;
        }
        for (Object value : service.getTransfers().values()) {
            Transfer transfer = (Transfer) value;
            TransferClientData data = TransferClientData.parse(transfer.getClientData());
            // Client data without a type is accepted; a typed one must be an audiobook.
            if (data != null && asin.equals(data.getCdeKey())
                    && (data.getCdeType() == null || "AUDI".equals(data.getCdeType()))) {
                return transfer;
            }
        }
        return null;
    }
}
