/*
 * Turns XML streams into ServerXMLInfo or SyncState objects. parse builds a DOM, closes the stream
 * and returns every element named rootTag. Each direct child element of such an element is then
 * routed by its tag name to one setter through the two set overloads. getInfos builds one object
 * per rootTag element, while parseInfoXML fills an existing SyncState from the first one only.
 * Tags without a case are ignored, and a tag that occurs twice keeps the value of the last one.
 */
package com.synoza.util;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads info.xml and the server's answers: each child element of the root is copied into the setter of
 * the same tag (Config.TAG_*). CDATA counts as text.
 */
public class XMLParser {

	private static final String LOG_TAG = "XMLParser";

	/** One ServerXMLInfo per rootTag element; null when the stream cannot be parsed or has no rootTag. */
	public static List<ServerXMLInfo> getInfos(InputStream in, String rootTag) {
		// Returned only when the loop completes, so a failure midway yields null rather than a
		// partial list.
		List<ServerXMLInfo> infos = new ArrayList<ServerXMLInfo>();
		try {
			// getElementsByTagName matches at any depth, in document order, so nested rootTag
			// elements are listed too.
			NodeList roots = parse(in, rootTag);
			for (int i = 0; i < roots.getLength(); i++) {
				ServerXMLInfo info = new ServerXMLInfo();
				for (Node child = roots.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
					// Only element children carry values. getTextContent joins all text below the
					// element, CDATA included, and trim drops the surrounding whitespace, so
					// <lang> de </lang> gives "de".
					if (child instanceof Element) {
						set(info, child.getNodeName(), child.getTextContent().trim());
					}
				}
				infos.add(info);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not parse <" + rootTag + ">: " + e.getLocalizedMessage());
			// Any failure, including input that is no XML, is logged and reported as null, the
			// same as finding nothing.
			return null;
		}
		// Callers need to test only for null, since an empty list is turned into null here.
		return infos.isEmpty() ? null : infos;
	}

	/** Copies the children of the first rootTag element into syncState; throws on input that is no XML. */
	public static void parseInfoXML(SyncState syncState, InputStream in, String rootTag) throws Exception {
		NodeList roots = parse(in, rootTag);
		// No rootTag element leaves syncState unchanged and raises nothing; only a parse failure
		// propagates.
		if (roots.getLength() > 0) {
			for (Node child = roots.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					set(syncState, child.getNodeName(), child.getTextContent().trim());
				}
			}
		}
	}

	private static NodeList parse(InputStream in, String rootTag) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(rootTag);
		} finally {
			// Closed in finally, so the stream is released whether parsing succeeds or throws;
			// callers cannot read it afterwards.
			in.close();
		}
	}

	/**
	 * Maps a tag to its ServerXMLInfo setter; values are handed over as the trimmed strings.
	 */
	private static void set(ServerXMLInfo info, String tag, String value) {
		switch (tag) {
			case Config.TAG_APP: info.setAppId(value); break;
			case Config.TAG_DATE: info.setDate(value); break;
			case Config.TAG_FULL: info.setLfsync(value); break;
			case Config.TAG_UUID: info.setUuid(value); break;
			case Config.TAG_USER: info.setUser(value); break;
			case Config.TAG_OTPKEY: info.setOtpKey(value); break;
			case Config.TAG_PATH: info.setPath(value); break;
			case Config.TAG_TYPE: info.setType(value); break;
			case Config.TAG_URL: info.setUrl(value); break;
			case Config.TAG_GCM: info.setFCMResponse(value); break;
			case Config.TAG_SERVER_PROTOCOL: info.setServerProtocol(value); break;
			case Config.TAG_SERVER_NAME: info.setServerName(value); break;
			case Config.TAG_SERVER_PATH: info.setServerPath(value); break;
			case Config.TAG_SERVER_FILE: info.setServerFile(value); break;
			case Config.TAG_SOCKET_SERVER_URL: info.setSocketServerUrl(value); break;
			case Config.TAG_SOCKET_SERVER_PATH: info.setSocketServerPath(value); break;
			case Config.TAG_LANG: info.setLang(value); break;
			case Config.TAG_LAZYLOAD: info.setLazyLoad(value); break;
			case Config.TAG_ASKWIFI: info.setAskWifi(value); break;
			case Config.TAG_ASKUMTS: info.setAskUmts(value); break;
			case Config.TAG_AUTOREFRESH: info.setAutoRefresh(value); break;
			case Config.TAG_WAKEUPREFRESH: info.setWakeUpRefresh(value); break;
			case Config.TAG_AUTOREFRESHSILENT: info.setAutoRefreshSilent(value); break;
			case Config.TAG_OFFLINERETENTION: info.setOfflineRetention(value); break;
			case Config.TAG_MAXUPLOADSIZE: info.setMaxUploadSize(value); break;
			case Config.TAG_HIDESOFTBUTTONS: info.setHideSoftbuttons(value); break;
			case Config.TAG_NFCREAD: info.setNfcread(value); break;
			case Config.TAG_CONVERSATIONCHECKHANDLER: info.setConversationCheckHandler(value); break;
			case Config.TAG_CONVERSATIONREPLYHANDLER: info.setConversationReplyHandler(value); break;
			case Config.TAG_CONVERSATIONREADHANDLER: info.setConversationReadHandler(value); break;
		}
	}

	/**
	 * The same routing for SyncState with its own tag set. TAG_TYPE, TAG_URL, TAG_PATH, TAG_DATE,
	 * TAG_UUID, TAG_APP and TAG_FULL appear in both maps, so one tag name fills the matching field
	 * in either object.
	 */
	private static void set(SyncState syncState, String tag, String value) {
		switch (tag) {
			case Config.TAG_TYPE: syncState.setType(value); break;
			case Config.TAG_SIZE: syncState.setSize(value); break;
			case Config.TAG_URL: syncState.setUrl(value); break;
			case Config.TAG_PATH: syncState.setPath(value); break;
			case Config.TAG_SHA: syncState.setSha1(value); break;
			case Config.TAG_EXPANDSIZE: syncState.setExpandSize(value); break;
			case Config.TAG_FORCE: syncState.setForce(value); break;
			case Config.TAG_LANDINGPAGE: syncState.setLandingPage(value); break;
			case Config.TAG_SCRIPT: syncState.setScript(value); break;
			case Config.TAG_ERROR: syncState.setError(value); break;
			case Config.TAG_SECRET: syncState.setSecret(value); break;
			case Config.TAG_DATE: syncState.setDate(value); break;
			case Config.TAG_UUID: syncState.setUuid(value); break;
			case Config.TAG_APP: syncState.setAppId(value); break;
			case Config.TAG_FULL: syncState.setLfsync(value); break;
		}
	}
}
