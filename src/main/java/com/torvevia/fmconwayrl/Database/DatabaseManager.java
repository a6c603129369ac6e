/*
 * Opens and maintains the app's local SQLite database through Android's SQLiteOpenHelper. A fresh
 * install builds every table in onCreate by handing the connection to each entity's static
 * createTable. An existing database with a lower stored version is brought forward column by
 * column in onUpgrade, and ColumnExists lets each step skip columns that are already present. Each
 * instance tags itself with a random UUID so the debug log can pair every open with its close, and
 * foreign key enforcement is switched on each time a connection opens.
 */
package com.torvevia.fmconwayrl.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torvevia.fmconwayrl.Database.Checklists.ChecklistAnswerEntity;
import com.torvevia.fmconwayrl.Database.Checklists.ChecklistEntity;
import com.torvevia.fmconwayrl.Database.Checklists.ChecklistQuestionEntity;
import com.torvevia.fmconwayrl.Database.Crew.CrewEntity;
import com.torvevia.fmconwayrl.Database.Crew.CrewStaffEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationItemEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSMaterialBrandsEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSUnproductiveTimeEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;
import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.Database.Jobs.BofQEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobStaffEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobVehicleEntity;
import com.torvevia.fmconwayrl.Database.Lookups.DisclaimerEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetActionEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetApplicationEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetColourEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetDescriptionEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetMaterialEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetMeasurementEntity;
import com.torvevia.fmconwayrl.Database.Lookups.ItemTypeEntity;
import com.torvevia.fmconwayrl.Database.Lookups.LocationStatusEntity;
import com.torvevia.fmconwayrl.Database.Lookups.MaterialBrandEntity;
import com.torvevia.fmconwayrl.Database.Lookups.OperationalTypesEntity;
import com.torvevia.fmconwayrl.Database.Lookups.ProcessTypeEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfaceConditionEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfacePreparationEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfaceTypeEntity;
import com.torvevia.fmconwayrl.Database.Lookups.TrafficManagementEntity;
import com.torvevia.fmconwayrl.Database.Lookups.UnitEntity;
import com.torvevia.fmconwayrl.Database.Lookups.UnproductiveReasonEntity;
import com.torvevia.fmconwayrl.Database.Lookups.WeatherEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentAnswerEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentQuestionEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentSignatureEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistAnswerEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistQuestionsEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistSignatureEntity;
import com.torvevia.fmconwayrl.Database.Vehicles.VehicleEntity;
import com.torvevia.fmconwayrl.Database.Vehicles.VehicleTypeEntity;
import com.torvevia.fmconwayrl.Job.BriefingAnswerEntity;
import com.torvevia.fmconwayrl.Job.BriefingQuestionEntity;
import com.torvevia.fmconwayrl.Job.JobBriefingSheet;
import com.torvevia.fmconwayrl.Job.JobDocument;
import com.torvevia.fmconwayrl.Job.OrderDocument;

