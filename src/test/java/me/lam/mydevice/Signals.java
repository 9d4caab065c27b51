/*
 * A SignalStrength whose public getters return the values fixed by its private constructor. The
 * factories choose which radio carries a reading and fill the others with fixed low values.
 */
package me.lam.mydevice;

import android.telephony.SignalStrength;

/**
 * A SignalStrength with set readings. The collector reads the LTE values from the private fields
 * mLteRsrp, mLteRssnr and mLteSignalStrength, which this class declares.
 */
public class Signals extends SignalStrength {

    private final boolean gsm;
    private final int gsmAsu;
    private final int cdmaDbm;
    private final int cdmaEcio;
    private final int evdoDbm;
    private final int evdoSnr;
    /**
     * Unless lte sets mLteRsrp, these keep Android's unset LTE values: Integer.MAX_VALUE for RSRP
     * and RSSNR, and 99 for signal strength.
     */
    private int mLteRsrp = Integer.MAX_VALUE;
    private int mLteRssnr = Integer.MAX_VALUE;
    private int mLteSignalStrength = 99;

    private Signals(boolean gsm, int gsmAsu, int cdmaDbm, int cdmaEcio, int evdoDbm, int evdoSnr) {
        this.gsm = gsm;
        this.gsmAsu = gsmAsu;
        this.cdmaDbm = cdmaDbm;
        this.cdmaEcio = cdmaEcio;
        this.evdoDbm = evdoDbm;
        this.evdoSnr = evdoSnr;
    }

    public static Signals gsm(int asu) {
        // A GSM reading; the CDMA and EVDO getters return the fixed low values, with -1 for the
        // EVDO SNR.
        return new Signals(true, asu, -120, -160, -120, -1);
    }

    public static Signals lte(int rsrp) {
        // The GSM ASU is 99, Android's unknown value, so only the LTE RSRP carries a reading.
        Signals signals = new Signals(true, 99, -120, -160, -120, -1);
        signals.mLteRsrp = rsrp;
        return signals;
    }

    public static Signals cdma(int cdmaDbm, int cdmaEcio, int evdoDbm, int evdoSnr) {
        // isGsm returns false, so a caller that branches on it takes the CDMA and EVDO values
        // given here.
        return new Signals(false, 99, cdmaDbm, cdmaEcio, evdoDbm, evdoSnr);
    }

    @Override
    public boolean isGsm() {
        return gsm;
    }

    @Override
    public int getGsmSignalStrength() {
        return gsmAsu;
    }

    @Override
    public int getCdmaDbm() {
        return cdmaDbm;
    }

    @Override
    public int getCdmaEcio() {
        return cdmaEcio;
    }

    @Override
    public int getEvdoDbm() {
        return evdoDbm;
    }

    @Override
    public int getEvdoSnr() {
        return evdoSnr;
    }

    @Override
    public String toString() {
        // A fixed string in place of the superclass's listing of its fields.
        return "Signals";
    }
}
