package com.torvevia.fmconwayrl.Job;

/**
 * One sheet of the DRS history the server sends, shown as the server wrote it. JobID holds the
 * JSON "JobNo".
 */
public class DRSHistoryItem {
    public String ID;
    public String JobID;
    public String StartDate;
    public String EndDate;
}
