/*
 * Holds the settings for a video download step: a target URL plus bitrate and resolution, which
 * arrive as strings and are stored as ints through the inherited tryParseInt helper.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class VideoDownloadTest extends BaseTest {

    private String mUrl;
    private int mBitrate;
    private int mResolution;

    public VideoDownloadTest() {
        super();
    }

    /**
     * @return URL to download from (with http:// prefix if none given)
     */
    public String getUrl() {
        if (mUrl != null) {
            if (mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://")) {
                return mUrl;
            } else {
                return "http://" + mUrl;
            }
        }
        return null;
    }

    /**
     * @param url URL to download from
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(String bitrate) {
        mBitrate = tryParseInt(bitrate);
    }

    public int getResolution() {
        return mResolution;
    }

    public void setResolution(String resolution) {
        mResolution = tryParseInt(resolution);
    }

}
