package com.bralatro.mcc.api.routetracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Serializable snapshot of the mobile and WiFi connection state, read once in the constructor.
 */
public	class	RouteData
	implements	Serializable {


	private	static	final	long serialVersionUID = 6312332688740827782L;
	
	//OBJECT
	/** WiFi is enabled or not */
	private	boolean		mWifiEnabled			=	false;
	/** WiFi is connected when true or not */
	private	boolean		mWifiConnected			=	false;
	
	private	boolean		mGetMobileDataEnabledAvailable	=	false;
	private	boolean		mMobileDataEnabled				=	false;
	private	boolean		mMobileDataAvailable			=	false;
	
	private	boolean		mMobileDataConnected			=	false;
	
	private	String		mMobileApn						=	null;
	
	private	int			mTechnologyType;
	private	String		mTechnology;
	
	
	//CONSTRUCTOR
	public RouteData(Context context)
	{
		ConnectivityManager cm;
		NetworkInfo mobileInfo;
		NetworkInfo wifiInfo;
		
		BralatroTelephonyManager tm = BralatroNetworkTools.getTelephonyManager(context);
		
		//get the network type
		mTechnologyType = BralatroNetworkTools.getNetworkType(context, tm);
		
		//get technology name from code
		mTechnology = DataCollectorStrings.getNetworkTypeString(mTechnologyType);
			
		// Without ACCESS_NETWORK_STATE, every flag keeps its false default and the APN stays null.
		// The technology fields are still filled because they are read before this check.
		if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			//do nothing
		}
		else
		{
			cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// Set WiFi properties (Enabled, Connected)
			if (wifiInfo !=null)
			{
				// WiFi enabled is read only when the platform returns WiFi network info; otherwise
				// it stays false.
				mWifiEnabled = BralatroNetworkTools.isWifiEnabled(context);
				mWifiConnected = wifiInfo.isConnected();
			}
			
			// Set mobile properties (Enabled, Available, Connected)
			if (mobileInfo != null)
			{	
				mMobileDataAvailable	=	mobileInfo.isAvailable();

				mMobileDataConnected	=	mobileInfo.isConnected();
				
				// Mobile data is taken as enabled unless the reflective lookup below succeeds and
				// reports otherwise. While mobile data is connected, no lookup is made.
				mMobileDataEnabled		=	true;
				mGetMobileDataEnabledAvailable =	false;

				
				//at this point we know the network info is available, 
				//the question remains whether mobile data is enabled or not
				//check reflection for getMobileDataEnabled when we don't have the mobile
				//connection available

					if (!mMobileDataConnected)
					{

							try
							{
								// getDeclaredMethod searches only the exact runtime class of the
								// ConnectivityManager. It throws NoSuchMethodException, never
								// returns null, when the method is absent.
								Class <?> clazz = Class.forName(cm.getClass().getName());
								Method method = clazz.getDeclaredMethod("getMobileDataEnabled");
								if (method != null)
								{
									method.setAccessible(true);
									
									//Method is available, coerce value to boolean
									mMobileDataEnabled       	=       (Boolean) method.invoke(cm);
									// This flag is set only after invoke and unboxing succeed, so
									// mobile_enabled appears in the XML only for a value read from
									// the platform. Any exception leaves enabled true and this
									// flag false.
									mGetMobileDataEnabledAvailable		=	true;

								}
							}
							catch (Exception e)
							{
								//on failure mobile data stays marked as enabled
							}

					}
				
			}
			
			//get APN name
			mMobileApn	=	BralatroNetworkTools.getApnName(context);
		}
	}
	
	 /**
     * Network type
   */
  public int getTechnologyType()
  {
  	return mTechnologyType;
  }
  
  public boolean isWifiConnected()
  {
  	return mWifiConnected;
  }
  
  
  public	String	toXmlString() {
  	
		StringBuffer	lsb = new StringBuffer();
	
		lsb.append("<data>");
		
		lsb.append("<mobile_technology>"	+	mTechnology + "</mobile_technology>");
		lsb.append("<mobile_available>"		+	mMobileDataAvailable	+	"</mobile_available>");
		if (mGetMobileDataEnabledAvailable)
		{
			lsb.append("<mobile_enabled>"		+	mMobileDataEnabled		+	"</mobile_enabled>");
		}
		lsb.append("<mobile_connected>"		+	mMobileDataConnected	+	"</mobile_connected>");
		// A null or empty APN is left out. Any other APN is escaped before it is written.
		if (mMobileApn != null && mMobileApn.length() > 0)
		{
			lsb.append("<mobile_apn_name>"		+	BralatroTools.makeXmlSafe(mMobileApn)	+	"</mobile_apn_name>");
		}
		lsb.append("<wifi_enabled>"			+	String.valueOf(mWifiEnabled) + "</wifi_enabled>");
		lsb.append("<wifi_connected>"		+	String.valueOf(mWifiConnected) + "</wifi_connected>");
		
		lsb.append("</data>");
		
		return lsb.toString();
		
		
	}

}
