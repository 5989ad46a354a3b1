/*
 * Replaces the process-wide uncaught exception handler with a singleton that turns a crash into a
 * report and then shuts the app down. init must run first with the ZXApplication instance, because
 * the handler uses that context for system services, for the report and for the list of open
 * activities. In publish mode a crash only clears notifications. Otherwise the report is built,
 * written to a timestamped file under Constants.DIR_BUG_REPORT and shown in BugReportActivity. In
 * both cases the handler then finishes the open activities and kills the process.
 */
package com.dorrotix.mobile.bugreport;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorrotix.mobile.Config;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.ZXApplication;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.StatisticsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
    /**
     * Timestamp pattern for report file names, giving
     * crash-<year>-<month>-<day>-<hour>-<minute>-<second>.txt.
     */
    public static final String CRASH_DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";
    private static CrashHandler sInstance = new CrashHandler();
    private String path = Constants.DIR_BUG_REPORT;
    /**
     * Handler that was installed before init; it is used only when the exception is null outside
     * publish mode.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler(){}

    public static CrashHandler getInstance() {
        return sInstance;
    }

    /**
     * init crash handler, set the default uncaught exception handler
     * @param ctx
     */
    public void init(Context ctx) {
        mContext = ctx;
        // The previous handler is captured before this one replaces it, so it can still be reached
        // afterwards.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (Config.mode == Config.Mode.publish) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } else {
            if (ex == null && mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            } else {
                Date date = new Date();
                String crashReport = getCrashReport(mContext, date, ex);

                String fileName = save2File(crashReport, date);

                Intent intent = new Intent(mContext, BugReportActivity.class);
                intent.putExtra("crash_info", crashReport);
                // The path extra is added only when the file was written, so BugReportActivity
                // shows the failure message otherwise.
                if (!TextUtils.isEmpty(fileName)) {
                    intent.putExtra("path", path + File.separator + fileName);
                }
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            ex.printStackTrace();
        }
        exitApp(mContext);
    }

    /**
     * finish pushed activities except MainActivity, then kill the process
     */
    private void exitApp(Context context){
        // The cast requires that init received the ZXApplication instance. MainActivity is not
        // finished here, but the process kill below ends it along with everything else.
        List<Activity> activities = ((ZXApplication) context).getPushedActivity();
        for(Activity act : activities){
            if(act != null && act.getClass() != MainActivity.class) {
                act.finish() ;
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private String getCrashReport(Context ctx, Date date, Throwable ex) {
        StringBuffer exceptionStr = new StringBuffer();
        // If the lookup fails, the package name, version code and version name lines are left
        // empty, and the report is still built.
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        exceptionStr.append("Date: ").append(StatisticsUtils.getTimeString("yyyy/MM/dd HH:mm:ss", date)).append("\n");
        exceptionStr.append("Package Name:").append(packageInfo != null ? packageInfo.packageName : "").append("\n");
        exceptionStr.append("Version Code: ").append(packageInfo != null ? packageInfo.versionCode : "").append("\n");
        exceptionStr.append("Version Name: ").append(packageInfo != null ? packageInfo.versionName : "").append("\n");
        exceptionStr.append("Model Name: ").append(Build.MODEL).append("\n");
        exceptionStr.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
        exceptionStr.append("Resolution: ").append(StatisticsUtils.getResolution(ctx)).append("\n");
        exceptionStr.append("Mode: ").append(Config.mode.toString()).append("\n\n");
        exceptionStr.append("Exception: " + ex.getMessage() + "\n");
        exceptionStr.append(Log.getStackTraceString(ex));
        return exceptionStr.toString();
    }

    private File mkdirIfNeeded() {
        // A plain file at the report path is deleted and replaced with a directory. The method
        // returns null whenever there is still no directory afterwards, for example when mkdirs
        // fails.
        File folder = new File(this.path);
        if (!folder.exists()) {
            folder.mkdirs();
            LogUtils.Log("mkdirs=" + this.path);
        } else {
            if (folder.isFile()) {
                folder.delete();
                folder.mkdirs();
                LogUtils.Log("delete & mkdirs=" + this.path);
            }
        }

        if (!folder.exists() || !folder.isDirectory()) {
            folder = null;
        }
        return folder;
    }

    private String save2File(String crashReport, Date date) {
        String time = StatisticsUtils.getTimeString(CRASH_DATE_FORMAT, date);
        File folder = mkdirIfNeeded();
        if (folder == null) {
            LogUtils.Log("mkdirs[" + this.path + "] faild!");
        } else {
            // Only the bare name is returned; the caller joins it with path to build the extra it
            // passes on.
            final String filename = "crash-" + time + ".txt";
            LogUtils.Log("save2File=" + filename);

            try {
                File fullName = new File(folder,filename);
                // A file with the same name, as from a second crash within the same second, is
                // truncated and overwritten.
                FileOutputStream trace = new FileOutputStream(fullName);
                try {
                    trace.write(crashReport.getBytes());
                } finally {
                    // close runs even if write fails; either failure falls to the catches below,
                    // and the method returns null.
                    trace.close();
                }
                return filename;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