import java.util.UUID;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade with
     * the stored older number on the next open, so each bump needs a matching oldVersion block
     * below and the same column in the entity's createTable, because new installs run only
     * onCreate.
     */
    static final int databaseVersion = 9;

    /**
     * Random per-instance tag used in the "DMS" log lines, so several helpers open at the same
     * moment can be told apart.
     */
    UUID _uuid;
    public DatabaseManager(Context context) {
        // No file is opened here; SQLiteOpenHelper creates or upgrades the database lazily on the
        // first getReadableDatabase or getWritableDatabase call.
        super(context, "fmconwayrl.db", null, databaseVersion);
        _uuid = UUID.randomUUID();
        Log.d("DMS", _uuid.toString() + " opened");
    }

    @Override
    public synchronized void close() {
        // The held connection is closed before logging, so the "closed" line marks a completed
        // close for the same UUID that logged "opened".
        super.close();
        Log.d("DMS", _uuid.toString() + " closed");
    }

    /**
     * Runs only when the file has no schema yet, and the helper then records databaseVersion, so
     * onUpgrade is never applied to a new database. A table added later must appear both here and
     * as an upgrade step so new and upgraded installs end with the same schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        BofQEntity.createTable(db);
        ChecklistEntity.createTable(db);
        ChecklistAnswerEntity.createTable(db);
        ChecklistQuestionEntity.createTable(db);
        CrewEntity.createTable(db);
        CrewStaffEntity.createTable(db);
        DisclaimerEntity.createTable(db);
        DRSEntity.createTable(db);
        DRSLocationEntity.createTable(db);
        DRSLocationItemEntity.createTable(db);
        DRSUnproductiveTimeEntity.createTable(db);
        DRSWagonEntity.createTable(db);
        FacetActionEntity.createTable(db);
        FacetApplicationEntity.createTable(db);
        FacetColourEntity.createTable(db);
        FacetDescriptionEntity.createTable(db);
        MaterialBrandEntity.createTable(db);
        DRSMaterialBrandsEntity.createTable(db);
        FacetMaterialEntity.createTable(db);
        FacetMeasurementEntity.createTable(db);
        GlobalsEntity.createTable(db);
        ImageEntity.createTable(db);
        IncidentEntity.createTable(db);
        ItemTypeEntity.createTable(db);
        UnitEntity.createTable(db);
        JobEntity.createTable(db);
        JobStaffEntity.createTable(db);
        JobVehicleEntity.createTable(db);
        JobBriefingSheet.createTable(db);
        OrderDocument.createTable(db);
        JobDocument.createTable(db);
        LocationStatusEntity.createTable(db);
        LogEntity.createTable(db);
        ProcessTypeEntity.createTable(db);
        RiskAssessmentAnswerEntity.createTable(db);
        BriefingQuestionEntity.createTable(db);
        BriefingAnswerEntity.createTable(db);
        RiskAssessmentEntity.createTable(db);
        RiskAssessmentSignatureEntity.createTable(db);
        RiskAssessmentQuestionEntity.createTable(db);
        RoadLiningItemEntity.createTable(db);
        StaffEntity.createTable(db);
        SurfaceTypeEntity.createTable(db);
        TodayCrewEntity.createTable(db);
        TodayEntity.createTable(db);
        UnproductiveReasonEntity.createTable(db);
        VehicleChecklistAnswerEntity.createTable(db);
        VehicleChecklistEntity.createTable(db);
        VehicleChecklistQuestionsEntity.createTable(db);
        VehicleChecklistSignatureEntity.createTable(db);
        VehicleEntity.createTable(db);
        VehicleTypeEntity.createTable(db);
        WeatherEntity.createTable(db);
        SurfaceConditionEntity.createTable(db);
        SurfacePreparationEntity.createTable(db);
        TrafficManagementEntity.createTable(db);
        OperationalTypesEntity.createTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign key enforcement per connection, off by default, so it is set on
        // every open. onOpen runs after onCreate or onUpgrade, so enforcement applies to later
        // statements and not to the schema steps themselves.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Each block runs when the stored version is below the version that introduced it. For
     * example, a database at version 5 opened by this code runs the blocks for 6, 7, 8 and 9 in
     * order, while one at version 1 runs all eight.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All steps share one transaction. If any statement throws, setTransactionSuccessful is
        // skipped, endTransaction rolls back every step of this upgrade and the error reaches
        // the caller opening the database.
        db.beginTransaction();

        try {
            if(oldVersion < 2) {
                // One probe guards the pair: when ArriveTime is already present, both ALTER
                // statements are skipped.
                if(!ColumnExists(db, DRSLocationEntity.Entity, DRSLocationEntity.COL_ArriveTime)) {
                    db.execSQL("ALTER TABLE " + DRSLocationEntity.Entity + " ADD COLUMN " + DRSLocationEntity.COL_ArriveTime + " INTEGER;");
                    db.execSQL("ALTER TABLE " + DRSLocationEntity.Entity + " ADD COLUMN " + DRSLocationEntity.COL_LeftTime + " INTEGER;");
                }
            }

            if(oldVersion < 3) {
                // A single probe on StartFuel gates all five columns across three tables, so they
                // are added together or not at all.
                if(!ColumnExists(db, VehicleChecklistEntity.Entity, VehicleChecklistEntity.COL_StartFuel)) {
                    // SQLite requires a non-null DEFAULT when ALTER TABLE adds a NOT NULL column,
                    // and that default fills existing rows with 0. The two job-vehicle fuel
                    // columns are nullable, so existing rows get NULL there.
                    db.execSQL("ALTER TABLE " + VehicleChecklistEntity.Entity + " ADD COLUMN " + VehicleChecklistEntity.COL_StartFuel + " INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE " + VehicleChecklistEntity.Entity + " ADD COLUMN " + VehicleChecklistEntity.COL_EndFuel + " INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE " + JobVehicleEntity.Entity + " ADD COLUMN " + JobVehicleEntity.COL_StartFuel + " INTEGER;");
                    db.execSQL("ALTER TABLE " + JobVehicleEntity.Entity + " ADD COLUMN " + JobVehicleEntity.COL_EndFuel + " INTEGER;");
                    db.execSQL("ALTER TABLE " + VehicleEntity.Entity + " ADD COLUMN " + VehicleEntity.COL_Fuel + " INTEGER NOT NULL DEFAULT 0;");
                }

            }

            if(oldVersion < 4) {
                if(!ColumnExists(db, JobBriefingSheet.Entity, JobBriefingSheet.COL_RAMSlink)){
                    // Existing briefing sheets receive the empty-string default, which keeps the
                    // new column within its NOT NULL rule.
                    db.execSQL("ALTER TABLE " + JobBriefingSheet.Entity + " ADD COLUMN " + JobBriefingSheet.COL_RAMSlink + " TEXT NOT NULL DEFAULT '';");
                }
            }

            if(oldVersion < 5){
                // The job and sheet tables are probed separately here, so either column can be
                // added without the other.
                if(!ColumnExists(db, JobEntity.Entity, JobEntity.COL_CustomerOrderNo)) {
                   db.execSQL("ALTER TABLE " + JobEntity.Entity + " ADD COLUMN " + JobEntity.COL_CustomerOrderNo + " TEXT;");
                }

                if(!ColumnExists(db, DRSEntity.Entity, DRSEntity.COL_CustomerOrderNo)) {
                    db.execSQL("ALTER TABLE " + DRSEntity.Entity + " ADD COLUMN " + DRSEntity.COL_CustomerOrderNo + " TEXT;");
                }
            }

            if(oldVersion < 6) {
                if(!ColumnExists(db, DRSEntity.Entity, DRSEntity.COL_TodayDate)) {
                    db.execSQL("ALTER TABLE " + DRSEntity.Entity + " ADD COLUMN " + DRSEntity.COL_TodayDate + " INTEGER;");
                }
            }

            if(oldVersion < 7) {
                if(!ColumnExists(db, OperationalTypesEntity.Entity, OperationalTypesEntity.COL_ORDER)) {
                    db.execSQL("ALTER TABLE " + OperationalTypesEntity.Entity + " ADD COLUMN " + OperationalTypesEntity.COL_ORDER + " INTEGER NOT NULL DEFAULT 0;");
                }
            }

            if(oldVersion < 8){
                if(!ColumnExists(db, JobEntity.Entity, JobEntity.COL_TermOfMaintenance)){
                    db.execSQL("ALTER TABLE " + JobEntity.Entity + " ADD COLUMN " + JobEntity.COL_TermOfMaintenance + " INTEGER NOT NULL DEFAULT 0;");
                }
            }

            if(oldVersion < 9){
                if(!ColumnExists(db, RoadLiningItemEntity.Entity, RoadLiningItemEntity.COL_BonusRate)){
                    db.execSQL("ALTER TABLE " + RoadLiningItemEntity.Entity + " ADD COLUMN " + RoadLiningItemEntity.COL_BonusRate + " INTEGER NOT NULL DEFAULT 0;");
                }
            }

            // Reached only when every step succeeded. Without this call, endTransaction discards
            // all columns added in this upgrade.
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            // The exception is logged and rethrown, so the failed upgrade still surfaces to the
            // caller and the stored version stays unchanged for another attempt on the next open.
            Log.e("Database Manager", e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    public boolean ColumnExists(SQLiteDatabase db, String table, String column) {
        // table_info returns one row per column, with the column's name in the "name" field.
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);

        if(c.moveToFirst()) {
            do {
                if(c.getString(c.getColumnIndex("name")).equals(column)) {
                    // The cursor is closed before the early return, because the close after the
                    // loop is not reached on this path.
                    c.close();
                    return true;
                }
            } while(c.moveToNext());
        }

        c.close();
        return false;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Delegates unchanged; the first call on a helper is what triggers onCreate or onUpgrade.
        return super.getReadableDatabase();
    }
}
