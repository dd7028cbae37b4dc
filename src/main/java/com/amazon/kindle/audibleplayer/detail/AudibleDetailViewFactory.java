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
        if (StringUtils.isNullOrEmpty(asin)) {
            return null;
        }
        TransferService service = (TransferService) Framework.getService(TransferService.class);
        return findTransfer(service, asin);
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
        if (service == null || StringUtils.isNullOrEmpty(asin)) {
            return null;
        }
        for (Object value : service.getTransfers().values()) {
            if (!(value instanceof Transfer)) {
                continue;
            }
            Transfer transfer = (Transfer) value;
            String clientData = transfer.getClientData();
            if (StringUtils.isNullOrEmpty(clientData)) {
                continue;
            }
            TransferClientData data = TransferClientData.parse(clientData);
            if (data == null || !asin.equals(data.getCdeKey())) {
                continue;
            }
            // Client data without a type is accepted; a typed one must be an audiobook.
            String cdeType = data.getCdeType();
            if (cdeType == null || "AUDI".equals(cdeType)) {
                return transfer;
            }
        }
        return null;
    }
}
