/*
 * Declares an empty class with no fields or methods.
 */
package com.telneria.rosariservice.appupdater.service;

public class Utilities {
}
