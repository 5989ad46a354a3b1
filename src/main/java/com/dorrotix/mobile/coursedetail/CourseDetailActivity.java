/*
 * Shows one course's detail screen. The course arrives either as a parcelled CourseModel in the
 * intent or as an id whose JSON detail is fetched and turned into a CourseModel, merged with any
 * saved play history. From that model, initDataByCourseModel sets the favourite icon, the blurred
 * cover, the play tip, the video player and the tab fragments. Play and download both read the
 * model's 1-based catalogueIndex, prefer an already downloaded file and check the network settings
 * first. onPause writes the play position back to the history table, and initData reads it back on
 * a later visit.
 */
package com.dorrotix.mobile.coursedetail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy.blur.JavaBlurProcess;
import com.cy.blur.NativeBlurProcess;
import com.cy.downloader.providers.DownloadManager;
import com.cy.downloader.providers.downloads.ui.DownloadListActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.JsonObjectRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.Urls;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.ZXApplication;
import com.dorrotix.mobile.base.BaseAnimationFragmentActivity;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.base.ILoadCourseData;
import com.dorrotix.mobile.common.model.CourseCatalogueModel;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.coursedetail.dao.CourseDAO;
import com.dorrotix.mobile.coursedetail.dao.DBOpenHelper;
import com.dorrotix.mobile.coursedetail.model.CourseDetailResponseModel;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.me.FavListActivity;
import com.dorrotix.mobile.settings.SettingsKeys;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.SDCardUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.utils.ZoomOutPageTransformer;
import com.dorrotix.mobile.video.VideoPlayer;
import com.dorrotix.mobile.widget.DialogFactory;
import com.dorrotix.mobile.widget.TabPageIndicator;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, long clicks, pager changes, full-screen changes and
 * playback events. mCourseModel stays null until course data has been applied.
 */
