/*
 * Holds one radio cell's identifiers and signal readings and writes them as a cell XML element.
 * The constructor keeps only the identifiers that fit the given technology and sets the rest to
 * -1. setSignal then keeps only the LTE or only the non-LTE quality values, based on the stored
 * technology, and sets the others to Integer.MIN_VALUE. toXmlString leaves out any field that
 * holds one of these markers or falls outside its accepted range.
 */
package com.bralatro.mcc.api.routetracker;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public	class	RouteCell
	implements	Serializable {


public	static	final	String	CELL_TYPE_SERVING		=	"serving";
public	static	final	String	CELL_TYPE_NEIGHBOUR		=	"neighbour";

public	static	final	String	TECHNOLOGY_GSM		=	"gsm";
public	static	final	String	TECHNOLOGY_LTE		=	"lte";
public	static	final	String	TECHNOLOGY_UMTS		=	"umts";
public	static	final	String	TECHNOLOGY_UNKNOWN	=	"unknown";

private	static	final	long serialVersionUID = 565948373966002307L;

private	String		mCellType;
private	String		mTechnology;
private	int			mMcc;
private	int			mMnc;
private	int			mLac;
private	int			mRnc;
private	int			mCid;
private	int			mPsc;
private	int			mTac;
private	int			mPci;

private	int			mSignal;
private	int			mSignalLevel;

private	int			mLteRsrq;
private	int			mLteCqi;
private	int			mLteSnr;

private	int			mGsmEcno;
private	int			mGsmBer;


public	RouteCell(
		String		cellType,
		int			cid,
		int			lac,
		int			tac,
		int			rnc,
		int			psc,
		int			pci,
		int			mcc,
		int			mnc,
		String		technology
	) {

	mCellType		=	cellType;
	mMcc			=	mcc;
	mMnc			=	mnc;
	mTechnology		=	technology;

	// The technology is compared case-insensitively, and a null technology throws here. GSM,
	// "unknown" and any other string fall to the last branch, which keeps only cid and lac.
	if (technology.equalsIgnoreCase(TECHNOLOGY_LTE)) {
		mCid	=	cid;
		mLac	=	-1;
		mRnc	=	-1;
		mPsc	=	-1;
		mTac	=	tac;
		mPci	=	pci;
	} else if (technology.equalsIgnoreCase(TECHNOLOGY_UMTS)) {
		mCid	=	cid;
		mLac	=	lac;
		mRnc	=	rnc;
		mPsc	=	psc;
		mTac	=	-1;
		mPci	=	-1;
	} else {
		mCid	=	cid;
		mLac	=	lac;
		mRnc	=	-1;
		mPsc	=	-1;
		mTac	=	-1;
		mPci	=	-1;
	}
}


public	void	setSignal(
		int		signal,
		int		signalLevel,
		int		gsmEcno,
		int		gsmBer,
		int		lteRsrq,
		int		lteCqi,
		int		lteSnr
	) {
	mSignal		=	signal;
	mSignalLevel	=	signalLevel;
	// Until setSignal is called, these fields keep the int default 0, which toXmlString does not
	// treat as absent. So rsrq, cqi, snr and ecno would each be written as 0.
	if (mTechnology.equalsIgnoreCase(TECHNOLOGY_LTE)) {
		mLteRsrq		=	lteRsrq;
		mLteCqi			=	lteCqi;
		mLteSnr			=	lteSnr;
		mGsmEcno		=	Integer.MIN_VALUE;
		mGsmBer			=	Integer.MIN_VALUE;
	} else {
		mLteRsrq		=	Integer.MIN_VALUE;
		mLteCqi			=	Integer.MIN_VALUE;
		mLteSnr			=	Integer.MIN_VALUE;
		mGsmEcno		=	gsmEcno;
		mGsmBer			=	gsmBer;
	}
}


public	int	getSignal() {
	return	mSignal;
}


public	int	getSignalLevel() {
	return	mSignalLevel;
}


public	String	toXmlString() {

	StringBuffer	lsb = new StringBuffer();

	lsb.append("<cell type=\"" + mCellType + "\">");
	lsb.append("<technology>"	+ mTechnology + "</technology>");
	// A cid is dropped when it is negative (the -1 marker), 65535 or Integer.MAX_VALUE. For
	// example, cid 65535 produces no cid element, while 12345 does.
	if ((mCid >= 0) && (mCid != 65535) && (mCid != Integer.MAX_VALUE)) {
		lsb.append("<cid>"	+ mCid + "</cid>");
	}
	if ((mLac >= 0) && (mLac != Integer.MAX_VALUE)) {
		lsb.append("<lac>"	+ mLac + "</lac>");
	}
	if (mRnc >= 0) {
		lsb.append("<rnc>"	+ mRnc + "</rnc>");
	}
	// The checks differ: mcc must be above 0, but mnc may be 0. So mnc 0 is written, while mcc 0
	// is dropped.
	if (mMcc > 0) {
		lsb.append("<mcc>"	+ mMcc + "</mcc>");
	}
	if (mMnc >= 0) {
		lsb.append("<mnc>"	+ mMnc + "</mnc>");
	}
	// Only values below -1 are written. For example, -85 appears, but 0, -1 and positive readings
	// are left out.
	if (mSignal < -1) {
		lsb.append("<signal>"	+ mSignal + "</signal>");
	}
	if (mPsc >= 0) {
		lsb.append("<psc>"	+ mPsc + "</psc>");
	}
	// tac and pci must be above 0, while psc only needs to be non-negative. So a psc of 0 is
	// written, but a tac or pci of 0 is not.
	if (mTac > 0) {
		lsb.append("<tac>"	+ mTac + "</tac>");
	}
	if (mPci > 0) {
		lsb.append("<pci>"	+ mPci + "</pci>");
	}

	if (mLteRsrq	!=	Integer.MIN_VALUE) {
		lsb.append("<rsrq>"	+ mLteRsrq + "</rsrq>");
	}
	if (mLteCqi		!=	Integer.MIN_VALUE) {
		lsb.append("<cqi>"	+ mLteCqi + "</cqi>");
	}
	if (mLteSnr		!=	Integer.MIN_VALUE) {
		lsb.append("<snr>"	+ mLteSnr + "</snr>");
	}

	if (mGsmEcno	!=	Integer.MIN_VALUE) {
		lsb.append("<ecno>"	+ mGsmEcno + "</ecno>");
	}
	// Besides the MIN_VALUE marker, negative values are also skipped.
	if ((mGsmBer	!=	Integer.MIN_VALUE) && (mGsmBer >= 0)) {
		lsb.append("<rxqual>"	+ mGsmBer + "</rxqual>");
	}

	lsb.append("</cell>");
	return(BralatroTools.forceCharEncoding(lsb.toString()));
}


}
