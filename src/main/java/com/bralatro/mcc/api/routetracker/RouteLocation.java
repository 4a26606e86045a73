/*
 * Copies an Android Location into a snapshot, together with whether the GPS and network providers
 * are enabled. It exposes time, coordinates, source and accuracy, and writes everything as a
 * location XML element. Only GPS-sourced fixes include bearing, speed and altitude in the XML.
 */
package com.bralatro.mcc.api.routetracker;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;

public	class	RouteLocation
	implements	Serializable {


public	static	final	String	LOCATION_SOURCE_GPS		=	"gps";
public	static	final	String	LOCATION_SOURCE_NETWORK	=	"network";

private	static	final	long serialVersionUID = 4930691729812472886L;

private	String		mSource			=	LOCATION_SOURCE_GPS;

private	double		mLat			=	0;
private	double		mLon			=	0;
private	long		mTime			=	0;
private	long		mAccuracy		=	0;

private	double		mSpeed			=	0;
private	long		mBearing		=	0;
private	long		mAltitude		=	0;

private	boolean		mGpsEnabled		=	false;
private	boolean		mNetworkEnabled	=	false;


public	RouteLocation(
		Location	location,
		boolean		gpsEnabled,
		boolean		networkEnabled
	) {

	// The provider is matched case-insensitively against GPS, and every other provider is recorded
	// as network. A null location or provider throws here.
	if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
		mSource		=	LOCATION_SOURCE_GPS;
	} else {
		mSource		=	LOCATION_SOURCE_NETWORK;
	}
	mLat			=	location.getLatitude();
	mLon			=	location.getLongitude();
	mTime			=	location.getTime();
	// Accuracy, bearing and altitude are cast to long, so fractions are cut off; for example, an
	// accuracy of 12.7 becomes 12. Speed stays a double.
	mAccuracy		=	(long)location.getAccuracy();

	// A value the Location lacks is stored as 0, which looks the same as a real zero reading.
	mSpeed			=	(location.hasSpeed()) ?		location.getSpeed()			:	0;
	mBearing		=	(location.hasBearing()) ?	(long)location.getBearing()	:	0;
	mAltitude		=	(location.hasAltitude())?	(long)location.getAltitude()	:	0;

	mGpsEnabled		=	gpsEnabled;
	mNetworkEnabled	=	networkEnabled;
}


public	long	getTime() {
	return(mTime);
}


public	double	getLatitude() {
	return(mLat);
}


public	double	getLongitude() {
	return(mLon);
}


public	String	getSource() {
	return(mSource);
}


public	long	getAccuracy() {
	return(mAccuracy);
}


public	String	toXmlString() {

	StringBuffer	lsb = new StringBuffer();

	lsb.append("<location>");
	lsb.append("<source>"	+ mSource	+ "</source>");
	lsb.append("<lat>"		+ mLat		+ "</lat>");
	lsb.append("<lon>"		+ mLon		+ "</lon>");
	lsb.append("<time>"		+ mTime		+ "</time>");
	lsb.append("<accuracy>"	+ mAccuracy	+ "</accuracy>");
	// A network-sourced location omits these three elements entirely, even if the Location carried
	// them.
	if (mSource.equals(RouteLocation.LOCATION_SOURCE_GPS)) {
		lsb.append("<bearing>"	+ mBearing	+ "</bearing>");
		lsb.append("<speed>"	+ mSpeed	+ "</speed>");
		lsb.append("<altitude>"	+ mAltitude	+ "</altitude>");
	}
	lsb.append("<gps_enabled>"		+ mGpsEnabled		+ "</gps_enabled>");
	lsb.append("<network_enabled>"	+ mNetworkEnabled	+ "</network_enabled>");
	lsb.append("</location>");

	return(lsb.toString());
}


}
