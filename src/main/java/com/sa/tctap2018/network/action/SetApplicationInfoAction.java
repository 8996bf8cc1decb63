/*
 * Registers the device with the server and collects the app-wide settings it returns. request
 * posts a UTF-8 form of device, platform and version details to the inherited base URL plus
 * SCHEME. When the action is stopped, stop first copies the response's version, notice, ad, banner
 * and recent ids into fields, then finishes. Callers should therefore read the getters after the
 * FINISH state change.
 */
package com.sa.tctap2018.network.action;

import android.content.Context;

import com.sa.tctap2018.network.data.IData;
import com.sa.tctap2018.network.data.NewsData;
import com.sa.tctap2018.network.data.VersionData;
import com.sa.tctap2018.preference.Preference;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class SetApplicationInfoAction extends RequestAction {

	public VersionData mVersion;
	public NewsData mNotice;
	private String mAdUrl;
	private String mAdLink;
	private String mJaccImg;
	private String mJaccUrl;

	private String mRecentlyNewsId;
	private String mRecentlyVideoId;
	private String mRecentlyLiveId;

	private String mGCMToken;

	public static final String SCHEME = "/set_application_info";

	public SetApplicationInfoAction(Context context) {
		super(context);
		this.context = context;
	}

	public void setGCMToken(String token) {
		mGCMToken = token;
	}

	@Override
	protected void request() throws ActionException {

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair(IData.ATTR_MODEL, Preference.getDeviceModel()));
		list.add(new BasicNameValuePair(IData.ATTR_DEVICE_ID, Preference.getUUID()));
		// The annual value is a fixed literal, not read from preferences.
		list.add(new BasicNameValuePair(IData.ATTR_ANNUAL, "2021"));
		// The push id is sent only when setGCMToken has supplied a non-null token before the
		// request runs.
		if (mGCMToken != null) {
			list.add(new BasicNameValuePair(IData.ATTR_REG_ID, mGCMToken));
		}
		list.add(new BasicNameValuePair(IData.ATTR_PLATFORM, Preference.getPlatform()));
		list.add(new BasicNameValuePair(IData.ATTR_PLATFORM_VERSION, Preference.getPlatformVersion()));
		list.add(new BasicNameValuePair(IData.ATTR_APP_VERSION, Preference.getApplicationVersion(context)));
		try {
			this.request(HTTP_URL + SCHEME, new UrlEncodedFormEntity(list, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	@Override
	public void stop() throws ActionException {
		// Filling the fields before super.stop means a listener reacting to STATE_FINISH already
		// sees them.
		setAppInfo();
		super.stop();
	}

	private void setAppInfo() {
		// One catch covers every step. If the response or any lookup throws, the later fields keep
		// their old values and stop still proceeds.
		try{
			// Version and notice are objects pulled from the data section by class; the rest are
			// plain strings read by key.
			mVersion = (VersionData) resData.getData().getData(VersionData.class);
			mNotice = (NewsData) resData.getData().getData(NewsData.class);
			setAdImgUrl(resData.getData().getString("ad_img_url"));
			setAdLink(resData.getData().getString("ad_link"));
			setJaccImg(resData.getData().getString("jacc_img"));
			setJaccUrl(resData.getData().getString("jacc_url"));
			setRecentlyNewsId(resData.getData().getString("recently_news_id"));
			setRecentlyVideoId(resData.getData().getString("recently_video_id"));
			setRecentlyLiveId(resData.getData().getString("recently_live_id"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void setAdImgUrl(String url){
		mAdUrl=url;
	}
	public String getAdImgUrl(){
		return mAdUrl;
	}
	
	public void setJaccImg(String url){
		mJaccImg = url;
	}
	public String getJaccImg(){
		return mJaccImg;
	}
	public void setJaccUrl(String url){
		mJaccUrl = url;
	}
	public String getJaccUrl(){
		return mJaccUrl;
	}
	
	public void setAdLink(String url){
		mAdLink=url;
	}
	public String getAdLinkUrl(){
		return mAdLink;
	}
	public void setRecentlyNewsId(String id) {
		mRecentlyNewsId = id;
	}
	public String getRecentlyNewsId() {
		return mRecentlyNewsId;
	}
	public void setRecentlyVideoId(String id) {
		mRecentlyVideoId = id;
	}
	public String getRecentlyVideoId() {
		return mRecentlyVideoId;
	}
	public void setRecentlyLiveId(String id) {
		mRecentlyLiveId = id;
	}
	public String getRecentlyLiveId() {
		return mRecentlyLiveId;
	}
}
