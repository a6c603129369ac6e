/*
 * Gathers the end-of-day readiness checks for the uncompleted day of the crew held in the stored
 * authentication token. create first fills in missing location end times on sheets whose job
 * cannot be found. It then runs seven count queries scoped to that day's ID and turns each zero
 * count into a passing flag, records each wagon's end checklist ID and sums a bonus from item
 * quantity times rate. validateDrs combines the flags and the checklist map into one answer, so it
 * needs an instance built by create, which fills that map.
 */
package com.torvevia.fmconwayrl.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationItemEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSMaterialBrandsEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Lookups.LocationStatusEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Utils.FMLogger;

import java.util.HashMap;
import java.util.List;

public class EndOfDay {
    /**
     * Each flag is true only when its count query found no offending rows and the day has at least
     * one sheet. A flag stays false if its query returns no row.
     */
    public boolean LocationsContainItems;
    public boolean LocationsFinished;
    public boolean LocationStatusesSet;
    public boolean DRSsFinished;
    public boolean MaterialsAdded;
    /**
     * Maps wagon ID to end checklist ID. A null or 0 value means that wagon has no end checklist yet.
     */
    public HashMap<Integer, Integer> vehicleChecklistsID;
    /**
     * Number of sheets linked to the day, or 0 if there are none.
     */
    public int DRSCount;
    /**
     * Sum of quantity times bonus rate over every item on the day's sheets, as worked out by
     * calculateBonusForToday.
     */
    public double EndOfDayBonus;

    /**
     * Precondition: vehicleChecklistsID must be set, as create does. An empty map counts as
     * complete, so a day with no wagons passes on the five flags alone.
     */
    public boolean validateDrs() {
        boolean allVehicleChecklistsComplete = true;
        for(Integer wagonId : vehicleChecklistsID.keySet()) {
            // An end checklist ID of 0 is treated the same as null, and the loop stops at the
            // first wagon that has none.
            if(vehicleChecklistsID.get(wagonId) == null || vehicleChecklistsID.get(wagonId) == 0) {
                allVehicleChecklistsComplete = false;
                break;
            }
        }

        return LocationsContainItems && LocationsFinished && LocationStatusesSet && DRSsFinished && MaterialsAdded && allVehicleChecklistsComplete;
    }

    /**
     * Only sheets whose JobID finds no job are touched. Each of their locations without an EndDate
     * is given the sheet's own EndDate.
     */
    private static void AutoCompleteLocationEndDates(SQLiteDatabase db) {
        List<DRSEntity> drsList = DRSEntity.getAll(db);

        for (DRSEntity d: drsList) {
            JobEntity job = JobEntity.get(d.JobID, db);

            if (job == null)
            {
                List<DRSLocationEntity> locations = DRSLocationEntity.getAll(d.ID, db);
                for (DRSLocationEntity l : locations) {
                    if (l.EndDate == null)
                        DRSLocationEntity.updateEndTime(l.ID, d.EndDate, db);
                }
            }
        }
    }

    public static EndOfDay create(Context context, SQLiteDatabase db) {

        try {
            // Failures here are logged and swallowed so the checks below still run. The summary
            // then reflects whatever end dates were already stored.
            AutoCompleteLocationEndDates(db);
        }
        catch (Exception e)
        {
            FMLogger.Error(e);
        }

        EndOfDay endOfDay;

        // Precondition: an uncompleted day must exist for the crew, because its ID scopes every
        // query below.
        TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(context).CrewID, db);

        String locationsWithoutItemsSql = "SELECT COUNT(*) AS Count FROM " + DRSLocationEntity.Entity + " l" +
                " INNER JOIN " + DRSEntity.Entity + " drs ON drs." + DRSEntity.COL_ID + " = l." + DRSLocationEntity.COL_DRSID +
                " LEFT JOIN (SELECT " + DRSLocationItemEntity.COL_LocationID +",COUNT(*) AS ItemCount FROM " + DRSLocationItemEntity.Entity

                + " GROUP BY " + DRSLocationItemEntity.COL_LocationID + ") I ON l." + DRSLocationEntity.COL_ID + " = I." + DRSLocationItemEntity.COL_LocationID
                + " LEFT JOIN (SELECT " + DRSLocationEntity.COL_ID + ", CASE WHEN SUM(CAST(ls." + LocationStatusEntity.COL_NeedsItems + " AS int)) > 0 THEN 1 ELSE 0 END" + " AS NeedsItems FROM " + DRSLocationEntity.Entity + " l"
                + " LEFT JOIN " + LocationStatusEntity.Entity + " ls ON ls." + LocationStatusEntity.COL_ID  + " = l." + DRSLocationEntity.COL_LocationStatusID
                + " GROUP BY " + DRSLocationEntity.COL_ID + ") N ON l." + DRSLocationEntity.COL_ID + " = N." + DRSLocationEntity.COL_ID
                + " WHERE COALESCE(N.NeedsItems,0) = 1 AND COALESCE(I.ItemCount,0) = 0 AND " + DRSEntity.COL_TodayID + " = ?";

