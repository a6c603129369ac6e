/*
 * Pairs an image ID with its path in two private fields that have no accessors.
 */
package com.torvevia.fmconwayrl.Database.Images;

public class ImageThumb {

    private int ID;
    private String ImagePath;

}
