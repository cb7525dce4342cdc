/*
 * Empty subclass of the support FileProvider that inherits all of its behaviour unchanged.
 */
package com.velraren.android;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
