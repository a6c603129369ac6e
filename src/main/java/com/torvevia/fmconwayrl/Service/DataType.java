/*
 * Fixed integer codes that label kinds of captured images and signatures; the values are not
 * consecutive.
 */
package com.torvevia.fmconwayrl.Service;

public class DataType {
    public static final int DRSImage = 3;
    public static final int IncidentImage = 7;
    public static final int ProceedSignature = 14;
    public static final int WorkCompleteSignature = 15;
    public static final int DRSLocationImage = 16;
}
