/*
 * Screen where the user picks one of five sources, each of which needs write access to shared
 * storage. A tap records sourseId and sourseType, then either asks for WRITE_EXTERNAL_STORAGE or
 * goes straight to fileWorking. fileWorking copies the skin chosen on the previous screen into
 * Pictures and opens ResourseActivity with the source extras, passing through an interstitial for
 * sources 1 to 3. Permission grants arrive in onRequestPermissionsResult and resume the same path,
 * but only after a source was tapped, and they use the fields set by that tap.
 */
package com.melnerix.addon;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.ironsource.mediationsdk.IronSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ContentActivity extends AppCompatActivity {


    /**
     * Intent extra keys that carry the chosen source id and type to the next screen.
     */
    public static final String SOURSE = "sourse";
    public static final String SOURSE_TYPE = "sourse_type";

    ProgressBar progressBarLoading;
    ScrollView scrollViewWrapper;

    RelativeLayout image1;
    private static final int REQUEST_PERMISSIONS_WRITE_STORAGE = 150;
    /**
     * Defaults used if navigation happens before any source is tapped; each getSourse method
     * overwrites both.
     */
    int sourseId = 1;
    String sourseType = "map";

    /**
     * 0 means no skin was chosen and setSkin does nothing; 1 selects the boy image, and any other
     * value selects the girl image.
     */
    int skinId;

    private LinearLayout linearLayoutContent;
    /**
     * Half-second ticks counted by AdWaitingHandler; reset by onStop and whenever navigation
     * happens.
     */
    int countTimer = 0;
    /**
     * Set when the startup rationale dialog appears, so the next request on the rationale path
     * asks the system directly instead of showing the snackbar.
     */
    boolean isShowRationaleAlert = false;
    /**
     * True until the user taps a source; while it is true, a granted permission does not lead to
     * navigation.
     */
    boolean isFirstPermRationaleShow = true;

    private final AdWaitingHandler adWaitingHandler = new AdWaitingHandler(this);

    /**
     * Countdown driven by message 1: each message increments countTimer and reposts itself after
     * 500 ms, and once countTimer is above 12 it opens ResourseActivity. Starting at 0, the
     * messages at counts 0 through 12 repost, so navigation comes with the 14th message, 6.5 s
     * after the first. The weak reference lets a finished activity be collected while messages are
     * pending, and the chain then stops.
     */
    public static class AdWaitingHandler extends Handler {
        private final WeakReference<ContentActivity> mActivity;

        AdWaitingHandler(ContentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentActivity activity = mActivity.get();
            if (activity != null) {
                if (activity.countTimer > 12) {
                    activity.nextActivity(new Intent(activity.getApplicationContext(), ResourseActivity.class));
                    activity.countTimer = 0;
                } else {
                    activity.countTimer++;
                    sendEmptyMessageDelayed(1, 500);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // IronSource is told of the activity's resume and pause so it can manage ad state.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        Intent intent = getIntent();
        // Set by MainActivity.nextActivity; 0 when the extra is absent.
        skinId = intent.getIntExtra(MainActivity.SKIN, 0);
        initLayoutElements();
        image1 = findViewById(R.id.img1);

        // Behaves the same as getSourse1.
        image1.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          isFirstPermRationaleShow = false;
                                          sourseId = 1;
                                          sourseType = getString(R.string.sourse1);
                                          if (!isWrite()) {
                                              requestPermissionsForApp(false);
                                          } else {
                                              fileWorking();
                                          }
                                      }
                                  }
        );
        // Needs the adView container from activity_content, so it runs after setContentView.
        AdsManager.bannerAd(ContentActivity.this);

        if (!isWrite()) {
            // Asks up front with an explanation; the dialog can only be closed with OK.
            isShowRationaleAlert = true;
            createAlert().create().show();
        }
    }


    //------------------------Sourse------------------------------------------
    public void getSourse1(View view) {
        // The id and type are stored before the permission check because the permission result may
        // later call fileWorking, which reads them.
        isFirstPermRationaleShow = false;
        sourseId = 1;
        sourseType = getString(R.string.sourse1);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    /**
     * Same as getSourse1 for source 2; getSourse3 to getSourse5 differ only in the id and string.
     */
    public void getSourse2(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 2;
        sourseType = getString(R.string.sourse2);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    public void getSourse3(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 3;
        sourseType = getString(R.string.sourse3);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    public void getSourse4(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 4;
        sourseType = getString(R.string.sourse4);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    public void getSourse5(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 5;
        sourseType = getString(R.string.sourse5);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    boolean isWrite() {
        // Below Android 6 the permission is granted at install. With the permission held, this
        // returns true if the shared storage root is writable, otherwise whether the app's own
        // external files folder is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (Environment.getExternalStorageDirectory().canWrite()) return true;
            else return getExternalFilesDir(null).canWrite();
        } else {
            return false;
        }
    }

    /**
     * Copies the chosen skin into Pictures/skinsForMap. Any failure to create the folder or open
     * the file, or storage that stays unwritable with the permission held, returns silently, and
     * navigation carries on.
     */
    void setSkin() {
        // No skin was chosen on the previous screen (goToNextActivity passed 0).
        if (skinId == 0) {
            return;
        }
        if (isWrite()) {
            Bitmap bmp;
            String filename;
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/skinsForMap");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the stored pixel size rather than scaling to screen density, so the
            // copied skin keeps its exact dimensions.
            options.inScaled = false;
            if (skinId == 1) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.boy_skin, options);
                filename = "boySkin.png";
            } else {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.girl_skin, options);
                filename = "girlSkin.png";
            }
            if (!file.exists()) {
                // mkdir creates only this last folder, so Pictures must already exist.
                if (!file.mkdir()) return;
            }
            File skinFile = new File(file, filename);
            FileOutputStream skinOutputFile;
            try {
                // Overwrites any skin file saved on an earlier visit.
                skinOutputFile = new FileOutputStream(skinFile);
            } catch (IOException e) {
                return;
            }
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, skinOutputFile);
                skinOutputFile.close();
                // Indexes the new file so gallery apps can see it.
                MediaScannerConnection.scanFile(this, new String[]{skinFile.getAbsolutePath()}, new String[]{"image/png"}, null);
            } catch (IOException e) {
                try {
                    skinOutputFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Reached when storage is unwritable because the permission is missing; asks for it
            // again.
            requestPermissionsForApp(false);
        }
    }

    /**
     * Does not finish this activity, so Back returns here.
     */
    public void nextActivity(Intent intent) {
        intent.putExtra(SOURSE, sourseId);
        intent.putExtra(SOURSE_TYPE, sourseType);
        startActivity(intent);
    }

    private void showInterstitial() {

        AdsManager.showNext(this, new AdsManager.AdClose() {
            @Override
            public void ClosedAd() {
                Intent intent = new Intent(ContentActivity.this, ResourseActivity.class);
                nextActivity(intent);
                // Clears the tick count used by AdWaitingHandler.
                countTimer = 0;
            }
        });

    }

    private void initLayoutElements() {
        linearLayoutContent = findViewById(R.id.body_activity_content);
        scrollViewWrapper = findViewById(R.id.wrapper_content);
        progressBarLoading = findViewById(R.id.progress_bar_loading_content);
    }

    private AlertDialog.Builder createAlert() {
        return new AlertDialog.Builder(ContentActivity.this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.rationale_msg)
                .setPositiveButton(R.string.say_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissionsForApp(false);
                        dialog.cancel();
                    }
                })
                .setCancelable(false);
    }

    public void requestPermissionsForApp(boolean force_continue) {

        // Runtime permissions do not exist below Android 6, so force_continue alone decides
        // whether to go on at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (force_continue) {
                fileWorking();
            }
            return;
        }
        if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The user has denied before; this shows the explanation unless the startup dialog has
            // just given it.
            if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                if (isShowRationaleAlert) {
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERMISSIONS_WRITE_STORAGE);
                    isShowRationaleAlert = false;
                } else {
                    Snackbar.make(scrollViewWrapper, getResources().getText(R.string.rationale_msg_short),
                            Snackbar.LENGTH_LONG).setAction(getResources().getText(R.string.say_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSIONS_WRITE_STORAGE);
                        }
                    }).show();
                }
            } else {

                // This is the first request, or the user chose not to be asked again. In the
                // second case the system answers denied without a dialog and nothing navigates.
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_STORAGE);

            }
        } else {
            // Already granted, so this continues straight away.
            fileWorking();
        }
        // Lets a caller go on whether or not the request above succeeds.
        if (force_continue) {
            fileWorking();
        }
    }

    private void fileWorking() {
        setSkin();
        // Sources 1 to 3 go through the interstitial with its 3 s loading dialog; sources 4 and 5
        // open ResourseActivity directly.
        if (sourseId == 1 || sourseId == 2 || sourseId == 3) {
            showInterstitial();
        } else {
            nextActivity(new Intent(ContentActivity.this, ResourseActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as after a cancelled dialog, is ignored.
        if (requestCode == REQUEST_PERMISSIONS_WRITE_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && !isFirstPermRationaleShow) {
                fileWorking();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Brings the content back if it was left hidden behind the progress bar.
        if (scrollViewWrapper.getVisibility() == View.GONE) {
            scrollViewWrapper.setVisibility(View.VISIBLE);
            progressBarLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Cancels pending ticks and resets the count, so the countdown does not fire while the
        // activity is stopped.
        adWaitingHandler.removeMessages(1);
        countTimer = 0;
        super.onStop();
    }


}