public class CourseDetailActivity extends BaseAnimationFragmentActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, VideoPlayer.OnEnterOrExitFullScreenListener, VideoPlayer.VideoPlayCallback,
        View.OnLongClickListener {
    /**
     * Values of the "type" intent extra that tell getIntentData which other extras to read.
     */
    private static final int START_BY_ID = 0;
    private static final int START_BY_MODEL = 1;

    /**
     * String resource ids, one per entry of mFragments and in the same order; initFregments reads
     * both arrays with the same index.
     */
    private int[] mTabTitles;
    private int mStartType;
    /**
     * Null until a parcelled model is read or initData builds one; onAnimationEnd uses null to
     * mean the data is still loading.
     */
    private CourseModel mCourseModel;
    /**
     * -1 when the id extra is missing; only read in START_BY_ID mode.
     */
    private int mCourseId;
    /**
     * Only set in START_BY_ID mode; when non-null it wins over the cover path in the fetched
     * response.
     */
    private String mCoverImage;

    private BaseFragment[] mFragments;
    private TabPageIndicator mTabPageIndicator;

    private LImageButton mFavBtn;
    private LImageButton mDownLoadBtn;
    private LImageButton mShareBtn;

    private RelativeLayout mTabContent;

    private RelativeLayout mVideoField;
    private LImageButton mPlayBtn;
    private TextView mPlayTips;
    private ProgressBar mLoadingProgress;
    private TextView mLoadingTips;

    private RelativeLayout mDetailLoadingProgress;

    private ImageView mCoverView;
    private VideoPlayer mVideoPlayer;
    /**
     * Kept so onExitFullScreen can restore the player's portrait size after full screen replaced
     * it with MATCH_PARENT.
     */
    private FrameLayout.LayoutParams videoPlayerParams;

    private DownloadManager mDownloadManager;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers that are not activities start this screen. An intent
     * reaching a running instance goes through onNewIntent.
     */
    public static void startSelfByModel(Context ctx, CourseModel cm) {
        Intent intent = new Intent();
        intent.setClass(ctx, CourseDetailActivity.class);
        intent.putExtra("type", START_BY_MODEL);
        intent.putExtra("model", cm);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Opens the screen by id; the detail is then fetched over the network, and cover may be null.
     */
    public static void startSelfById(Context ctx, int courseId, String cover) {
        Intent intent = new Intent();
        intent.setClass(ctx, CourseDetailActivity.class);
        intent.putExtra("type", START_BY_ID);
        intent.putExtra("course_id", courseId);
        intent.putExtra("cover", cover);
        intent.putExtra("play_immediately", false);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start mode must be known before loading begins. The views touched below are assigned
        // in initView, so they must be bound by the time super.onCreate returns.
        getIntentData();
        setContentView(R.layout.activity_course_detail);

        super.onCreate(savedInstanceState);

        // Both the loading indicator and the detail views start hidden. The loading indicator
        // appears only if onAnimationEnd finds no data yet.
        setDetailLoadingTipsVisiable(false);
        setDetailViewVisiable(false);
        if (mStartType == START_BY_MODEL) {
            initDataByCourseModel(mCourseModel);
        } else {
            requestCourseDetail(mCourseId);
        }

        // Only startPlay and startDownload use the download manager, and both run from user
        // actions, so creating it after the initial load is in time.
        mDownloadManager = new DownloadManager(getContentResolver(), this.getPackageName());
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // A missing "type" falls back to START_BY_ID. The fields of the other mode keep whatever
        // an earlier intent left in them.
        int type = intent.getIntExtra("type", START_BY_ID);
        if (type == START_BY_MODEL) {
            mCourseModel = intent.getParcelableExtra("model");
        } else {
            mCourseId = intent.getIntExtra("course_id", -1);
            mCoverImage = intent.getStringExtra("cover");
        }
        mStartType = type;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come first, because getIntentData reads getIntent() and would otherwise
        // see the old intent.
        setIntent(intent);
        getIntentData();
        super.onNewIntent(intent);

        if (mStartType == START_BY_MODEL) {
            initDataByCourseModel(mCourseModel);
        } else {
            requestCourseDetail(mCourseId);
        }
    }

    /**
     * Sends the request through VolleyManager and hands a successful JSON reply to handler with
     * arg1 set to HTTP_OK. Errors are only logged, so the screen stays in its loading state.
     */
    public void requestCourseDetail(int courseId) {
        String url = Urls.getSecretUrl("http://api.course-service.example/course/detail.json?id=" + courseId, "&");
        JsonObjectRequest objRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject obj) {
                LogUtils.Log("get course details response=" + obj.toString());
                Message msg = new Message();
                msg.arg1 = HttpURLConnection.HTTP_OK;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                LogUtils.Log("error=" + error.getMessage());
            }
        });
        objRequest.setTag("obj");
        // The offline flag, and the 1 before it, are passed to VolleyManager as they stand.
        boolean isOffline = !NetworkUtils.isNetworkConnected(this);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, 1, isOffline);
    }

    /**
     * Moves the reply onto the handler's thread before it touches views. An arg1 of
     * HTTP_PRECON_FAILED is ignored, and every other value is treated as a JSON reply in msg.obj.
     */
    Handler handler = new BaseHandler<CourseDetailActivity>(CourseDetailActivity.this) {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case HttpURLConnection.HTTP_PRECON_FAILED: {
                    break;
                }
                default: {
                    CourseDetailResponseModel rModel = new CourseDetailResponseModel((JSONObject) msg.obj);
                    // Only a reply the response model reports as successful reaches initData;
                    // otherwise its status is logged and nothing changes on screen.
                    if (rModel.isRequestSuccess()) {
                        LogUtils.Log("get course details success!");
                        initData(rModel);
                    } else {
                        LogUtils.Log(rModel.status.toString());
                    }
                    break;
                }
            }
        };
    };

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // The player adjusts to the new configuration before the base class handles it.
        mVideoPlayer.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a prepared player has a meaningful position. Saving the whole model stores
        // catalogueIndex and videoPlayPosition, which initData restores on the next visit.
        if (mVideoPlayer.isPrepared()) {
            mCourseModel.videoPlayPosition = mVideoPlayer.getCurrentPosition();
            CourseDAO.add(this, DBOpenHelper.TABLE_STUDY_HISTORY_COURSES, mCourseModel);
        }
        // The player is paused whether or not it was prepared.
        mVideoPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoPlayer.destory();
    }

    /**
     * Binds the views, builds the tabs, and sizes both the video area and the player to the full
     * screen width, with height equal to width times Constants.VIDEO_H_W_RATIO, truncated by the
     * int cast.
     */
    @Override
    protected void initView() {
        super.initView();

        findViewById(R.id.btn_left).setOnClickListener(this);

        mDetailLoadingProgress = (RelativeLayout) findViewById(R.id.detail_loading_layout);

        mFavBtn = (LImageButton) findViewById(R.id.btn_fav);
        mFavBtn.setOnClickListener(this);
        mFavBtn.setOnLongClickListener(this);
        mDownLoadBtn = (LImageButton) findViewById(R.id.btn_download);
        mDownLoadBtn.setOnClickListener(this);
        mDownLoadBtn.setOnLongClickListener(this);
        mShareBtn = (LImageButton) findViewById(R.id.btn_share);
        mShareBtn.setOnClickListener(this);

        mTabContent = (RelativeLayout) findViewById(R.id.tab_content);
        // Must follow the assignment of mTabContent, because initFregments inflates the tab layout
        // into it.
        initContent();

        mVideoField = (RelativeLayout) findViewById(R.id.video_field);
        int screenWidth = ViewUtils.getScreenWidth(this);
        LinearLayout.LayoutParams videoFieldParams = new LinearLayout.LayoutParams(screenWidth, (int) (screenWidth * Constants.VIDEO_H_W_RATIO));
        mVideoField.setLayoutParams(videoFieldParams);

        mCoverView = (ImageView) findViewById(R.id.cover_image);

        mPlayBtn = (LImageButton) findViewById(R.id.btn_play);
        mPlayBtn.setOnClickListener(this);
        mPlayTips = (TextView) findViewById(R.id.play_tips);

        mLoadingProgress = (ProgressBar) findViewById(R.id.progress);
        mLoadingTips = (TextView) findViewById(R.id.loading_tips);

        mVideoPlayer = (VideoPlayer) findViewById(R.id.video_player);
        // Same size as the video area; the field keeps it for onExitFullScreen.
        videoPlayerParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * Constants.VIDEO_H_W_RATIO));
        mVideoPlayer.setLayoutParams(videoPlayerParams);
        mVideoPlayer.init(this, VideoPlayer.State.Normal);
        mVideoPlayer.setOnEnterOrExitFullScreenListener(this);
    }

    /**
     * Copies the basic fields of one response entry. Catalogues and bound courses are left unset
     * here and are filled only for the main course in initData.
     */
    private CourseModel fillCourseModel(CourseDetailResponseModel.Data data) {
        CourseModel courseModel = new CourseModel(data.info_id, data.c_name, data.img_path);
        courseModel.type = data.c_type;
        courseModel.teacher = data.teacher;
        courseModel.intro = data.c_desc;
        return courseModel;
    }

    /**
     * Builds the full model from the response: chapters in response order, related courses, and
     * the last chapter and position from the study history, if any. The model is stored in
     * mCourseModel before the views are filled, so onClick and onPause work on the new course.
     */
    private void initData(CourseDetailResponseModel rModel) {
        CourseModel courseModel = fillCourseModel(rModel.data);

        // prefer the cover passed in by the caller, else the one from the response
        courseModel.coverUrl = (mCoverImage != null) ? mCoverImage : rModel.data.img_path;

        List<CourseCatalogueModel> catalogues = new ArrayList<CourseCatalogueModel>();
        for (CourseDetailResponseModel.Catalogue video : rModel.data.vlist) {
            CourseCatalogueModel catalogue = new CourseCatalogueModel(video.video_name, video.video_path);
            catalogues.add(catalogue);
        }
        courseModel.catalogues = catalogues;

        List<CourseModel> boundCourses = new ArrayList<CourseModel>();
        for (CourseDetailResponseModel.Data course : rModel.data.boundList) {
            CourseModel model = fillCourseModel(course);
            boundCourses.add(model);
        }
        courseModel.boundCourses = boundCourses;

        // update course model by last playing state in history
        CourseModel historyCourseModel = CourseDAO.getCourse(this, DBOpenHelper.TABLE_STUDY_HISTORY_COURSES,
                courseModel.id);
        // Without a history row, catalogueIndex and videoPlayPosition keep the values the
        // CourseModel constructor gives them.
        if (historyCourseModel != null) {
            courseModel.catalogueIndex = historyCourseModel.catalogueIndex;
            courseModel.videoPlayPosition = historyCourseModel.videoPlayPosition;
        }

        mCourseModel = courseModel;
        initDataByCourseModel(courseModel);
    }

    @Override
    protected void initLayoutAnimationListener() {
        // Shows the loading indicator after the entry animation only if no course data has arrived
        // by then. If data came earlier, the indicator stays hidden.
        mLayoutAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (mCourseModel == null)
                    setDetailLoadingTipsVisiable(true);
            }
        };
    }

    private void setDetailLoadingTipsVisiable(final boolean visiable) {
        if (visiable) {
            mDetailLoadingProgress.setVisibility(View.VISIBLE);
        } else {
            mDetailLoadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the three action buttons and cn together, so they appear only once course data is
     * shown.
     */
    private void setDetailViewVisiable(final boolean visiable) {
        if (visiable) {
            mDownLoadBtn.setVisibility(View.VISIBLE);
            mFavBtn.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.VISIBLE);
            cn.setVisibility(View.VISIBLE);
        } else {
            mDownLoadBtn.setVisibility(View.GONE);
            mFavBtn.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.GONE);
            cn.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes everything shown for a course: the favourite icon from the favourites table, an
     * asynchronous cover load, the play tip, the player's data and every fragment. It then reveals
     * the detail views and hides the loading indicator.
     */
    private void initDataByCourseModel(CourseModel courseModel) {
        if (CourseDAO.isExist(this, DBOpenHelper.TABLE_FAVORITE_COURSES, courseModel.id)) {
            mFavBtn.setImageResource(R.drawable.actionbar_ico_favorites_on);
        } else {
            mFavBtn.setImageResource(R.drawable.actionbar_ico_favorites_off);
        }

        if (!TextUtils.isEmpty(courseModel.coverUrl))
            VolleyManager.getInstance().getImageLoader().get(courseModel.coverUrl, coverLoadListener);

        // catalogueIndex is 1-based, so a value equal to size is still valid. With 3 chapters:
        // index 2 shows chapter 2's title, index 0 shows chapter 1's, index 4 falls through to the
        // course title, as does an empty chapter list.
        if (courseModel.catalogues.size() > 0 && courseModel.catalogueIndex <= courseModel.catalogues.size()) {
            if (courseModel.catalogueIndex > 0) {
                // catalogue is start from 1, so...
                mPlayTips.setText(getResources().getString(R.string.play_tips,
                        courseModel.catalogues.get(courseModel.catalogueIndex - 1).title));
            } else {
                mPlayTips.setText(getResources().getString(R.string.play_tips, courseModel.catalogues.get(0).title));
            }
        } else {
            mPlayTips.setText(getResources().getString(R.string.play_tips, courseModel.title));
        }

        mVideoPlayer.loadData(courseModel);
        loadFregmentsData(courseModel);

        setDetailViewVisiable(true);
        setDetailLoadingTipsVisiable(false);
    }

    /**
     * Only a delivered bitmap replaces the cover; a null bitmap and load errors leave the current
     * cover in place.
     */
    private ImageLoader.ImageListener coverLoadListener = new ImageLoader.ImageListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            if (response.getBitmap() != null) {
                mCoverView.setImageBitmap(blurBitmap(response.getBitmap()));
            }
        }
    };

    /**
     * Tries the native blur first and falls back to the Java one. A result that is null, recycled
     * or the very source bitmap counts as a failure. Catching Error as well as Exception lets
     * linkage errors from native code fall through to the Java path. Returns null if both fail,
     * which clears the cover image.
     */
    private Bitmap blurBitmap(Bitmap source) {
        Bitmap bitmap = null;
        int radius = getRadius();
        float sampleSize = 4;

        try {
            // first, try to use NativeBlurModule
            bitmap = NativeBlurProcess.blur(source, radius, sampleSize);
            if (source == bitmap || bitmap == null || bitmap.isRecycled()) {
                throw new Exception("blur error!");
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        try {
            // try to use JavaBlurModule
            bitmap = new JavaBlurProcess().blur(source, radius, sampleSize);
            if (source == bitmap || bitmap == null || bitmap.isRecycled()) {
                throw new Exception("blur error!");
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses the blur radius from the screen width: below 480 pixels gives 6, 480 to 719 gives 8,
     * and 720 or more gives 12. A 600-pixel screen therefore gets 8.
     */
    private int getRadius() {
        int screenW = ViewUtils.getScreenWidth(this);
        int radius;
        if (screenW < 320) {
            radius = 6;
        } else if (screenW < 480) {
            radius = 6;
        } else if (screenW < 720) {
            radius = 8;
        } else if (screenW < 1080) {
            radius = 12;
        } else {
            radius = 12;
        }
        return radius;
    }

    /**
     * Plays a 1-based chapter and silently ignores an index past the last chapter. A downloaded
     * copy is preferred to the chapter's URL. Without a local copy, playback is refused when
     * offline, or on a mobile network unless the play-on-mobile setting is on.
     */
    private void startPlay(int catalogueIndex) {
        // 0 means no chapter chosen yet, so the first chapter plays.
        catalogueIndex = Math.max(1, catalogueIndex);
        if (catalogueIndex > mCourseModel.catalogues.size())
            return;
        CourseCatalogueModel catalogue = mCourseModel.catalogues.get(catalogueIndex - 1);
        // An empty local path means the chapter has not been downloaded; both network checks below
        // depend on that.
        String localVideoPath = mDownloadManager.getVideoLocalPath(Uri.parse(catalogue.url), catalogue.title);
        if (!NetworkUtils.isNetworkConnected(this) && TextUtils.isEmpty(localVideoPath)) {
            DialogFactory.showChangeSettingDialog(this, getString(R.string.network_unavailable), true);
            return;
        }
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        if (TextUtils.isEmpty(localVideoPath) && NetworkUtils.isMobileNetwork(this)
                && !sp.getBoolean(SettingsKeys.PLAY_VIDEO_IN_MOBILE_NETWORK, false)) {
            DialogFactory.showChangeSettingDialog(this, "当前的设置不允许在2G/3G/4G下观看视频!", false);
            return;
        }
        mVideoPlayer.setY(cn.getY());
        mPlayBtn.setVisibility(View.GONE);
        mPlayTips.setVisibility(View.GONE);
        mLoadingProgress.setVisibility(View.VISIBLE);
        mLoadingTips.setVisibility(View.VISIBLE);
        // Another chapter starts from its beginning: the saved position belongs to the old one.
        if (mCourseModel.catalogueIndex != catalogueIndex)
            mCourseModel.videoPlayPosition = 0;
        mCourseModel.catalogueIndex = catalogueIndex;
        String title = mCourseModel.catalogues.get(catalogueIndex - 1).title;
        String url = TextUtils.isEmpty(localVideoPath) ? mCourseModel.catalogues.get(catalogueIndex - 1).url
                : localVideoPath;
        // The loading views shown above stay visible until onPlay hides them.
        mVideoPlayer.play(this, title, url, mCourseModel.videoPlayPosition);
    }

    /**
     * initTab must run first, because initFregments reads mFragments and mTabTitles.
     */
    private void initContent() {
        initTab();
        initFregments();
    }

    /**
     * Only fragments that implement ILoadCourseData receive the course; the others are skipped.
     */
    private void loadFregmentsData(CourseModel courseModel) {
        for (BaseFragment fregment : mFragments) {
            if (fregment instanceof ILoadCourseData) {
                ((ILoadCourseData) fregment).tryLoadCourseData(courseModel);
            }
        }
    }

    /**
     * The adapter serves the fixed mFragments array. The offscreen limit equals the fragment
     * count, so every page stays alive, and each title comes from mTabTitles at the same index.
     */
    private void initFregments() {
        View.inflate(this, R.layout.course_detail_tab, mTabContent);
        ViewPager viewPager = (ViewPager) findViewById(R.id.tab_pager);
        FragmentPagerAdapter adpater = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }
        };
        viewPager.setAdapter(adpater);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setOffscreenPageLimit(mFragments.length);
        viewPager.setOnPageChangeListener(this);

        mTabPageIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
        mTabPageIndicator.setShowIndicatorLine(true);
        mTabPageIndicator.setIndicatorLinePosition(TabPageIndicator.IndicatorLinePosition.bottom);
        mTabPageIndicator.setTitleSelector(R.drawable.tabpage_text_color_selector);
        for (int i = 0; i < mFragments.length; i++) {
            mTabPageIndicator.addTitle(mTabTitles[i], 0);
        }

        mTabPageIndicator.setViewPager(viewPager);
        mTabPageIndicator.setOnPageChangeListener(this);
    }

    protected void initTab() {
        // Title order must match the fragment order below: intro, catalogue, about, comment.
        mTabTitles = new int[] { R.string.tab_intro, R.string.tab_catalogue, R.string.tab_about, R.string.tab_comment };

        mFragments = new BaseFragment[] { CourseDescriptionFragment.newInstance(),
                CourseCatalogueFragment.newInstance(onCatalogueClicked), CourseAboutFragment.newInstance(),
                CourseCommentFragment.newInstance() };
    }

    /**
     * The catalogue fragment reports a 0-based position, and startPlay takes a 1-based index, so
     * position 0 plays chapter 1.
     */
    private CourseCatalogueFragment.OnItemClickCallback onCatalogueClicked = new CourseCatalogueFragment.OnItemClickCallback() {
        @Override
        public void callback(int catalogueIndex) {
            startPlay(catalogueIndex + 1);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // Plays the stored chapter; a stored 0 plays the first chapter, via startPlay's
                // clamp.
                startPlay(mCourseModel.catalogueIndex);
                break;
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_download:
                startDownload();
                break;
            case R.id.btn_fav:
                toggleFavorite();
                break;
            case R.id.btn_share:
                // Sharing needs a connection, so offline it shows the network dialog instead.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    DialogFactory.showChangeSettingDialog(this, getString(R.string.network_unavailable), true);
                    return;
                }
                ZXApplication.getInstance().mSocialShareHelper.share(this, mCourseModel);
                break;
            default:
                break;
        }
    }

    /**
     * Returning true consumes every long click, so no click event follows a long press. The two
     * action buttons open the download list or the favourites list.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                DownloadListActivity.startSelf(this);
                break;
            case R.id.btn_fav:
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                FavListActivity.startSelf(this);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Queues a download of the current chapter into a folder named after the course id, with the
     * chapter title as the file name. It returns early when there are no chapters, or when on a
     * mobile network while downloads on mobile are off.
     */
    private void startDownload() {
        if (mCourseModel == null || mCourseModel.catalogues == null || mCourseModel.catalogues.size() <= 0)
            return;

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        boolean canDownloadInMobileNetwork = sp.getBoolean(SettingsKeys.DOWNLOAD_VIDEO_IN_MOBILE_NETWORK, false);
        if (NetworkUtils.isMobileNetwork(this) && !canDownloadInMobileNetwork) {
            DialogFactory.showChangeSettingDialog(this, "当前的设置不允许在2G/3G/4G下下载视频!", false);
            return;
        }

        // Downloads the current chapter, read as 1-based like in startPlay (0: the first chapter).
        CourseCatalogueModel courseCatalogue = mCourseModel.catalogues.get(Math.max(1, mCourseModel.catalogueIndex) - 1);
        if (courseCatalogue == null) {
            Toast.makeText(CourseDetailActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        String localPath = Constants.DIR_VIDEO + File.separator + mCourseModel.id;
        SDCardUtils.createDirectoryIfNeeded(localPath);
        Uri srcUri = Uri.parse(courseCatalogue.url);
        DownloadManager.Request request = new DownloadManager.Request(srcUri);
        request.setCourseId(mCourseModel.id);
        request.setShowRunningNotification(false);
        // The setting read above also decides which network types the download manager may use
        // later: mobile and Wi-Fi, or Wi-Fi only.
        request.setAllowedNetworkTypes(canDownloadInMobileNetwork
                ? DownloadManager.NETWORK_MOBILE | DownloadManager.NETWORK_WIFI : DownloadManager.NETWORK_WIFI);

        String filePath = localPath + File.separator + courseCatalogue.title;
        // The title becomes part of the path. A title containing "../" could resolve outside the
        // course folder, and that path is refused.
        if (!isInsideDirectory(new File(localPath), new File(filePath))) {
            Toast.makeText(CourseDetailActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        request.setDestinationUri(Uri.parse("file://" + filePath));
        // An identical request already queued is not added twice. Otherwise any file already at
        // the target path is deleted, so the new download starts with an empty file.
        if (mDownloadManager.isAlreayInQueue(request)) {
            Toast.makeText(CourseDetailActivity.this, "该课程已在下载任务中", Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            mDownloadManager.enqueue(request);
            LogUtils.Log("start download: " + courseCatalogue.url);
            Toast.makeText(CourseDetailActivity.this, "开始下载 " + courseCatalogue.title, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares canonical paths, which resolve "." and "..". The appended separator keeps ".../12"
     * from matching a file under ".../123". A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Flips the course in the favourites table. The icon and toast change only when the delete or
     * add reports at least one affected row.
     */
    private void toggleFavorite() {
        if (CourseDAO.isExist(this, DBOpenHelper.TABLE_FAVORITE_COURSES, mCourseModel.id)) {
            if (CourseDAO.delete(CourseDetailActivity.this, DBOpenHelper.TABLE_FAVORITE_COURSES, mCourseModel.id) > 0) {
                mFavBtn.setImageResource(R.drawable.actionbar_ico_favorites_off);
                Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (CourseDAO.add(this, DBOpenHelper.TABLE_FAVORITE_COURSES, mCourseModel) > 0) {
                mFavBtn.setImageResource(R.drawable.actionbar_ico_favorites_on);
                Toast.makeText(this, "成功添加至\"我的收藏\"", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
    }

    @Override
    public void onBackPressed() {
        // The player may handle back itself; only when it returns false does the activity handle
        // it.
        if (mVideoPlayer.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onEnterFullScreen() {
        // Requesting landscape rotates the screen at once; switching to sensor afterwards lets the
        // device's rotation take over.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Full screen places the player at the top and stretches it over its parent.
        mVideoPlayer.setY(0);
        mVideoPlayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onExitFullScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Returns the player to cn's vertical position and its saved portrait size.
        mVideoPlayer.setY(cn.getY());
        mVideoPlayer.setLayoutParams(videoPlayerParams);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onPlay(MediaPlayer mp) {
        // The view changes run through the player's own message queue, on the UI thread. The video
        // field becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
        mVideoPlayer.post(new Runnable() {

            @Override
            public void run() {
                mVideoPlayer.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
                mLoadingTips.setVisibility(View.GONE);
                mVideoField.setVisibility(View.INVISIBLE);

            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.Log("video play error, what=" + what + ",extra=" + extra);
        // Reports the error as not handled, after logging the two codes.
        return false;
    }
}
