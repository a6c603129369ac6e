/*
 * Subclasses FileProvider without changes, inheriting all of its behaviour.
 */
package com.torvevia.fmconwayrl.Core;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
