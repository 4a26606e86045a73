/*
 * Describes the subscriber for a route: the constructor fills the subscriber number, IMSI and SIM
 * MCC/MNC from settings and tools. toXmlString writes them as a <user> element, leaving out empty
 * strings and negative codes.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroMobileCountryNetworkCode;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class RouteUser implements Serializable {
	
	private static final long serialVersionUID = 6763505458310808211L;
	
	public String mImei = "";
	public String mImsi = "";
	public String mMsisdn = "";
	public int mSimMcc = 0;
	public int mSimMnc = 0;
	
	public RouteUser(Context context) {
		mMsisdn = MccServiceSettings.getMsisdn(context);
		mImsi = MccServiceSettings.getImsi(context);
		// A null or empty IMSI becomes "0", so a freshly built user always writes <imsi>.
		if (mImsi == null || mImsi.length() == 0) {
			mImsi = "0";
		}
		
		String imei = BralatroTools.getImei(context);
		if (imei != null) {
			imei.length();
		}
		
		BralatroMobileCountryNetworkCode simMccMnc = BralatroTools.getSimMccMncInt(context);
		mSimMcc = simMccMnc.getMcc();
		mSimMnc = simMccMnc.getMnc();
	}
	
	public String toXmlString() {
		StringBuffer output = new StringBuffer();
		
		output.append("<user>");
		
		// The constructor never sets mImei, so <imei> is written only if a caller assigns the
		// public field.
		if (mImei != null && mImei.length() > 0) {
			output.append("<imei>" + mImei + "</imei>");
		}
		if (mImsi != null && mImsi.length() > 0) {
			output.append("<imsi>" + mImsi + "</imsi>");
		}
		if (mMsisdn != null && mMsisdn.length() > 0) {
			output.append("<msisdn>" + mMsisdn + "</msisdn>");
		}
		// A code of 0 is still written; only negative values are left out.
		if (mSimMcc >= 0) {
			output.append("<sim_mcc>" + mSimMcc + "</sim_mcc>");
		}
		if (mSimMnc >= 0) {
			output.append("<sim_mnc>" + mSimMnc + "</sim_mnc>");
		}
		
		output.append("</user>");
		
		return output.toString();
	}
	
}
