/*
 * Holds one neighbouring cell's radio technology, identifiers and signal level, filled from either
 * the legacy NeighboringCellInfo or a CellInfo. Both constructors replace the platform's
 * "unavailable" values with 0 or -1, so later code tests for those instead. toPrintableString and
 * toJsonObject branch on mIs2G and then mType, and omit fields that hold these unknown values.
 */
package com.bralatro.mcc.api.types;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

import org.json.JSONObject;

public class NeighbouringCell implements Serializable {

    private static final long serialVersionUID = 2022724787671294132L;
    /**
     * When true, both output methods take the GSM branch before mType is looked at.
     */
    public boolean mIs2G = false;
    public int mCid = 0;
    public int mLac = 0;
    public int mType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    public int mPsc = 0;
    /**
     * Holds either a 0..31 signal level from the legacy API or a dBm value; the output methods
     * tell them apart by range.
     */
    public int mRssi = 0;
    public int mRsrq = 0;
    /**
     * -1 means unknown for PCI and TAC, while 0 means unknown for the other identifiers.
     */
    public int mPci = -1;
    public int mTac = -1;

    public NeighbouringCell() {}

    public NeighbouringCell(NeighboringCellInfo neighboringCellInfo) {
        // A null argument leaves every field at its default.
        if (neighboringCellInfo == null) return;

        // Neighbour is GPRS or EDGE
        mType = neighboringCellInfo.getNetworkType();

        if (mType == TelephonyManager.NETWORK_TYPE_EDGE || mType == TelephonyManager.NETWORK_TYPE_GPRS) {
            mIs2G = true;
            mCid = neighboringCellInfo.getCid();
            mLac = neighboringCellInfo.getLac();
            mRssi = neighboringCellInfo.getRssi();
         } else {
            mPsc = neighboringCellInfo.getPsc();
            mRssi = neighboringCellInfo.getRssi();
        }

        // The legacy API reports unavailable values as -1.
        if (mCid == -1) mCid = 0;
        if (mLac == -1) mLac = 0;
        if (mPsc == -1) mPsc = 0;
        if (mRssi == -1) mRssi = 0;
    }

    public NeighbouringCell(CellInfo cellInfo) {
        if (cellInfo==null) return;

        // Below this SDK level the object keeps its defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (cellInfo instanceof CellInfoGsm) {
                // Each CellInfo subclass maps to one representative network type; other subclasses
                // leave type and identifiers at their defaults.
                mType = TelephonyManager.NETWORK_TYPE_GPRS;
                mIs2G = true;

                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();
                CellSignalStrengthGsm signalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                mCid = identityGsm.getCid();
                mLac = identityGsm.getLac();
                mRssi = signalStrengthGsm.getDbm();
            } else if (cellInfo instanceof CellInfoWcdma) {
                mType = TelephonyManager.NETWORK_TYPE_UMTS;
                mIs2G = false;

                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();
                CellSignalStrengthWcdma signalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                mPsc = identityWcdma.getPsc();
                mRssi = signalStrengthWcdma.getDbm();
            } else if (cellInfo instanceof CellInfoLte) {
                mType = TelephonyManager.NETWORK_TYPE_LTE;
                mIs2G = false;

                CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                CellIdentityLte identityLte = cellInfoLte.getCellIdentity();
                CellSignalStrengthLte signalStrengthLte = cellInfoLte.getCellSignalStrength();
                mCid = identityLte.getCi();
                // Integer.MAX_VALUE marks an unavailable PCI, in which case mPci stays -1.
                if (identityLte.getPci() != Integer.MAX_VALUE) mPci = identityLte.getPci();
                mTac = identityLte.getTac();
                mRssi = signalStrengthLte.getDbm();

                // RSRQ is read from the signal-strength object's private "mRsrq" field through the
                // BralatroTools reflection helper.
                mRsrq = BralatroTools.getIntValueThroughReflection(signalStrengthLte,"mRsrq",-20, 0);
            }

