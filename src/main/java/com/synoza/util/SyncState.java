/*
 * Asks the sync server whether the app's content is current and records the answer in this object.
 * getSyncStateAsync starts a StateFromServer thread. That thread builds GET parameters from a
 * ServerXMLInfo and the application, sends the request through JSONParser, keeps any nonce cookie,
 * and has XMLParser.parseInfoXML fill this same instance's fields from the response. It then
 * derives one of the STATE_ codes and posts MSG_DONE to SyncStateHandler, which tells the
 * application that the sync state is ready. Fields are written on the worker thread and should be
 * read only after that message arrives.
 */
package com.synoza.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SyncState {

	private final static String LOG_TAG = "SyncState";

	private String path;

	private String type;

	private String date;

	private String uuid;

	private String appId;

	private String lfsync;

	private String landingPage;

	private String downloadUrl;

	private String sha1;

	private String size;

	private String expandSize;

	private String force;

	private String script;

	private String error;

	private String secret;

	public String getSize() {
		return this.size;
	}

	/**
	 * Unlike the other AsLong getters, this throws NumberFormatException for non-numeric text and
	 * returns null only when size is unset. In run, that exception falls into the generic catch
	 * and yields STATE_ERROR.
	 */
	public Long getSizeAsLong() {
		if ( this.size == null )
			return null;
		return Long.parseLong( this.size );
	}

	public void setSize( String size ) {
		this.size = size;
	}

	private AppdialogApplication mContext;

	/**
	 * The state codes below are set only by run, except for the initial STATE_PENDING set in the
	 * constructor.
	 */
	public final static int STATE_PENDING = 0;

	public final static int STATE_INSYNC = 1;

	public final static int STATE_NEEDSYNC = 2;

	public final static int STATE_OFFLINE = 3;

	public final static int STATE_ERROR = 4;

	public final static int STATE_SOCKETERROR = 5;

	public final static int MSG_DONE = 0;

	private int state;

	public int getState() {
		return this.state;
	}

	public void setState( int state ) {
		this.state = state;
	}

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
		return this.appId;
	}

	public void setAppId( String id ) {
		this.appId = id;
	}

	public String getType() {
		return this.type;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public String getLfsync() {
		return this.lfsync;
	}

	public void setLfsync( String lfsync ) {
		this.lfsync = lfsync;
	}

	public void setUrl( String url ) {
		this.downloadUrl = url;
	}

	public String getUrl() {
		return this.downloadUrl;
	}

	public void setSha1( String sha1 ) {
		this.sha1 = sha1;

	}

	public String getSha1() {
		return this.sha1;
	}

	public String getExpandSize() {
		return this.expandSize;
	}

	public Long getExpandSizeAsLong() {
		Long size = null;
		try {
			size = Long.parseLong( this.expandSize );
		}
		catch ( Exception e ) {
			// nothing
		}
		return size;
	}

	public void setExpandSize( String expandSize ) {
		this.expandSize = expandSize;
	}

	public void setLandingPage( String landingPage ) {
		this.landingPage = landingPage;
	}

	public String getLandingPage() {
		return this.landingPage;
	}

	public void setScript( String script ) {
		this.script = script;
	}

	public String getScript() {
		return this.script;
	}

	public void setForce( String force ) {
		this.force = force;
	}

	public String getForce() {
		return this.force;
	}

	public void setError( String error ) {
		this.error = error;
	}

	public String getError() {
		return this.error;
	}

	public void setSecret( String secret ) {
		this.secret = secret;
	}

	public String getSecret() {
		return this.secret;
	}

	public SyncState( AppdialogApplication app ) {
		mContext = app;
		this.state = STATE_PENDING;
		// The Handler is created here, so it binds to the Looper of the constructing thread.
		// Construct this object on a thread that has one, such as the main thread.
		this.mHandler = new SyncStateHandler( mContext );
	}

	public void getSyncStateAsync( ServerXMLInfo appInfo ) {
		getSyncStateAsync( appInfo, null );
	}

	/**
	 * Each call starts a new thread that writes into this same instance. syncMode is sent as
	 * "sync_mode" only when it is non-null.
	 */
	public void getSyncStateAsync( ServerXMLInfo appInfo, String syncMode ) {
		SyncState.StateFromServer stateFromServer = new SyncState.StateFromServer();
		stateFromServer.init( this, appInfo, syncMode );
		new Thread( stateFromServer, "syncState" ).start();
	}

	private final class StateFromServer implements Runnable {

		private ServerXMLInfo appInfo;

		private String syncMode;

		private SyncState outerClass;

		public void init( SyncState outerClass, ServerXMLInfo appInfo, String syncMode ) {
			this.outerClass = outerClass;
			this.appInfo = appInfo;
			this.syncMode = syncMode;
		}

		@Override
		public void run() {
			// Clears any error from an earlier run. Otherwise the classification below would
			// report STATE_ERROR even for a good response.
			SyncState.this.setError( null );

			String json = "";

			HashMap<String, String> params = new HashMap<String, String>();

			// When offline, no request is made, but MSG_DONE is still sent below with
			// STATE_OFFLINE.
			if ( !NetWorkManager.isNetworkAvailable( SyncState.this.mContext ) ) {
				SyncState.this.setState( STATE_OFFLINE );
			}
			else {
				try {
					// current time in UTC
					SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
					// The 14-digit yyyyMMddHHmmss stamp is formatted in UTC, so it does not depend
					// on the device's time zone.
					sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
					String currentDateandTime = sdf.format( new Date() );

					if ( mContext != null )
						mContext.setLastSyncDate( currentDateandTime );

					JSONParser jsonParser = new JSONParser();

					params.put( "app", appInfo.getAppId() );
					params.put( "app_version", "9.5" );

					params.put( "lfsync", appInfo.getLfsync() );
					params.put( "lsync", appInfo.getDate() );
					params.put( "uuid", appInfo.getUuid() );
					params.put( "os_version", Config.VALUE_OS_VERSION );
					params.put( "os_lang", Locale.getDefault().getLanguage() );

					// update FCM token
					params.put( "token",
							SyncState.this.mContext.getTokenFCM() );

					if ( syncMode != null ) {
						params.put( "sync_mode", syncMode );
					}

					// A one-time password is added only when the application's configuration
					// carries an otpKey.
					if ( mContext != null && mContext.getServerXMLInfo() != null
							&& mContext.getServerXMLInfo().getOtpKey() != null ) {
						params.put( "otp", "" + mContext.getGoogleAuthenticator()
								.getTotpPassword( mContext.getServerXMLInfo().getOtpKey() ) );
					}
					if ( mContext != null ) {
						String nonce = mContext.useNonce();
						// An empty or null nonce is left out of the request entirely.
						if ( nonce != null && !nonce.equals( "" ) )
							params.put( "nonce", nonce );
					}

					// lazy_load is forwarded only for the values "all" and "nonhtml"; any other
					// setting is not sent.
					if ( this.appInfo != null && this.appInfo.getLazyLoad() != null
							&& ( this.appInfo.getLazyLoad().equals( "all" )
									|| this.appInfo.getLazyLoad().equals( "nonhtml" ) ) ) {
						params.put( "lazy_load", appInfo.getLazyLoad() );
					}

					if ( !Connectivity.isConnectedFast( SyncState.this.mContext ) ) {
						params.put( "line", "slow" );
					}

					String productIDs = "";

					if ( !productIDs.equals( "" ) ) {

						int i = 0;

						for ( String productID : SyncState.this.mContext.getProductTokens() ) {
							params.put( "product[" + i + "]", productID );
							i++;
						}
					}
					String serverRequestUrl = "";

					if ( mContext != null ) {

						serverRequestUrl = mContext.getServerRequestUrl();
					}
					else {
						serverRequestUrl = "https://sync-dev1.example/app/app.php";
					}

					//使用GET方法访问url
					json = jsonParser.makeHttpRequest( serverRequestUrl, "GET", params );

					// store nonce cookie for next request
					if ( mContext != null && jsonParser.getHttpHeaders() != null
							&& jsonParser.getHttpHeaders().containsKey( "Set-Cookie" ) ) {

						// For each Set-Cookie header beginning with "nonces=", the 7-character
						// prefix is cut off, anything from the first ";" (the cookie attributes)
						// is dropped, and the rest is URL-decoded. For example, "nonces=a%2Cb;
						// Path=/" becomes "a,b".
						for ( String header : jsonParser.getHttpHeaders().get( "Set-Cookie" ) ) {

							if ( header != null && header.indexOf( "nonces=" ) == 0 ) {
								String cookieVal = header.substring( 7 );

								if ( cookieVal != null && cookieVal.indexOf( ";" ) >= 0 )
									cookieVal = cookieVal.substring( 0, cookieVal.indexOf( ";" ) );

								cookieVal = URLDecoder.decode( cookieVal, "UTF-8" );

								mContext.setNonces( cookieVal );

							}

						}

					}

					// getBytes uses the platform default charset, which is UTF-8 on Android.
					ByteArrayInputStream json_byte = new ByteArrayInputStream( json.getBytes() );

					Log.d( LOG_TAG, "Server response: " + json );

					// The parser writes the response's fields into this outer SyncState through
					// its setters, starting from the "response" element.
					XMLParser.parseInfoXML( this.outerClass, json_byte, "response" );

					// Order matters, because a reported error wins over any type. "nop" means in
					// sync. "full" or "incremental" means a sync is needed only when a size is
					// also present. For example, type "full" without size ends in STATE_ERROR.
					if ( SyncState.this.getError() != null ) {
						SyncState.this.setState( STATE_ERROR );

					}
					else if ( SyncState.this.getType() != null
							&& SyncState.this.getType().equalsIgnoreCase( "nop" ) ) {
						SyncState.this.setState( STATE_INSYNC );
					}
					else if ( SyncState.this.getType() != null
							&& ( SyncState.this.getType().equalsIgnoreCase( "full" )
									|| SyncState.this.getType().equalsIgnoreCase( "incremental" ) )
							&& SyncState.this.getSizeAsLong() != null ) {
						SyncState.this.setState( STATE_NEEDSYNC );

					}
					else {
						SyncState.this.setState( STATE_ERROR );
					}

				}
				catch ( SocketTimeoutException ste ) {
					// Timeouts and socket failures get their own state and, unlike STATE_ERROR,
					// are not sent to crashHandler below.
					SyncState.this.setState( STATE_SOCKETERROR );
				}
				catch ( SocketException se ) {
					SyncState.this.setState( STATE_SOCKETERROR );
				}
				catch ( Exception e ) {
					e.printStackTrace();
					String logMsg = e.getMessage();
					Log.e( LOG_TAG, ( logMsg != null ? logMsg : "Could not get error message" ) );
					SyncState.this.setState( STATE_ERROR );
					// The full stack trace is kept as the error text so that the report below
					// includes it.
					SyncState.this.error = Log.getStackTraceString( e );

				}
			}

			// send signal, work should be done...
			Message msg = new Message();
			msg.what = MSG_DONE;
			SyncState.this.mHandler.sendMessage( msg );

			if ( SyncState.this.getState() == STATE_ERROR ) {
				// The report includes the raw response, every request parameter sent and the error
				// text.
				StringBuilder log = new StringBuilder( "Sync State failed:\n" + json + "\n" );
				for ( Map.Entry<String, String> entry : params.entrySet() ) {
					String key = entry.getKey();
					String value = entry.getValue();
					log.append( key ).append( "=" ).append( value ).append( "\n" );
				}
				log.append( SyncState.this.getError() ).append( "\n" );
				SyncState.this.mContext.crashHandler.sendError( log.toString() );
			}

		}

	}

	/**
	 * Static, and holds the application only weakly, so pending messages do not keep it alive. If
	 * it has been collected, the message is dropped.
	 */
	private static class SyncStateHandler extends Handler {

		private final WeakReference<AppdialogApplication> mAppdialogApplication;

		public SyncStateHandler( AppdialogApplication app ) {
			this.mAppdialogApplication = new WeakReference<AppdialogApplication>( app );
		}

		@Override
		public void handleMessage( Message msg ) {
			AppdialogApplication mContext = mAppdialogApplication.get();
			if ( mContext != null ) {
				switch ( msg.what ) {
					case MSG_DONE:


						// The application is only told that the state is ready. It must read
						// getState and the other fields itself.
						mContext.stateChange( AppdialogApplication.STATE_SYNCSTATEREADY );

						break;
				}
			}
		}

	}

	private final SyncState.SyncStateHandler mHandler;
}
