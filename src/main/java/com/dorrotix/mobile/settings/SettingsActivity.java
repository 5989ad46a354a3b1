/*
 * Settings screen that keeps two mobile-network video toggles in the private "config" preferences,
 * shows and clears the cache directory's size, runs an update check, and offers logout plus links
 * to feedback, about and QR scanning. initView reads the stored toggles from sp, so sp must be set
 * before initView runs. Turning a toggle on only opens a confirmation dialog, and true is written
 * only when the user confirms. Turning a toggle off writes false at once. The login and logout
 * callbacks show or hide the logout row.
 */
package com.dorrotix.mobile.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cy.zxing.ScanQRActivity;
import com.dorrotix.mobile.Config;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.IUserLogListener;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.ZXApplication;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.material.widget.PreferenceCheckBox;
import com.dorrotix.mobile.material.widget.PreferenceNormal;
import com.dorrotix.mobile.update.MyAutoUpdate;
import com.dorrotix.mobile.utils.SDCardUtils;
import com.dorrotix.mobile.utils.SharedPreferenceUtils;
import com.dorrotix.mobile.utils.StatisticsUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.io.File;

public class SettingsActivity extends BaseAnimationActivity implements PreferenceCheckBox.OnLPreferenceSwitchListener,
        View.OnClickListener, IUserLogListener {

    /**
     * Type codes passed to showNetWorkTipsDialog; any value other than PLAY_IN_MOBILE_NETWORK is
     * handled as the download toggle.
     */
    private static final int PLAY_IN_MOBILE_NETWORK = 0;
    private static final int DOWNLOAD_IN_MOBILE_NETWORK = 1;

    /**
     * Kept as a field so the update-check callback in doUpdate can dismiss the dialog that
     * doUpdate showed.
     */
    ProgressDialog progressDialog;
    private LImageButton leftBtn, rightBtn;
    private TextView titleText;

    /**
     * Starts this screen from any context without extras.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    PreferenceCheckBox mPlayInMobileNetworkCheckBox;
    PreferenceCheckBox mDownloadInMobileNetworkCheckBox;
    PreferenceNormal mClearCache;
    PreferenceNormal mFeedback;
    PreferenceNormal mAbout;
    PreferenceNormal mUpdate;
    PreferenceNormal mLogout;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened first, before the layout and superclass setup, so it is non-null whenever
        // initView reads the toggle states.
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();

        leftBtn = (LImageButton) findViewById(R.id.btn_left);
        rightBtn = (LImageButton) findViewById(R.id.btn_right);
        titleText = (TextView) findViewById(R.id.tv_title);

        mPlayInMobileNetworkCheckBox = (PreferenceCheckBox) findViewById(R.id.settings_play_video_in_mobile_network);
        // A missing key reads as false, so both mobile-network toggles start off when nothing has
        // been saved.
        mPlayInMobileNetworkCheckBox.setChecked(sp.getBoolean(SettingsKeys.PLAY_VIDEO_IN_MOBILE_NETWORK, false));

        mDownloadInMobileNetworkCheckBox = (PreferenceCheckBox) findViewById(R.id.settings_download_video_in_mobile_network);
        mDownloadInMobileNetworkCheckBox.setChecked(sp.getBoolean(SettingsKeys.DOWNLOAD_VIDEO_IN_MOBILE_NETWORK,
                false));
        mClearCache = (PreferenceNormal) findViewById(R.id.settings_clear_cache);
        updateCacheSize();
        mFeedback = (PreferenceNormal) findViewById(R.id.settings_feedback);
        mAbout = (PreferenceNormal) findViewById(R.id.settings_about);
        mUpdate = (PreferenceNormal) findViewById(R.id.settings_update);
        // The "new version" badge comes from a flag stored through SharedPreferenceUtils, not from
        // sp; doUpdate clears that flag when a check finds no newer version.
        mUpdate.setNewStatus(SharedPreferenceUtils.getPreferenceBoolean(this, "update_new", false));
        // Any mode other than publish appends a space and the mode's toString after the version
        // name, so test builds show which mode they run in.
        mUpdate.setSummary("当前版本：" + StatisticsUtils.getVersionName(this)
                + (Config.mode == Config.Mode.publish ? "" : " " + Config.mode.toString()));

        // Listeners are attached only after the stored states are applied, so the initial
        // setChecked calls above run before this activity is registered.
        mPlayInMobileNetworkCheckBox.setOnCheckedChangeListener(this);
        mDownloadInMobileNetworkCheckBox.setOnCheckedChangeListener(this);
        mClearCache.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        mUpdate.setOnClickListener(this);
        findViewById(R.id.settings_scan_qr).setOnClickListener(this);
        mLogout = (PreferenceNormal) findViewById(R.id.settings_logout);
        mLogout.setOnClickListener(this);

        // Hides the logout row when no user is logged in; onLogin and onLogout change its
        // visibility later.
        if (!UserInfo.getInstance().isLogin()) {
            mLogout.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the unused right button's layout space.
        rightBtn.setVisibility(View.INVISIBLE);
        titleText.setText(R.string.settings);
        leftBtn.setOnClickListener(this);
    }

    /**
     * Routes clicks from the preference rows, the QR row and the back button; any other id is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.settings_clear_cache:
            showCleanCacheDialog();
            break;
        case R.id.settings_scan_qr:
            ScanQRActivity.startScanQRActivity(this);
            break;
        case R.id.settings_feedback:
            ContactUSActivity.startSelf(this);
            break;
        case R.id.settings_update:
            doUpdate();
            break;
        case R.id.settings_about:
            AboutActivity.startSelf(this);
            break;
        case R.id.settings_logout:
            showLogoutDialog();
            break;
        case R.id.btn_left:
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * Logout happens only through the positive button; the negative button just closes the dialog.
     */
    private void showLogoutDialog() {
        LAlertDialog.Builder builder = new LAlertDialog.Builder(this);
        builder.setTitle("退出");
        builder.setMessage("确定要退出当前账号？");
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logout();
            }
        });
        LAlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * Clears the user session, hides the logout row by calling onLogout(true) directly, and then
     * runs the application-level logout.
     */
    private void logout() {
        UserInfo.getInstance().logout(this);
        onLogout(true);
        ZXApplication.getInstance().logout(this);
    }

    /**
     * Shows a progress dialog and then starts the check with a Handler created on the calling
     * thread. The callback dismisses the dialog whatever the result. Only the "no new version"
     * case resets the badge, clears the stored flag and shows a toast. When a newer version
     * exists, this method does not change the badge.
     */
    private void doUpdate() {
        progressDialog = DialogFactory.showProgressDailog(this, "正在检查更新，请稍候...");
        progressDialog.show();
        new MyAutoUpdate(this, new Handler()).check(new MyAutoUpdate.CheckCompletedListener() {

            @Override
            public void onCheckCompleted(boolean hasNewVersion) {
                progressDialog.dismiss();
                if (!hasNewVersion) {
                    // Posting to the mUpdate view runs the badge update, the preference write and
                    // the toast on the main thread, whichever thread delivered the callback.
                    mUpdate.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNewVersionState(false);
                            SharedPreferenceUtils.putPreferenceBoolean(SettingsActivity.this,
                                    "update_new", false);
                            Toast.makeText(SettingsActivity.this, "已经是最新版啦", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts setNewStatus to the view's thread so any thread can call this method; the posted
     * runnable reads the final hasNew value.
     */
    private void updateNewVersionState(final boolean hasNew) {
        mUpdate.post(new Runnable() {
            @Override
            public void run() {
                mUpdate.setNewStatus(hasNew);
            }
        });
    }

    /**
     * Cache deletion runs only on the positive button; after the delete, the cache size is
     * refreshed before the dialog closes.
     */
    private void showCleanCacheDialog() {
        LAlertDialog.Builder builder = new LAlertDialog.Builder(this);
        builder.setTitle("清除缓存");
        builder.setMessage("确定要清除所有缓存？");
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanCache();
                dialog.dismiss();
            }
        });
        LAlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * Fills the settings_cache_size string resource with the size text that SDCardUtils computes
     * for Constants.DIR_CACHE.
     */
    private void updateCacheSize() {
        mClearCache.setSummary(getResources().getString(R.string.settings_cache_size,
                SDCardUtils.getAutoFileOrFilesSize(Constants.DIR_CACHE)));
    }

    private void cleanCache() {
        // Deletes under the cache directory, then recomputes the summary so the row shows the size
        // that remains.
        SDCardUtils.recursionDeleteFile(new File(Constants.DIR_CACHE), false);
        updateCacheSize();
    }

    /**
     * Checking a toggle does not save it but asks first through showNetWorkTipsDialog. Unchecking
     * saves false at once with commit, which writes synchronously.
     */
    @Override
    public void onLCheckedChanged(View v, boolean isChecked) {
        switch (v.getId()) {
        case R.id.settings_play_video_in_mobile_network:
            if (isChecked) {
                showNetWorkTipsDialog(PLAY_IN_MOBILE_NETWORK);
            } else {
                sp.edit().putBoolean(SettingsKeys.PLAY_VIDEO_IN_MOBILE_NETWORK, false).commit();
            }
            break;
        case R.id.settings_download_video_in_mobile_network:
            if (isChecked) {
                showNetWorkTipsDialog(DOWNLOAD_IN_MOBILE_NETWORK);
            } else {
                sp.edit().putBoolean(SettingsKeys.DOWNLOAD_VIDEO_IN_MOBILE_NETWORK, false).commit();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds the confirmation for one toggle. The positive button saves true. The negative button
     * and a cancel, such as a back press, both set the switch back to false. For example, checking
     * the play toggle and then pressing cancel leaves PLAY_VIDEO_IN_MOBILE_NETWORK unsaved and the
     * switch unchecked.
     */
    private void showNetWorkTipsDialog(final int type) {
        LAlertDialog.Builder builder = new LAlertDialog.Builder(this);
        builder.setTitle("网络提醒");
        if (type == PLAY_IN_MOBILE_NETWORK) {
            builder.setMessage("使用2G/3G/4G网络观看视频会消耗较多流量。确定要打开吗？");
        } else {
            builder.setMessage("使用2G/3G/4G网络下载视频会消耗较多流量。确定要打开吗？");
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Puts the switch back, since the user's check was never saved.
                if (type == PLAY_IN_MOBILE_NETWORK) {
                    mPlayInMobileNetworkCheckBox.setChecked(false);
                } else {
                    mDownloadInMobileNetworkCheckBox.setChecked(false);
                }
            }
        });
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The true value reaches preferences only here, after explicit confirmation.
                if (type == PLAY_IN_MOBILE_NETWORK) {
                    sp.edit().putBoolean(SettingsKeys.PLAY_VIDEO_IN_MOBILE_NETWORK, true).commit();
                } else {
                    sp.edit().putBoolean(SettingsKeys.DOWNLOAD_VIDEO_IN_MOBILE_NETWORK, true).commit();
                }
            }
        });
        LAlertDialog dg = builder.create();
        // Dismissing without confirming reverts the switch
        dg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (type == PLAY_IN_MOBILE_NETWORK) {
                    mPlayInMobileNetworkCheckBox.setChecked(false);
                } else {
                    mDownloadInMobileNetworkCheckBox.setChecked(false);
                }
            }
        });
        dg.show();
    }

    /**
     * Only a successful login shows the logout row; a failed login leaves its visibility
     * unchanged.
     */
    @Override
    public void onLogin(boolean ret) {
        if (ret) {
            mLogout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * logout() calls this with true to hide the row; a false result leaves the row as it is.
     */
    @Override
    public void onLogout(boolean ret) {
        if (ret) {
            mLogout.setVisibility(View.GONE);
        }
    }

}
