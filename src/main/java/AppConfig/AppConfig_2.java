package AppConfig;

/**
 * Server addresses. Every URL is built on one base, which points at the server replacement in
 * stubs/ listening on this machine.
 */
public class AppConfig_2 {

    public static final String URL_BASE = "http://127.0.0.1:8742/";

    public static final String URL_LOGIN = URL_BASE + "login";
    public static final String URL_GET_EXP_REPORT_LIST = URL_BASE + "exp_report_list";
    public static final String URL_FE_BILL_DOWNLOAD = URL_BASE + "fe_bill";
    public static final String URL_TL_BILL_DOWNLOAD = URL_BASE + "tl_bill";
    public static final String URL_GET_RECCEIPT_REPORT_LIST = URL_BASE + "receipt_list";
    public static final String URL_GET_TL_PAY_LIST = URL_BASE + "tl_pay_list";
    public static final String URL_GET_TL_EXP_LIST = URL_BASE + "tl_exp_list";
    public static final String URL_GET_FE_SELECT = URL_BASE + "fe_select";
    public static final String URL_GET_TL_EXP = URL_BASE + "tl_exp";
}
