/*
 * Holds the measurements of one network test run (speeds, ping, radio state and two optional
 * result strings), tied to the timestamp given at construction, and renders them as a JSON object.
 * Setters fill the values after construction, and toJson reads the fields, nesting the five speed
 * figures under "speedtest". Instances are Serializable, so they can be written to disk inside the
 * table that NetworkTestResults saves.
 */
package com.bralatro.mcc.api.networktestresults;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkTestResult implements Serializable {
   /**
    * This value is fixed so that results saved earlier still deserialize. Changing it makes an old
    * file fail to load, and NetworkTestResults.load then starts from an empty table.
    */
   private static final long serialVersionUID = -176606759002808406L;
   private String mUid = null;
   /**
    * Set only by the constructor, since there is no setter. NetworkTestResults turns it into the
    * result's key.
    */
   private long mTimestamp = 0;
   private long mAvgDownloadSpeed = 0;
   private long mMaxDownloadSpeed = 0;
   private long mAvgUploadSpeed = 0;
   private long mMaxUploadSpeed = 0;
   private int mPingTime = 0;
   private int mPingJitter = 0;
   private boolean mWifiConnected = false;
   private int mTechnologyType = 0;
   private int mSignalStrength = 0;
   /**
    * The browser and video results are kept as JSON array text and are parsed only when toJson
    * runs.
    */
   private String mBrowserTestResult = null;
   private String mVideoTestResult = null;

   public NetworkTestResult(long timestamp) {
      mTimestamp = timestamp;
   }
   
   /**
    * Compact text of the object built by toJson.
    */
   public String toJsonString() {
      return toJson().toString();
   }
   
   /**
    * Any exception in the try ends the build early, and the object is returned with the keys put
    * so far. For example, if mBrowserTestResult is not JSON array text, neither "browsertest" nor
    * "videotest" appears.
    */
   public JSONObject toJson() {
      JSONObject json = new JSONObject();
      
      try {
         json.put("time", getTimestamp());  
         json.put("wifi_connected", mWifiConnected);   
         json.put("technology", mTechnologyType);
         json.put("signal", mSignalStrength);
         
         JSONObject jsonSpeedTest = new JSONObject();
         jsonSpeedTest.put("download_speed", mAvgDownloadSpeed);
         jsonSpeedTest.put("upload_speed", mAvgUploadSpeed);
         jsonSpeedTest.put("download_speed_max", mMaxDownloadSpeed);   
         jsonSpeedTest.put("upload_speed_max", mMaxUploadSpeed);         
         jsonSpeedTest.put("ping_speed", mPingTime);         
         json.put("speedtest", jsonSpeedTest);
         
         // A null result leaves its key out entirely rather than writing a JSON null.
         if (mBrowserTestResult != null) {
            JSONArray jsonBrowserTest = new JSONArray(mBrowserTestResult);
            json.put("browsertest", jsonBrowserTest);
         }

         if (mVideoTestResult != null){
            JSONArray jsonVideoTest = new JSONArray(mVideoTestResult);
            json.put("videotest", jsonVideoTest);
         }

      } catch (Exception e) {}
      
      return json;
   }
   
   public String getUid() {
      return mUid;
   }
   
   public long getTimestamp() {
      return mTimestamp;
   }
   
   public long getAvgDownloadSpeed() {
      return mAvgDownloadSpeed;
   }
   
   public void setAvgDownloadSpeed(long downloadSpeed) {
      mAvgDownloadSpeed = downloadSpeed;
   }
   
   public long getMaxDownloadSpeed() {
      return mMaxDownloadSpeed;
   }
   
   public void setMaxDownloadSpeed(long downloadSpeed) {
      mMaxDownloadSpeed = downloadSpeed;
   }
   
   public long getAvgUploadSpeed() {
      return mAvgUploadSpeed;
   }
   
   public void setAvgUploadSpeed(long uploadSpeed) {
      mAvgUploadSpeed = uploadSpeed;
   }
   
   public long getMaxUploadSpeed() {
      return mMaxUploadSpeed;
   }
   
   public void setMaxUploadSpeed(long uploadSpeed) {
      mMaxUploadSpeed = uploadSpeed;
   }
   
   public int getPingTime() {
      return mPingTime;
   }
   
   public void setPingTime(int pingTime) {
      mPingTime = pingTime;
   }
   
   public int getPingJitter() {
      return mPingJitter;
   }
   
   public void setPingJitter(int pingJitter) {
      mPingJitter = pingJitter;
   }

   public boolean isWifiConnected() {
      return mWifiConnected;
   }

   public void setWifiConnected(boolean value) {
      mWifiConnected = value;
   }

   public int getTechnologyType() {
      return mTechnologyType;
   }

   public void setTechnologyType(int value) {
      mTechnologyType = value;
   }

   public void setSignalStength(int signal) {
      mSignalStrength = signal;
   }

   public int getSignalStrength() {
      return mSignalStrength;
   }

   public String getBrowserTestResult() {
      return mBrowserTestResult;
   }

   public void setBrowserTestResult(String browserTestResult) {
      mBrowserTestResult = browserTestResult;
   }

   public String getVideoTestResult() {
      return mVideoTestResult;
   }

   public void setVideoTestResult(String videoTestResult) {
      mVideoTestResult = videoTestResult;
   }
}
