/*
 * Holds the mobile page's readings as display-ready strings, plus the strength as whole numbers in
 * dBm and ASU. The constructor and reset go through the same field-by-field clear, so a new object
 * already carries the no-reading values instead of Java's zero defaults.
 */
package me.lam.mydevice.models;

/**
 * Mobile screen's model. -1 dBm and 99 ASU mean no reading; mobileSignalNetOperator is shown as
 * HTML.
 */
public class MobileSignal extends BaseObject {

    public String mobileSignalNetOperator;
    public String mobileSignalNetStrength;
    public String mobileSignalRoaming;
    public String mobileSignalPhoneType;
    public String mobileSignalDeviceId;
    public String mobileSignalIp;
    public String mobileSignalCountryCode;
    public String mobileSignalCell;
    public String mobileSignalDataState;
    public String mobileSignalDataActivity;
    public String mobileSignalNetType;
    public String mobileSignalMcc;
    public String mobileSignalMnc;
    public String mobileSignalSimOperator;
    public String mobileSignalExternalIp;
    public int mobileSignalNetStrengthDbmInt;
    public int mobileSignalNetStrengthAsuInt;

    public MobileSignal() {
        // Without this the two ints would start at 0, which looks like a real reading rather than
        // the no-reading marks.
        reset(null);
    }

    /**
     * Back to the no-reading state, with the HTML message in the operator field.
     */
    public void reset(String message) {
        // Every field has to be listed below; one left out would keep its old reading after the
        // signal is lost.
        mobileSignalNetOperator = message;
        mobileSignalNetStrength = null;
        mobileSignalRoaming = null;
        mobileSignalPhoneType = null;
        mobileSignalDeviceId = null;
        mobileSignalIp = null;
        mobileSignalCountryCode = null;
        mobileSignalCell = null;
        mobileSignalDataState = null;
        mobileSignalDataActivity = null;
        mobileSignalNetType = null;
        mobileSignalMcc = null;
        mobileSignalMnc = null;
        mobileSignalSimOperator = null;
        mobileSignalExternalIp = null;
        mobileSignalNetStrengthDbmInt = -1;
        mobileSignalNetStrengthAsuInt = 99;
    }
}
