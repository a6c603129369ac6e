/*
 * Holds summary fields for one DRS location; DRSEntity reads its NeedsMaterials flag.
 */
package com.torvevia.fmconwayrl.Database.DRS;

import java.util.Date;

public class DRSLocationOverview {
    public int ID;
    public String Location;
    public Date Start;
    public Date End;
    public int ItemCount;
    public boolean NeedsMaterials, NeedsItems;
    public String Status;
}
