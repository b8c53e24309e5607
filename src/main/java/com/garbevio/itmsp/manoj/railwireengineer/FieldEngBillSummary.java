package com.garbevio.itmsp.manoj.railwireengineer;

/**
 * Summary tab of the FE home: the FE's bill list.
 */
public class FieldEngBillSummary extends FieldEngReportTable {
}
