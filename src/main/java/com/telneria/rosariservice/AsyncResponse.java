/*
 * Callbacks through which the service's IPTV and landing page tasks hand back their results, one
 * method per kind of task. In rosariservice, each callback checks the answer, starts the next task
 * of its chain and, for landing steps, counts the step as finished.
 */
package com.telneria.rosariservice;

import java.util.Hashtable;
import java.util.Vector;

// Callbacks of the IPTV and landing page tasks. Each Hashtable holds "reponse" (the JSONObject, or
// an error string) and "method".
public interface AsyncResponse {
	// IPTV
	void processfinished(Hashtable<String, Object> result, boolean update, boolean switchcat);

	void processImgFinish(Vector result, boolean update, boolean switchcat);

	/**
	 * Ends the IPTV chain; a usable result here is what leads to the iptv broadcast.
	 */
	void processfinishedDownloadChannels(Hashtable<String, Object> result, String country);

	// landing page
	void processLandingfinished(Hashtable<String, Object> result, boolean update);

	void processLandingImgFinish(Hashtable result, boolean update);

	/**
	 * cattypes names the category that was asked for, and justservice is true for the steps the
	 * services command starts.
	 */
	void processfinishedDownloadApps(Hashtable<String, Object> result, String cattypes, boolean justservice);

	void processLandingImgSousCatFinish(Vector result, boolean justservice);

	/**
	 * souscatnumber is the row index of the subcategory in the apps answer.
	 */
	void processfinishedDownloadDetailElementsRadio(Hashtable<String, Object> result, String cattypes, int souscatnumber);

	void processLandingImgSousCatRadioFinish(Vector result);

	/**
	 * souscatnumber is the row index of the VOD subcategory in the apps answer.
	 */
	void processfinishedDownloadDetailElements(Hashtable<String, Object> result, String cattypes, int souscatnumber);

	void processLandingImgSousCatFilmFinish(Vector result);

	void processLandingImgAppsFinish(Vector result);

	/**
	 * The downloaded apk list is read from index 0 of the result.
	 */
	void processDownloadAppsFinish(Vector result);

	void processUIfinished(Hashtable<String, Object> result);

	void processBgfinished(Hashtable<String, Object> result);
}
