package com.telneria.rosariservice;

import java.util.Hashtable;

// Callbacks of JsonBouquetstasks and JsonBouquetsChannelstasks
public interface AsyncBouquetResponse {
	void processBouquetsfinished(Hashtable<String, Object> result, boolean update, boolean reboot);

	/** result is null when the RPC call failed. */
	void processBouquetsChannelsfinished(Hashtable<String, Object> result, boolean update, boolean reboot);
}
