package com.garbevio.itmsp.manoj.railwireengineer;

/**
 * The TL's expense screen: its button opens TLEngReportTable, whose back returns here.
 */
public class TLPaymentExp extends FieldEngPaymentExp {

    @Override
    protected Class<?> reportList() {
        return TLEngReportTable.class;
    }
}
