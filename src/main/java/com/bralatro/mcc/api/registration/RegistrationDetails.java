/*
 * Gathers a device's registration data (operator, app and OS versions, handset, SIM codes and
 * identifiers) when built from a Context, then applies the PII setting to drop raw identifiers.
 * MD5 hashes of the IMEI and of the MSISDN or IMSI are taken before that pruning, so they can
 * outlive the raw values. Instances are Serializable, can be copied, compared on a fixed set of
 * fields, and rendered as XML in a full or a reduced form or as a text dump. Registration id,
 * date, message and popup flag are filled in afterwards through setters.
 */
package com.bralatro.mcc.api.registration;

import android.content.Context;
import android.os.Build;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroMobileCountryNetworkCode;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class RegistrationDetails implements Serializable {

	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = -226972924397573379L;

	/* Member Variables for Registration Details */
	private String mOperatorId = "";
	/**
	 * Raw identifiers stay null when not read, and the constructor may null them again according
	 * to the PII setting.
	 */
	private String mImei = null;
	private String mImsi = null;
	private String mMsisdn = null;
	/**
	 * Stay 0 when the SIM code read below throws before reaching them.
	 */
	private int mSimMcc = 0;
	private int mSimMnc = 0;
	private String mSimSerial = null;
	private String mPlatform = "android";
	private String mAppVersion = null;
	private String mHostingAppVersion = null;
	private String mDeviceManufacturer = null;
	private String mDeviceModel = null;
	private String mPlatformVersion = "";
	private String mBuildNumber = "";

	/* Hash values */
	private String mDeviceId = null;
	/**
	 * MD5 of the MSISDN, or of the IMSI when the MSISDN is unusable; null when neither qualifies
	 * or when the PII setting clears it.
	 */
	private String mSubscriberId = null;
	private String mInstallationId = null;

	/* Registration Response */
	private long mRegistrationDate = 0;
	private String mRegistrationId = null;
	private String mRegistrationMessage = null;
	/**
	 * Starts true and is reset to true by the constructor, so a new instance reads as already
	 * shown until setRegistrationPopupDisplayed(false) is called.
	 */
	private boolean mRegistrationPopupDisplayed = true;

	/**
	 * Reads settings, package info and Build values first, then the PII fields, hashes them, and
	 * only then prunes by the PII setting; moving the pruning before the hashing would change
	 * which hashes survive.
	 */
	public RegistrationDetails(Context context) {
		mOperatorId = "" + MccServiceSettings.getAppOperator();

		mAppVersion = MccServiceSettings.getAppVersion(context);
		
		/* Make sure app version can't be more than 24 characters */
		if ( mAppVersion.length() > 24 ) {
			// A 30-character version string keeps only its first 24 characters here.
			mAppVersion = mAppVersion.substring(0, 24);
		}
		
		// If the package lookup throws, the exception is logged and mHostingAppVersion stays null.
		try {
			mHostingAppVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			
			/* Make sure hosting app version can't be more than 24 characters */
			if ( mHostingAppVersion.length() > 24 ) {
				mHostingAppVersion = mHostingAppVersion.substring(0, 24);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getSimpleName(), e);
		}

		mPlatform = "android";
		mPlatformVersion = Build.VERSION.RELEASE;
		mBuildNumber = Build.DISPLAY;
		mDeviceManufacturer = Build.MANUFACTURER;
		mDeviceModel = Build.MODEL;
		
		mRegistrationPopupDisplayed = true;

		// The installation ID
		mInstallationId = MccServiceSettings.getUniqueInstallationId(context);

		// PII Data
		try {
			// All PII reads share one try with an empty catch, so a throw at any step leaves every
			// later field at its default; for example if getImei throws, MSISDN, IMSI, SIM MCC/MNC
			// and serial all stay null or 0.
			BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(context);
			mImei = BralatroTools.getImei(context);
			mMsisdn = MccServiceSettings.getMsisdn(context);
			mImsi = MccServiceSettings.getImsi(context);
			BralatroMobileCountryNetworkCode simCode = BralatroTools.getSimMccMncInt(context);
			mSimMcc = simCode.getMcc();
			mSimMnc = simCode.getMnc();
			mSimSerial = telephonyManager.getSimSerialNumber();
		} catch ( Exception ex ) {}

		// Set the device id and subscriber id
		if ((mImei != null) && (mImei.length() > 0) && (!mImei.equals("0"))) {
			// Only a non-empty IMEI other than "0" is hashed, so mDeviceId stays null otherwise.
			mDeviceId = BralatroTools.md5Hash(mImei);
		}

		if ((mMsisdn != null) && (mMsisdn.length() > 0)
				&& (!mMsisdn.equals("0"))) {
			// MSISDN wins; for example an MSISDN of "0" with IMSI "123" yields the hash of "123".
			mSubscriberId = BralatroTools.md5Hash(mMsisdn);
		} else if ((mImsi != null) && (mImsi.length() > 0)
				&& (!mImsi.equals("0"))) {
			mSubscriberId = BralatroTools.md5Hash(mImsi);
		}

		/* Now check if, due to this PII data setting, we need to exclude any data */
		if (MccServiceSettings.getIncognitoModeEnabled()) {
			// Incognito nulls the raw values but keeps mDeviceId and mSubscriberId, which were
			// already computed from them above.
			mSimSerial = null;			
			mImsi = null;
			mMsisdn = null;
			mImei = null;
		}
		else if (MccServiceSettings.getPiiDataSetting().equalsIgnoreCase("msisdn_only")) {
			// With "msisdn_only" (compared case-insensitively) the raw MSISDN is the only
			// identifier kept; both hashes are dropped as well.
			mSubscriberId = null;
			mDeviceId = null;
			mSimSerial = null;
			mImsi = null;
			mImei = null;
		} else if (MccServiceSettings.getPiiDataSetting().equalsIgnoreCase("excluded")) {
			// With "excluded" every identifier goes; installation id, SIM MCC/MNC and device
			// details remain.
			mSubscriberId = null;
			mDeviceId = null;
			mSimSerial = null;
			mImsi = null;
			mMsisdn = null;
			mImei = null;
		}
	}

	/**
	 * Copies field references; every field except mPlatform is taken from the source, and
	 * mPlatform keeps its "android" initializer.
	 */
	public RegistrationDetails(RegistrationDetails copy) {
		mOperatorId = copy.mOperatorId;
		mImei = copy.mImei;
		mImsi = copy.mImsi;
		mMsisdn = copy.mMsisdn;
		mSimMcc = copy.mSimMcc;
		mSimMnc = copy.mSimMnc;
		mSimSerial = copy.mSimSerial;
		mAppVersion = copy.mAppVersion;
		mHostingAppVersion = copy.mHostingAppVersion;
		mDeviceManufacturer = copy.mDeviceManufacturer;
		mDeviceModel = copy.mDeviceModel;
		mPlatformVersion = copy.mPlatformVersion;
		mBuildNumber = copy.mBuildNumber;
		mDeviceId = copy.mDeviceId;
		mSubscriberId = copy.mSubscriberId;
		mInstallationId = copy.mInstallationId;
		mRegistrationDate = copy.mRegistrationDate;
		mRegistrationId = copy.mRegistrationId;
		mRegistrationMessage = copy.mRegistrationMessage;
		mRegistrationPopupDisplayed = copy.mRegistrationPopupDisplayed;
	}
	
	/**
	 * Compares thirteen fields; hosting app version, handset make and model, platform and the
	 * registration id, date, message and popup flag are ignored, so instances differing only there
	 * count as equal. other must be non-null.
	 */
	public boolean equalsRegistrationDetails(RegistrationDetails other) {
		if ( eq(mImei, other.getImei()) &&
			eq(mImsi, other.getImsi()) &&
			eq(mMsisdn, other.getMsisdn()) &&
			eq(mSimSerial, other.getSimSerial()) &&
			eq(mAppVersion, other.getAppVersion()) &&
			eq(mDeviceId, other.getDeviceId()) &&
			eq(mSubscriberId, other.getSubscriberId()) &&
			eq(mInstallationId, other.getInstallationId()) &&
			eq(mPlatformVersion, other.getPlatformVersion()) &&
			eq(mBuildNumber, other.getBuildNumber()) &&
			mSimMcc == other.getSimMcc() &&
			mSimMnc == other.getSimMnc() &&
			eq (mOperatorId, other.getOperatorId()) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Null-safe equality: both null gives true, exactly one null gives false, otherwise
	 * first.equals(second) decides.
	 */
	private final boolean eq(Object first, Object second) {
		if ( first == null && second == null ) {
			return true;
		} else if ( ( first == null && second != null ) ||
				( first != null && second == null ) ) {
			return false;
		} else {
			return first.equals(second);
		}
	}
	
	public String getRegistrationId() {
		return mRegistrationId;
	}
	
	public void setRegistrationId(String registrationId) {
		mRegistrationId = registrationId;
	}
	
	public String getOperatorId() {
		return mOperatorId;
	}
	
	public String getImei() {
		return mImei;
	}
	
	public String getImsi() {
		return mImsi;
	}
	
	public String getMsisdn() {
		return mMsisdn;
	}
	
	public int getSimMcc() {
		return mSimMcc;
	}
	
	public int getSimMnc() {
		return mSimMnc;
	}
	
	public String getSimSerial() {
		return mSimSerial;
	}

	public String getPlatform() {
		return mPlatform;
	}

	public String getAppVersion() {
		return mAppVersion;
	}
 
	public String getHostingAppVersion() {
		return mHostingAppVersion;
	}
	
	public String getDeviceManufacturer() {
		return mDeviceManufacturer;
	}
	
	public String getDeviceModel() {
		return mDeviceModel;
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}
	
	public String getSubscriberId() {
		return mSubscriberId;
	}
	
	public String getInstallationId() {
		return mInstallationId;
	}
	
	public long getRegistrationDate() {
		return mRegistrationDate;
	}
	
	public void setRegistrationDate(long date) {
		mRegistrationDate = date;
	}
	
	public String getPlatformVersion() {
		return mPlatformVersion;
	}
	
	public String getBuildNumber() {
		return mBuildNumber;
	}

	public String getRegistrationMessage() {
		return mRegistrationMessage;
	}

	public void setRegistrationMessage(String registrationMessage) {
		this.mRegistrationMessage = registrationMessage;
	}

	/**
	 * null, "" and "0" all mean not registered; any other id, such as "abc", means registered.
	 */
	public boolean isRegistered() {
		if ( mRegistrationId != null && mRegistrationId.length() > 0 && ! mRegistrationId.equals("0")) {
			return true;
		}
		
		return false;
	}
	
	public void setRegistrationPopupDisplayed(boolean b) {
		mRegistrationPopupDisplayed = b;
	}
	
	public boolean hasRegistrationPopupBeenDisplayed() {
		return mRegistrationPopupDisplayed;
	}

	/**
	 * Builds one flat register element: raw identifiers appear only when non-null, non-empty and
	 * not "0", hashes and installation id only when non-null. On an exception it logs and returns
	 * whatever was appended so far, which may lack the closing tag.
	 */
	public String toXmlString() {
		StringBuffer sb = new StringBuffer();

		try {

			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				/* Substitute a sample IMEI for the placeholder one */
				if ( mImei != null && mImei.equals("----") ) {
					// The substitution writes into mImei itself, so getImei, toString and later
					// calls also see the sample value.
					mImei = "012311321321";
				}
			}
			
			sb.append("<register>");

			sb.append("<app_type>" + MccServiceSettings.getAppType() + "</app_type>");
			
			/* Operator ID */
			sb.append("<operator_id>" + mOperatorId + "</operator_id>");

			/* IMEI */
			if ((mImei != null) && (mImei.length() > 0)
					&& (!mImei.equals("0"))) {
				sb.append("<imei>" + mImei + "</imei>");
			}

			/* IMSI */
			if ((mImsi != null) && (mImsi.length() > 0)
					&& (!mImsi.equals("0"))) {
				sb.append("<imsi>" + mImsi + "</imsi>");
			}

			/* MSISDN */
			if ((mMsisdn != null) && (mMsisdn.length() > 0)
					&& (!mMsisdn.equals("0"))) {
				sb.append("<msisdn>" + makeXmlSafe(mMsisdn) + "</msisdn>");
			}

			/* Platform type, i.e. android */
			sb.append("<platform>" + mPlatform + "</platform>");

			/* OS Version */
			sb.append("<os_version>" + makeXmlSafe(mPlatformVersion) + "</os_version>");
			
			/* Build Number */
			sb.append("<build_number>" + makeXmlSafe(mBuildNumber) + "</build_number>");

			/* App Version */
			String appVersion = mAppVersion;
			
			/* Make sure app version can't be more than 24 characters */
			if ( appVersion.length() > 24 ) {
				// Truncated again to 24 characters here, so the element never exceeds that length
				// regardless of how mAppVersion was set.
				appVersion = appVersion.substring(0, 24);
			}
			
			sb.append("<app_version>" + makeXmlSafe(appVersion) + "</app_version>");

			/* Hosting App Version */
			sb.append("<hosting_app_version>" + makeXmlSafe(mHostingAppVersion)
					+ "</hosting_app_version>");

			/* Handset Model */
			sb.append("<handset_model>" + makeXmlSafe(mDeviceModel)
					+ "</handset_model>");

			/* Handset Manufacturer */
			sb.append("<handset_manufacturer>"
					+ makeXmlSafe(mDeviceManufacturer)
					+ "</handset_manufacturer>");

			/* SIM MCC/MNC */
			if ((mSimMcc >= 0)) {
				// The check passes for the default 0, so sim_mcc is emitted even when the SIM code
				// was never read.
				sb.append("<sim_mcc>" + mSimMcc + "</sim_mcc>");
			}

			if ((mSimMnc >= 0)) {
				sb.append("<sim_mnc>" + mSimMnc + "</sim_mnc>");
			}
			
			if ((mSimSerial != null) && (mSimSerial.length() > 0)
					&& (!mSimSerial.equals("0"))) {
				sb.append("<sim_serial>" + makeXmlSafe(mSimSerial) + "</sim_serial>");
			}

			/* Hash values */
			if (mSubscriberId != null) {
				sb.append("<subscriber_id>" + mSubscriberId + "</subscriber_id>");
			}

			if (mDeviceId != null) {
				sb.append("<device_id>" + mDeviceId + "</device_id>");
			}

			if (mInstallationId != null) {
				sb.append("<installation_id>" + mInstallationId
						+ "</installation_id>");
			}

			sb.append("</register>");

		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}

		return sb.toString();
	}
	
	/**
	 * Reduced form of toXmlString that writes no IMEI, IMSI, SIM serial, hashes or hosting app
	 * version; a non-null installation id is written both in the msisdn element and in
	 * installation_id.
	 */
	public String toPiiXmlString() {
		StringBuffer sb = new StringBuffer();
	
		try {
	
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				/* Substitute a sample IMEI for the placeholder one */
				if ( mImei != null && mImei.equals("----") ) {
					mImei = "012311321321";
				}
			}
			
			sb.append("<register>");
	
			sb.append("<app_type>" + MccServiceSettings.getAppType() + "</app_type>");
			
			/* Operator ID */
			sb.append("<operator_id>" + mOperatorId + "</operator_id>");
	
			/* Installation ID */
			if ((mInstallationId != null)) {
				sb.append("<msisdn>" + mInstallationId + "</msisdn>");
			}

			/* Platform type, i.e. android */
			sb.append("<platform>" + mPlatform + "</platform>");
	
			/* OS Version */
			sb.append("<os_version>" + makeXmlSafe(mPlatformVersion) + "</os_version>");
			
			/* Build Number */
			sb.append("<build_number>" + makeXmlSafe(mBuildNumber) + "</build_number>");
	
			/* App Version */
			String appVersion = mAppVersion;
			
			/* Make sure app version can't be more than 24 characters */
			if ( appVersion.length() > 24 ) {
				appVersion = appVersion.substring(0, 24);
			}
			
			sb.append("<app_version>" + makeXmlSafe(appVersion) + "</app_version>");
	
			/* Handset Model */
			sb.append("<handset_model>" + makeXmlSafe(mDeviceModel)
					+ "</handset_model>");
	
			/* Handset Manufacturer */
			sb.append("<handset_manufacturer>"
					+ makeXmlSafe(mDeviceManufacturer)
					+ "</handset_manufacturer>");
	
			/* SIM MCC/MNC */
			if ((mSimMcc >= 0)) {
				sb.append("<sim_mcc>" + mSimMcc + "</sim_mcc>");
			}
	
			if ((mSimMnc >= 0)) {
				sb.append("<sim_mnc>" + mSimMnc + "</sim_mnc>");
			}
			
			/* Installation ID */
			if (mInstallationId != null) {
				sb.append("<installation_id>" + mInstallationId + "</installation_id>");
			}
	
			sb.append("</register>");
	
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	
		return sb.toString();
	}


	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Prints every field raw, including the PII values, with absent ones shown as "null";
		// meant for logging rather than transmission.
		sb.append("-- RegistrationDetails ------------------------");
		
		sb.append("\nOperator ID: " + mOperatorId);
		sb.append("\nApp Type: " + MccServiceSettings.getAppType());
		sb.append("\nIMSI: " + mImsi);
		sb.append("\nIMEI: " + mImei);
		sb.append("\nMSISDN: " + mMsisdn);
		sb.append("\nPlatform: " + mPlatform);
		sb.append("\nOS Version: " + mPlatformVersion);
		sb.append("\nOS Build Number: " + mBuildNumber);
		sb.append("\nApp Version: " + mAppVersion);
		sb.append("\nHandset Model: " + mDeviceModel);
		sb.append("\nHandset Manufacturer: " + mDeviceManufacturer);
		sb.append("\nSIM MCC/MNC: " + mSimMcc + "/" + mSimMnc);
		sb.append("\nSIM Serial: " + mSimSerial);
		
		sb.append("\n-- IDs -----------------------------------------");
		sb.append("\nSubscriber ID: " + mSubscriberId);
		sb.append("\nDevice ID: " + mDeviceId);
		sb.append("\nInstallation ID: " + mInstallationId);
		sb.append("\nRegistration ID: " + mRegistrationId);
		sb.append("\nRegistration Message: " + mRegistrationMessage);
		
		return sb.toString();
	}

	/**
	 * "&" must be replaced first so that the entities added later are not escaped again. For
	 * example "<" becomes "&lt;", not "&amp;lt;". Null passes through unchanged.
	 */
	private String makeXmlSafe(String input) {
		if (input == null) {
			return null;
		} else {
			input = input.replace("&", "&amp;");
			input = input.replace("<", "&lt;");
			input = input.replace(">", "&gt;");
			// Quotes and apostrophes are escaped too, so the result also fits inside quoted
			// attribute values.
			input = input.replace("\"", "&quot;");
			input = input.replace("'", "&apos;");
		}		
		
		return input;
	}

}
