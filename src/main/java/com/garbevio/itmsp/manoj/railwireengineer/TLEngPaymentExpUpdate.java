package com.garbevio.itmsp.manoj.railwireengineer;

/**
 * Shows the fields of an expense report that the TL opened from TLEngReportTable.
 */
public class TLEngPaymentExpUpdate extends FieldEngPaymentExpUpdate {
}