            // CellInfo reports unavailable fields as Integer.MAX_VALUE; a negative TAC is also
            // treated as unknown.
            if (mCid == Integer.MAX_VALUE) mCid = 0;
            if (mLac == Integer.MAX_VALUE) mLac = 0;
            if (mPsc == Integer.MAX_VALUE) mPsc = 0;
            if (mRssi == Integer.MAX_VALUE) mRssi = 0;
            if (mPci == Integer.MAX_VALUE) mPci = -1;
            if (mRsrq == Integer.MAX_VALUE) mRsrq = 0;
            if (mTac == Integer.MAX_VALUE || mTac < 0) mTac = -1;
        }
    }

    public NeighbouringCell(NeighbouringCell other) {
        this.mType = other.mType;
        this.mIs2G = other.mIs2G;
        this.mCid = other.mCid;
        this.mLac = other.mLac;
        this.mPsc = other.mPsc;
        this.mRssi = other.mRssi;
        this.mPci = other.mPci;
        this.mRsrq = other.mRsrq;
        this.mTac = other.mTac;
    }

    @Override
    public String toString() {
        return toPrintableString();
    }

    /**
     * E.g. a 2G cell with cid 1234, lac 56 and mRssi 20 prints "tech=GSM,cid=1234,lac=56,rssi="
     * followed by 20 converted to dBm, while a dBm value prints as it is. A cid of 0 hides both
     * cid and lac.
     */
    public String toPrintableString() {
        String nStr = "";

        if (mIs2G) {
            nStr += "tech=GSM";
            if (mCid!=0) nStr += ",cid=" + mCid + ",lac=" + mLac;;
            if (mRssi>=0 && mRssi<=31) nStr += ",rssi=" + BralatroTools.gsmSignalStrengthToDbm(mRssi); else nStr += ",rssi=" + mRssi;
        } else {
            if (mType==TelephonyManager.NETWORK_TYPE_LTE) {
                nStr += "tech=LTE";
                if (mPci>=0) nStr += ",pci=" + mPci;
                if (mTac>=0) nStr += ",tac=" + mTac;
                if (mRsrq!=0) nStr += ",rsrq=" + mRsrq;
                // For LTE the getDbm value is labelled rsrp and shown only when negative.
                if (mRssi<0) nStr += ",rsrp=" + mRssi;
            } else {
                // Every non-2G type other than LTE prints as UMTS.
                nStr += "tech=UMTS";
                if (mPsc!=0) nStr += ",psc=" + mPsc;
                if (mRssi>=0 && mRssi<=31) nStr += ",rscp=" + BralatroTools.gsmSignalStrengthToDbm(mRssi); else nStr += ",rscp=" + mRssi;
            }
        }
        return nStr;
    }

    /**
     * A signal is written only when it is in 1..31 (converted to dBm) or a dBm value between -200
     * and -30; otherwise, as for the unknown 0, the key is left out. An exception returns whatever
     * keys were already put.
     */
    public JSONObject toJsonObject() {
        JSONObject nJObj = new JSONObject();

        try {
            if (mIs2G) {
                nJObj.put("technology", "gsm");
                // Unlike in the printable form, cid and lac are tested separately.
                if (mCid!=0) nJObj.put("cid", mCid);
                if (mLac!=0) nJObj.put("lac", mLac);
                // Level 0 is left out here, though the printable form converts it.
                if (mRssi>0 && mRssi<=31)
                    nJObj.put("signal", BralatroTools.gsmSignalStrengthToDbm(mRssi));
                else if (mRssi<=-30 && mRssi >= -200)
                    nJObj.put("signal", mRssi);
            } else {
                // No TAC key is written for LTE, and the signal is kept only in the dBm range,
                // never converted.
                if (mType==TelephonyManager.NETWORK_TYPE_LTE) {
                    nJObj.put("technology", "lte");
                    if (mPci >= 0) nJObj.put("pci", mPci);
                    if (mRssi<=-30 && mRssi>=-200) nJObj.put("signal", mRssi);
                    if (mRsrq != 0) nJObj.put("rsrq", mRsrq);
                } else {
                    nJObj.put("technology", "umts");
                    if (mPsc != 0) nJObj.put("psc", mPsc);
                    if (mRssi>0 && mRssi<=31)
                        nJObj.put("signal", BralatroTools.gsmSignalStrengthToDbm(mRssi));
                    else if (mRssi<=-30 && mRssi>=-200)
                        nJObj.put("signal", mRssi);
                }
            }
        } catch (Exception ex) {
            //NOP
        }

        return nJObj;
    }
}
