package com.telneria.rosariservice.hotelinfo;

import java.util.Hashtable;
import java.util.Vector;

// Callbacks for the hotel information async tasks
public interface AsyncResponse {
    /**
     * Called on the UI thread with the "reponse" table from the info task.
     */
    void processInfoFinish(Hashtable<String, Object> result, boolean update, String variant_lang_push);
    /**
     * Vector order: type, saved path, parent folder, file name, unzip flag.
     */
    void processZipFinish(Vector result);
}