        // Counts the locations on the day's sheets that still lack an EndDate.
        String unfinishedLocationsSql = "SELECT COUNT(*) AS Count FROM " + DRSLocationEntity.Entity + " l" +
                " INNER JOIN " + DRSEntity.Entity + " drs ON drs." + DRSEntity.COL_ID + " = l." + DRSLocationEntity.COL_DRSID +
                " WHERE l." + DRSLocationEntity.COL_EndDate + " IS NULL AND " +
                "drs." + DRSEntity.COL_TodayID + " = ?";

        String unfinishedDRSsSql = "SELECT COUNT(*) AS Count FROM " + DRSEntity.Entity
                + " WHERE " + DRSEntity.COL_EndDate + " IS NULL AND " +
                DRSEntity.COL_TodayID + " = ?";

        // This runs the same count as drsCountSql. Its result gates every flag, while the other
        // query's result is stored in DRSCount.
        String totalDrsCountSql = "SELECT COUNT(*) AS Count FROM " + DRSEntity.Entity
                + " WHERE " + DRSEntity.COL_TodayID + " = ?";

        // A location fails when its status ID is 0, or when its status requires a reason and
        // StatusReason is NULL.
        String locationStatusesSql = "SELECT COUNT(*) AS Count FROM " + DRSLocationEntity.Entity + " l" +
                " INNER JOIN " + DRSEntity.Entity + " drs ON drs." + DRSEntity.COL_ID + " = l." + DRSLocationEntity.COL_DRSID +
                " LEFT JOIN " + LocationStatusEntity.Entity + " ls ON ls." + LocationStatusEntity.COL_ID  + " = l." + DRSLocationEntity.COL_LocationStatusID +
                " WHERE (l." + DRSLocationEntity.COL_LocationStatusID + " = 0 OR (ls." + LocationStatusEntity.COL_ReasonRequired + " = 1 AND l." + DRSLocationEntity.COL_StatusReason + " IS NULL)) AND " +
                "drs." + DRSEntity.COL_TodayID + " = ?";

        // Counted per sheet, not per location: a sheet fails when any of its locations has a
        // status that needs materials and the sheet has no material-brand rows. For example, with
        // statuses of 1 and 0 the sum is 1, so NeedsMaterials is 1, and with no brand rows
        // MatCount coalesces to 0 and the sheet is counted.
        String materialsAddedSql = "SELECT COUNT(*) AS Count FROM " + DRSEntity.Entity + " d" +
                " LEFT JOIN (SELECT " + DRSMaterialBrandsEntity.COL_DrsID +",COUNT(*) AS MatCount FROM " + DRSMaterialBrandsEntity.Entity
                + " GROUP BY " + DRSMaterialBrandsEntity.COL_DrsID + ") M ON d." + DRSEntity.COL_ID + " = M." + DRSMaterialBrandsEntity.COL_DrsID
                + " LEFT JOIN (SELECT " + DRSLocationEntity.COL_DRSID + ", CASE WHEN SUM(CAST(ls." + LocationStatusEntity.COL_NeedsMaterials + " AS int)) > 0 THEN 1 ELSE 0 END" + " AS NeedsMaterials FROM " + DRSLocationEntity.Entity + " l"
                + " LEFT JOIN " + LocationStatusEntity.Entity + " ls ON ls." + LocationStatusEntity.COL_ID  + " = l." + DRSLocationEntity.COL_LocationStatusID
                + " GROUP BY " + DRSLocationEntity.COL_DRSID + ") N ON d." + DRSEntity.COL_ID + " = N." + DRSLocationEntity.COL_DRSID
                + " WHERE COALESCE(N.NeedsMaterials,0) = 1 AND COALESCE(M.MatCount,0) = 0 AND " + DRSEntity.COL_TodayID + " = ?";

        String drsCountSql = "SELECT COUNT(*) AS Count FROM " + DRSEntity.Entity +
                " WHERE " + DRSEntity.COL_TodayID + " = ?";

