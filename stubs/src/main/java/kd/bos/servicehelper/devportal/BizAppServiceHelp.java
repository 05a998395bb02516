package kd.bos.servicehelper.devportal;

/**
 * Host stand-in for the app registry: an app's id is its number.
 */
public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
