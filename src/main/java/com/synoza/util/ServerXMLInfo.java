/*
 * Holds the app's configuration as string fields filled from an info.xml document by
 * XMLParser.getInfos, which returns a list whose first entry is used. The loaders read info.xml
 * from a given folder when it exists and fall back to the bundled asset app/info.xml; readFromAPK
 * reads only the asset. Numeric settings are kept as strings, and the AsLong getters convert them
 * on demand, returning null instead of throwing. In every loader, any exception, including an
 * empty parse result, is printed and turned into a null return.
 */
package com.synoza.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.TextView;

import com.synoza.appdialog.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class ServerXMLInfo {

	private static final String LOG_TAG = "ServerXMLInfo";

	private String path;

	private String type;

	private String date;

	private String uuid;

	private String appid;

	private String lfsync;

	private String downloadurl;

	private String fcmResponse;

	private String user;

	private String json;

	private String otpKey;

	private String askUmts;

	private String askWifi;

	private String autoRefresh;

	private String autoRefreshSilent;

	private String wakeUpRefresh;

	private String lazyLoad;

	private String offlineRetention;

	private String serverProtocol;

	private String serverName;

	private String serverPath;

	private String serverFile;

	private String socketServerUrl;

	private String socketServerPath;

	private String maxUploadSize;

	private String lang;

	private String nfcread;

	/**
	 * Starts false and can only be switched on by setHideSoftbuttons.
	 */
	private boolean hideSoftbuttons;

	private String conversationCheckHandler;

	private String conversationReplyHandler;

	private String conversationReadHandler;

	public String getPath() {
		return this.path;
	}

	public void setPath( String path ) {
		this.path = path;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setUuid( String uuid ) {
		this.uuid = uuid;
	}

	public String getDate() {
		return this.date;
	}

	public void setDate( String date ) {
		this.date = date;
	}

	public String getAppId() {
		return this.appid;
	}

	public void setAppId( String id ) {
		this.appid = id;
	}

	public String getType() {
		return this.type;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public String getOtpKey() {
		return this.otpKey;
	}

	public void setOtpKey( String otpKey ) {
		this.otpKey = otpKey;
	}

	public String getLfsync() {
		return this.lfsync;
	}

	public void setLfsync( String lfsync ) {
		this.lfsync = lfsync;
	}

	public void setUrl( String url ) {
		this.downloadurl = url;
	}

	public String getUrl() {
		return this.downloadurl;
	}

	public String getFCMResponse() {
		return this.fcmResponse;
	}

	public void setFCMResponse( String fcmResponse ) {
		this.fcmResponse = fcmResponse;
	}

	public String getAskUmts() {
		return this.askUmts;
	}

	/**
	 * Long.parseLong throws for null as well as for non-numeric text, and both are caught, so the
	 * result is null unless the field holds a plain integer. For example, "30" gives 30 and "30s"
	 * gives null. The other AsLong getters below follow the same pattern.
	 */
	public Long getAskUmtsAsLong() {
		Long size = null;
		try {
			size = Long.parseLong( this.askUmts );
		}
		catch ( Exception e ) {
			// nothing
		}
		return size;
	}

	public void setAskUmts( String askUmts ) {
		this.askUmts = askUmts;
	}

	public String getAskWifi() {
		return this.askWifi;
	}

	public Long getAskWifiAsLong() {
		Long size = null;
		try {
			size = Long.parseLong( this.askWifi );
		}
		catch ( Exception e ) {
			// nothing
		}
		return size;
	}

	public void setAskWifi( String askWifi ) {
		this.askWifi = askWifi;
	}

	public String getAutoRefresh() {
		return this.autoRefresh;
	}

	/**
	 * Same conversion as getAskUmtsAsLong; the value is treated as minutes here.
	 */
	public Long getAutoRefreshAsLong() {
		Long minutes = null;
		try {
			minutes = Long.parseLong( this.autoRefresh );
		}
		catch ( Exception e ) {
			// nothing
		}
		return minutes;
	}

	public void setAutoRefresh( String autoRefresh ) {
		this.autoRefresh = autoRefresh;
	}

	public String getAutoRefreshSilent() {
		return this.autoRefreshSilent;
	}

	public Long getAutoRefreshSilentAsLong() {
		Long minutes = null;
		try {
			minutes = Long.parseLong( this.autoRefreshSilent );
		}
		catch ( Exception e ) {
			// nothing
		}
		return minutes;
	}

	public void setAutoRefreshSilent( String autoRefreshSilent ) {
		this.autoRefreshSilent = autoRefreshSilent;
	}

	public String getWakeUpRefresh() {
		return this.wakeUpRefresh;
	}

	public Long getWakeUpRefreshAsLong() {
		Long minutes = null;
		try {
			minutes = Long.parseLong( this.wakeUpRefresh );
		}
		catch ( Exception e ) {
			// nothing
		}
		return minutes;
	}

	public void setWakeUpRefresh( String wakeUpRefresh ) {
		this.wakeUpRefresh = wakeUpRefresh;
	}

	public String getLazyLoad() {
		return this.lazyLoad;
	}

	public void setLazyLoad( String lazyLoad ) {
		this.lazyLoad = lazyLoad;
	}

	public void setServerProtocol( String serverProtocol ) {
		this.serverProtocol = serverProtocol;
	}

	public String getServerProtocol() {
		return this.serverProtocol;
	}

	public void setServerName( String serverName ) {
		this.serverName = serverName;
	}

	public String getServerName() {
		return this.serverName;
	}

	public void setServerPath( String serverPath ) {
		this.serverPath = serverPath;
	}

	public String getServerPath() {
		return this.serverPath;
	}

	public void setServerFile( String serverFile ) {
		this.serverFile = serverFile;
	}

	public String getServerFile() {
		return this.serverFile;
	}

	public void setSocketServerUrl( String socketServerUrl ) {
		this.socketServerUrl = socketServerUrl;
	}

	public String getSocketServerUrl() {
		return this.socketServerUrl;
	}

	public void setSocketServerPath( String socketServerPath ) {
		this.socketServerPath = socketServerPath;
	}

	public String getSocketServerPath() {
		return this.socketServerPath;
	}

	public void setUser( String user ) {
		this.user = user;
	}

	public String getUser() {
		return this.user;
	}

	public void setOfflineRetention( String offlineRetention ) {
		this.offlineRetention = offlineRetention;
	}

	public String getOfflineRetention() {
		return this.offlineRetention;
	}

	/**
	 * Same conversion; the value is treated as a count of days.
	 */
	public Long getOfflineRetentionAsLong() {
		Long days = null;
		try {
			days = Long.parseLong( this.offlineRetention );
		}
		catch ( Exception e ) {
			// nothing
		}
		return days;
	}

	/**
	 * Only the exact string "true" sets the flag. "TRUE", null or any other value leaves it as it
	 * was, so once set it stays true for this instance.
	 */
	public void setHideSoftbuttons( String hideSoftbuttons ) {
		if ( hideSoftbuttons != null && hideSoftbuttons.equals( "true" ) )
			this.hideSoftbuttons = true;
	}

	public boolean getHideSoftbuttons() {
		return this.hideSoftbuttons;
	}

	public String getMaxUploadSize() {
		return this.maxUploadSize;
	}

	/**
	 * Returns null for a missing or non-numeric size, so callers must check before unboxing.
	 */
	public Long getMaxUploadSizeAsLong() {
		Long size = null;
		try {
			size = Long.parseLong( this.maxUploadSize );
		}
		catch ( Exception e ) {
			// nothing
		}
		return size;
	}

	public void setMaxUploadSize( String maxUploadSize ) {
		this.maxUploadSize = maxUploadSize;
	}

	public void setLang( String lang ) {
		this.lang = lang;
	}

	public String getLang() {
		return this.lang;
	}

	public void setNfcread( String nfcread ) {
		this.nfcread = nfcread;
	}

	public String getNfcread() {
		return this.nfcread;
	}

	public void setConversationCheckHandler( String conversationCheckHandler ) {
		this.conversationCheckHandler = conversationCheckHandler;
	}

	public String getConversationCheckHandler() {
		return this.conversationCheckHandler;
	}

	public void setConversationReplyHandler( String conversationReplyHandler ) {
		this.conversationReplyHandler = conversationReplyHandler;
	}

	public String getConversationReplyHandler() {
		return this.conversationReplyHandler;
	}

	public void setConversationReadHandler( String conversationReadHandler ) {
		this.conversationReadHandler = conversationReadHandler;
	}

	public String getConversationReadHandler() {
		return this.conversationReadHandler;
	}

	/**
	 * json starts empty rather than null.
	 */
	public ServerXMLInfo() {
		this.json = "";
	}

	@Override
	public String toString() {

		// Only ten of the fields are included, one per line, and unset ones print as "null". The
		// loaders log these lines through the list's toString.
		return this.path + "\n" + this.type + "\n" + this.date + "\n" + this.uuid + "\n" + this.appid + "\n"
				+ this.lfsync + "\n" + this.downloadurl + "\n" + this.fcmResponse + "\n" + this.user + "\n"
				+ this.offlineRetention;
	}

	/**
	 * Reads fileFolder/info.xml when it exists. If parsing that file yields null, it rereads the
	 * bundled asset instead. When the file is absent, it reads the asset and, if a TextView was
	 * given, shows the copy_asset_files message. It uses none of this instance's fields. It
	 * returns null when the asset is missing, the parse fails or the list is empty, because the
	 * IndexOutOfBoundsException from get(0) is caught below.
	 */
	public ServerXMLInfo getLocalVersionInfo( Context mContext, File fileFolder, TextView textView ) {
		ServerXMLInfo localversionInfo = null;

		try {

			File localversionfile = new File( fileFolder, "info.xml" );

			if ( localversionfile.exists() ) {

				Log.d( "ServerXMLInfo", "local info.xml exist" );

				InputStream in = new FileInputStream( localversionfile );

				List<ServerXMLInfo> localInfo = XMLParser.getInfos( in, "info" );

				// A null list means the stored file could not be parsed, so the bundled copy is
				// used instead.
				if ( localInfo == null ) {
					in = mContext.getAssets().open( "app/info.xml", AssetManager.ACCESS_STREAMING );
					localInfo = XMLParser.getInfos( in, "info" );
					localversionInfo = localInfo.get( 0 );
					Log.d( LOG_TAG, "local assert infor: " + localInfo.toString() );

				}
				else {
					localversionInfo = localInfo.get( 0 );
				}
				Log.d( LOG_TAG, "local infor: " + localInfo.toString() );
			}
			else {

				InputStream in = mContext.getAssets().open( "app/info.xml" );
				List<ServerXMLInfo> localInfo = XMLParser.getInfos( in, "info" );
				localversionInfo = localInfo.get( 0 );
				Log.d( LOG_TAG, "local assert infor: " + localInfo.toString() );

				// The message appears only on the asset path, when no local file was found.
				if ( textView != null ) {
					textView.setText( R.string.copy_asset_files );
				}

			}

		}
		catch ( Exception e ) {
			e.printStackTrace();
		}

		return localversionInfo;
	}

	/**
	 * Same as getLocalVersionInfo for an existing file, but returns null when fileFolder/info.xml
	 * is absent instead of reading the asset. Callers can use that null to tell that no local copy
	 * exists.
	 */
	public static ServerXMLInfo read( Context mContext, File fileFolder ) {
		ServerXMLInfo localversionInfo = null;

		try {

			File localversionfile = new File( fileFolder, "info.xml" );

			if ( localversionfile.exists() ) {

				Log.d( LOG_TAG, "local info.xml exists" );

				InputStream in = new FileInputStream( localversionfile );

				List<ServerXMLInfo> localInfo = XMLParser.getInfos( in, "info" );

				// If parsing the local file yields null, the bundled asset is used instead, as in
				// getLocalVersionInfo.
				if ( localInfo == null ) {
					in = mContext.getAssets().open( "app/info.xml", AssetManager.ACCESS_STREAMING );
					localInfo = XMLParser.getInfos( in, "info" );
					localversionInfo = localInfo.get( 0 );
					Log.d( LOG_TAG, "local assert info: " + localInfo.toString() );
				}
				else {
					localversionInfo = localInfo.get( 0 );
				}
				Log.d( LOG_TAG, "local info: " + localInfo.toString() );
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}

		return localversionInfo;
	}

	/**
	 * Reads only the configuration bundled in the APK assets and ignores any local copy. Returns
	 * null on failure.
	 */
	public static ServerXMLInfo readFromAPK( Context mContext ) {

		ServerXMLInfo localversionInfo = null;

		try {
			InputStream in = mContext.getAssets().open( "app/info.xml" );
			List<ServerXMLInfo> localInfo = XMLParser.getInfos( in, "info" );
			localversionInfo = localInfo.get( 0 );
			Log.d( LOG_TAG, "local assert info: " + localInfo.toString() );
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		return localversionInfo;
	}
}
