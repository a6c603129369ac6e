/*
 * Checks the installed build against a version number fetched from the server, and downloads and
 * launches the installer for a newer APK. Both operations run the network call in an AsyncTask and
 * handle the result in onPostExecute on the main thread. updateAvailable reports through exactly
 * one OnUpdateCheck callback. downloadUpdate writes to a fixed cache path that its own installer
 * step reads back.
 */
package com.torvevia.fmconwayrl.Service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torvevia.fmconwayrl.Core.TApplication;

import java.io.File;

public class ApplicationUpdater
{
    public interface OnUpdateCheck {
        void updateAvailable();
        void upToDate();
        void onError();
    }

    /**
     * Reads the installed versionCode first. If that lookup or starting the task throws, onError
     * is called right away, before any network work.
     */
    public static void updateAvailable(final Context context, final OnUpdateCheck onUpdateCheck) {
        try {
            PackageManager manager = context.getPackageManager();
            final PackageInfo pInfo = manager.getPackageInfo(
                    context.getPackageName(), 0);

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    ServiceManager service = new ServiceManager(context);
                    // Any exception from the server call becomes a null result, which
                    // onPostExecute turns into onError.
                    try {
                        return service.getServerVersion();
                    } catch (Exception e) {
                        e.printStackTrace();
                        TApplication.LogError(e, context);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Object o) {
                    if (o != null) {
                        // The comparison is strict: installed 12 and server 13 gives
                        // updateAvailable, while 13 and 13, or 14 and 13, give upToDate.
                        if(pInfo.versionCode < (Integer) o){
                            onUpdateCheck.updateAvailable();
                        }else{
                            onUpdateCheck.upToDate();
                        }
                    }else{
                        onUpdateCheck.onError();
                    }
                    super.onPostExecute(o);
                }
            }.execute();
        } catch (Exception e) {
            onUpdateCheck.onError();
        }
    }

    public static void downloadUpdate(final Activity context){
        // The download and the installer Uri are both built from this one string, so they always
        // point at the same file.
        final String fileLocation = context.getCacheDir()+"/LR/download/";

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                ServiceManager service = new ServiceManager(context);
                try {
                    service.downloadAPK(fileLocation, "app.apk", context);
                }catch(Exception e){
                    TApplication.LogError(e, context);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if((boolean)o){
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    File f = new File(fileLocation + "app.apk");
                    // The authority is the package name plus ".FileProvider"; getUriForFile throws
                    // if no FileProvider with that authority covers this cache path.
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".FileProvider", f);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read grant lets the package installer open the content Uri, which it
                    // could not read as a plain file path.
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                }else{
                    Toast.makeText(context, "Failed to download update.", Toast.LENGTH_LONG).show();
                    // On failure the message is shown and then the whole process ends.
                    System.exit(0);
                }
            }
        }.execute();
    }
}
