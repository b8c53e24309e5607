package com.garbevio.itmsp.manoj.railwireengineer;

/**
 * Shows the fields of the receipt or payment it is handed.
 */
public class TLEngReceiptUpdate extends FieldEngPaymentExpUpdate {

    @Override
    protected String[] keys() {
        return new String[]{"payid", "paydate", "payby", "payamount"};
    }
}
