/*
 * Static base URLs for the JSON endpoint, the server root and uploaded images, all on one host.
 */
package com.telneria.rosariservice.installappupdater;

public class Utilities {

    public static String serverJson = "http://192.168.63.1:1111/json/server2.php";
    public static String server = "http://192.168.63.1:1111/";
    public static String serverimages = "http://192.168.63.1:1111/ipsobox/web/uploads/";

}
