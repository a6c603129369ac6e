/*
 * Holds the subset of job columns read by JobEntity's overview queries; JobNo carries the JobID
 * column.
 */
package com.torvevia.fmconwayrl.Database.Jobs;

import java.util.Date;

public class JobOverview {

    public int JobNo;
    public int CrewID;
    public int OrderID;
    public String Customer;
    public String Site;
    public Date StartDate;
    public Date EndDate;
    public String OrderNo;
    public String Notes;
    public String Materials;
    public boolean TermMaintenance;
}
