/*
 * Declares the one method the RSS task calls with its answer and update flag.
 */
package com.telneria.rosariservice;

import java.util.Hashtable;

// Callback of JsonRSStasks
public interface AsyncRSSResponse {
	void processRSSfinished(Hashtable<String, Object> result, boolean update);
}
