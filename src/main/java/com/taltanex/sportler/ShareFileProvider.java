/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.taltanex.sportler;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {}
