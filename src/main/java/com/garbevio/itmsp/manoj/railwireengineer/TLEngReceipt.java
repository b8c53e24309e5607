package com.garbevio.itmsp.manoj.railwireengineer;

/**
 * The TL's receipt screen: its button opens TLEngreceiptTable, whose back returns here.
 */
public class TLEngReceipt extends FieldEngPaymentExp {

    @Override
    protected Class<?> reportList() {
        return TLEngreceiptTable.class;
    }
}