        // Each query binds the day's ID as its single parameter.
        Cursor locationsWithoutItemsCursor = db.rawQuery(locationsWithoutItemsSql, new String[]{String.valueOf(today.ID)});
        Cursor unfinishedLocationsCursor = db.rawQuery(unfinishedLocationsSql, new String[]{String.valueOf(today.ID)});
        Cursor materialsAddedCursor = db.rawQuery(materialsAddedSql, new String[]{String.valueOf(today.ID)});
        Cursor unfinishedDRSsCursor = db.rawQuery(unfinishedDRSsSql, new String[]{String.valueOf(today.ID)});
        Cursor totalDrsCountCursor = db.rawQuery(totalDrsCountSql, new String[]{String.valueOf(today.ID)});
        Cursor locationStatusesCursor = db.rawQuery(locationStatusesSql, new String[]{String.valueOf(today.ID)});
        Cursor drsCountCursor = db.rawQuery(drsCountSql, new String[]{String.valueOf(today.ID)});

        try {
            endOfDay = new EndOfDay();
            boolean todaysSheetExists = false;
            // A day with no sheets fails every flag, even though each offending count would be 0,
            // so an empty day cannot pass validateDrs.
            if (totalDrsCountCursor.moveToFirst()) {
                if (totalDrsCountCursor.getInt(totalDrsCountCursor.getColumnIndex("Count")) > 0)
                    todaysSheetExists = true;
            }
            if (locationsWithoutItemsCursor.moveToFirst()) {
                endOfDay.LocationsContainItems = locationsWithoutItemsCursor.getInt(locationsWithoutItemsCursor.getColumnIndex("Count")) == 0 && todaysSheetExists;
            }
            if (unfinishedLocationsCursor.moveToFirst()) {
                endOfDay.LocationsFinished = unfinishedLocationsCursor.getInt(unfinishedLocationsCursor.getColumnIndex("Count")) == 0 && todaysSheetExists;
            }
            if (unfinishedDRSsCursor.moveToFirst()) {
                endOfDay.DRSsFinished = unfinishedDRSsCursor.getInt(unfinishedDRSsCursor.getColumnIndex("Count")) == 0 && todaysSheetExists;
            }
            if (locationStatusesCursor.moveToFirst()) {
                endOfDay.LocationStatusesSet = locationStatusesCursor.getInt(locationStatusesCursor.getColumnIndex("Count")) == 0 & todaysSheetExists;
            }
            if (materialsAddedCursor.moveToFirst()) {
                endOfDay.MaterialsAdded = (materialsAddedCursor.getInt(materialsAddedCursor.getColumnIndex("Count")) == 0) && todaysSheetExists;
            }
            if (drsCountCursor.moveToFirst()) {
                endOfDay.DRSCount = drsCountCursor.getInt(drsCountCursor.getColumnIndex("Count"));
            }
            endOfDay.vehicleChecklistsID = new HashMap<>();

            // If two rows share a WagonID, the later row's checklistEndID replaces the earlier one
            // in the map.
            for(DRSWagonEntity w : today.getVehicles(db)) {
                endOfDay.vehicleChecklistsID.put(w.WagonID, w.checklistEndID);
            }

            // Runs inside the try, so the cursors are still closed if the bonus lookup throws.
            endOfDay.EndOfDayBonus = calculateBonusForToday(today.ID, db);
        } finally {
            locationsWithoutItemsCursor.close();
            unfinishedLocationsCursor.close();
            materialsAddedCursor.close();
            unfinishedDRSsCursor.close();
            totalDrsCountCursor.close();
            locationStatusesCursor.close();
            drsCountCursor.close();
        }

        return endOfDay;
    }

    /**
     * Walks from sheet to location to item and adds Quantity times BonusRate for each item whose
     * road-lining row is found. Item IDs with no matching row add nothing. For example, 12 of an
     * item at rate 2 plus 5 of an item at rate 0 gives 24. Rows that existed before the version 9
     * upgrade hold rate 0 from the column default.
     */
    public static double calculateBonusForToday(int todayId, SQLiteDatabase db) {
        double total = 0;

        List<DRSEntity> sheets = DRSEntity.getTodaysSheets(todayId, db);
        for(DRSEntity drs : sheets) {
            List<DRSLocationEntity> locations = DRSLocationEntity.getAll(drs.ID, db);
            for(DRSLocationEntity location : locations) {
                List<DRSLocationItemEntity> items = DRSLocationItemEntity.getAll(location.ID, db);
                for(DRSLocationItemEntity item : items) {
                    RoadLiningItemEntity roadLiningItem = RoadLiningItemEntity.get(item.ItemID, db);

                    if(roadLiningItem != null) {
                        total += (item.Quantity * roadLiningItem.BonusRate);
                    }
                }
            }
        }

        return total;
    }
}
