/*
 * Shows one bundled resource chosen by an integer id and a type string from the launching Intent,
 * copies that resource's raw data to a file on external storage, and then opens the file in
 * another app. onCreate builds resource names from the id, fills the views and picks the target
 * file. Tapping install waits for an ad to close, locks the button and starts a background copy
 * thread. The thread reports back through CopyHandler with codes 1 to 3, and the stored rating
 * choice decides whether success shows a rating dialog or opens the file. fileResourse and
 * threadCopy are shared with the copy thread, so prepareFileSource must have set fileResourse
 * before install runs.
 */
package com.melnerix.addon;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ironsource.mediationsdk.IronSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ResourseActivity extends AppCompatActivity {

    /**
     * The rating choice is stored as an int in a private preferences file. A missing key reads as
     * RATE_RATE_LATER, so the first successful install always shows the rating dialog.
     */
    private static final String PREF_RATE_FILE = "prefrate";
    private static final String PREF_RATE_STATUS = "rateStatus";
    private static final int RATE_RATE_NO = 1;
    private static final int RATE_RATE_YES = 2;
    private static final int RATE_RATE_LATER = 3;

    TextView textViewName, textViewType;
    String name, nameEng, type, typeEng;
    ImageView imageViewResourse;
    ProgressBar progressBarLoading;
    Button buttonInstall;
    ImageButton buttonImportResourse;

    /**
     * The directory is chosen and the file is built by prepareFileSource. The copy thread writes
     * fileResourse, and the UI later opens or deletes it.
     */
    File pathForAddonsMaps, fileResourse;
    int sourseId;
    /**
     * Kept so endProcessInstall can interrupt an unfinished copy, for example when the activity is
     * destroyed.
     */
    Thread threadCopy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resourse);

        initLayoutElements();
        AdsManager.bannerAd(ResourseActivity.this);

        // With no "sourse" extra the id defaults to 1. A null type would make prepareFileSource
        // throw at typeEng.equals, which the catch below turns into a toast.
        typeEng = getIntent().getStringExtra("sourse_type");
        sourseId = getIntent().getIntExtra("sourse", 1);

        // For id 3 these lookups resolve the strings "sourse3_name" and "sourse3_name_file" and
        // the drawable "sourse3". The copy thread later uses the raw resource "sourse3".
        name = getString(getResources().getIdentifier("sourse" + sourseId + "_name", "string", getPackageName()));
        nameEng = getString(getResources().getIdentifier("sourse" + sourseId + "_name_file", "string", getPackageName()));
        type = getString(getResources().getIdentifier("sourse_type_" + typeEng, "string", getPackageName()));
        imageViewResourse.setImageResource(getResources().getIdentifier("sourse" + sourseId, "drawable", getPackageName()));
        textViewName.setText(name);
        // The localized type label is prefixed with the generic "type" string, and the result is
        // also used as the share subject.
        type = getString(R.string.sourse_type) + " " + type;
        textViewType.setText(type);

        // A null directory from either storage lookup, or a null type, surfaces here as a
        // NullPointerException and shows the rationale message instead of crashing. The import
        // button appears only if an earlier copy left the file in place.
        try {
            prepareFileSource();
            if(fileResourse.exists()){
                    buttonImportResourse.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            Toast.makeText(ResourseActivity.this, getText(R.string.rationale_msg), Toast.LENGTH_LONG).show();
        }
    }


    void prepareFileSource() {
        // Prefers the app-specific external directory and falls back to the public directory. If
        // neither is writable, pathForAddonsMaps stays null and the exists() call below throws.
        if (this.getExternalFilesDir("/games/addonsMaps").canWrite()) {
            pathForAddonsMaps = this.getExternalFilesDir("/games/addonsMaps");
        } else if (Environment.getExternalStoragePublicDirectory("/games/addonsMaps").canWrite()) {
            pathForAddonsMaps = Environment.getExternalStoragePublicDirectory("/games/addonsMaps");
        }

        // "addon" maps to .mcaddon and "mcpack" to .mcpack; any other type, such as "world", gets
        // .mcworld.
        String extension;
        if (typeEng.equals("addon")) {
            extension = ".mcaddon";
        } else if (typeEng.equals("mcpack")) {
            extension = ".mcpack";
        } else {
            extension = ".mcworld";
        }
        System.out.println("extension "+extension);

        // mkdir creates only the last path level. If it fails, fileResourse stays null and the
        // later copy and open steps cannot use a file.
        if (pathForAddonsMaps.exists() || pathForAddonsMaps.mkdir()) {
            fileResourse = new File(pathForAddonsMaps, nameEng + extension);
        }

    }


    public void install(View view) {
        AdsManager.showNext(ResourseActivity.this, new AdsManager.AdClose() {
            @Override
            public void ClosedAd() {

                // The UI is locked before the thread starts, so a second tap cannot start a
                // parallel copy into the same file.
                startProcessInstall();
                copyFile();
            }
        });

    }

    private void startProcessInstall() {
        buttonInstall.setEnabled(false);
        progressBarLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after every outcome and from onDestroy. It unlocks the UI, interrupts a running copy
     * and shows the import button once the file exists. The catch swallows failures, for example a
     * null fileResourse.
     */
    public void endProcessInstall() {
        try {
            buttonInstall.setEnabled(true);
            progressBarLoading.setVisibility(View.GONE);

            if (threadCopy != null && !threadCopy.isInterrupted()) {
                threadCopy.interrupt();
            }
            if(fileResourse.exists()){
                buttonImportResourse.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Copies the raw resource to fileResourse on a new thread so the UI thread is not blocked,
     * then reports the result as a message code.
     */
    private void copyFile() {

        // A Handler made with the no-argument constructor binds to the looper of the thread
        // calling copyFile, so handleMessage runs there, not on the copy thread.
        final CopyHandler handler = new CopyHandler(ResourseActivity.this);

        threadCopy = new Thread(new Runnable() {
            @Override
            public void run() {
                final int bufferSize = 1024;
                int bytesRead = 0;

                try (InputStream is = getResources().openRawResource(getResources().getIdentifier("sourse" + sourseId, "raw", getPackageName()));
                     FileOutputStream fos = new FileOutputStream(fileResourse)) {

                    byte[] inputBuffer = new byte[bufferSize];

                    // Each read returns up to 1024 bytes, so a 2500-byte resource is written as
                    // 1024, 1024 and 452. Interruption is checked once per chunk, which lets
                    // endProcessInstall stop a copy between writes.
                    while ((bytesRead = is.read(inputBuffer)) > 0) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        fos.write(inputBuffer, 0, bytesRead);
                    }
                    is.close();
                    fos.close();
                    // A one-second pause after the streams close, before the media scan and the
                    // success message.
                    Thread.sleep(1000);

                    // Asks the media scanner to index the new file as generic binary data so it
                    // shows up to other apps. No completion callback is used.
                    MediaScannerConnection.scanFile(ResourseActivity.this, new String[]{fileResourse.getAbsolutePath()}, new String[]{"application/octet-stream"},
                            null);
                    Thread.currentThread().interrupt();
                    handler.sendEmptyMessage(1);

                } catch (FileNotFoundException e) {
                    Thread.currentThread().interrupt();
                    handler.sendEmptyMessage(2);
                } catch (IOException e) {
                    Thread.currentThread().interrupt();
                    handler.sendEmptyMessage(2);
                } catch (InterruptedException e) {
                    handler.sendEmptyMessage(3);
                }
            }
        });
        threadCopy.start();

    }

    public void startMCPE(View view) {


        startMCPE();
    }

    public void share(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, type);
        // The share text joins the app's store link with the resource name and a localized
        // message.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName() + " " + name + ". " + getText(R.string.share_msg));
        startActivity(Intent.createChooser(sendIntent, getText(R.string.share_select)));
    }

    /**
     * Tries the app-specific video URI scheme. If no activity handles it, a toast is shown.
     */
    public void seeVid(View view) {
        String vid = getResources().getString(R.string.youtube_vid_id);
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vid));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + vid));
        webIntent.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
        try {
            startActivity(appIntent);
        } catch (Exception ex) {
            Toast.makeText(this, "Unable to open video", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With the status still at LATER (the default), the rating dialog is shown, and each of its
     * buttons only ends the install without opening the file. Any other status ends the install
     * and goes straight to startMCPE.
     */
    void beforeSuccessInstall(){
        if(getRateStatus()==RATE_RATE_LATER){
            getAlertRate().show();
        }else{
            endProcessInstall();
            startMCPE();
        }

    }



    /**
     * The dialog is not cancelable, so one of the three buttons must be pressed, and each one ends
     * the install. The neutral choice stores LATER again, so the dialog returns after the next
     * install.
     */
    AlertDialog getAlertRate(){
        return new AlertDialog.Builder(this).setTitle(getText(R.string.rate_app_dialog_title))
                .setMessage(getText(R.string.rate_app_msg))
                .setCancelable(false).setPositiveButton(R.string.rate_app_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        rateApp();
                        setRateStatus(RATE_RATE_YES);
                        endProcessInstall();
                    }
                }).setNeutralButton(R.string.rate_app_neutrale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setRateStatus(RATE_RATE_LATER);
                        endProcessInstall();
                    }
                }).setNegativeButton(R.string.rate_app_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setRateStatus(RATE_RATE_NO);
                        endProcessInstall();
                    }
                }).create();

    }
    int getRateStatus() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_RATE_FILE, MODE_PRIVATE);
        return sharedPreferences.getInt(PREF_RATE_STATUS, RATE_RATE_LATER);
    }

    /**
     * apply writes asynchronously; a following getRateStatus in this process already sees the new
     * value.
     */
    void setRateStatus(int value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_RATE_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_RATE_STATUS, value);
        editor.apply();
    }

    /**
     * resolveActivity returns null when no installed activity matches the explicit component, so
     * this reports whether that game activity is present.
     */
    boolean checkMCPEGame() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity"));
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public void rateApp() {
        String app_id = getPackageName();
        Intent rate_intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + app_id));
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older versions get the other two
        // flags only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rate_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            rate_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {

            startActivity(rate_intent);

        } catch (ActivityNotFoundException e) {
            rate_intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + app_id));
            startActivity(rate_intent);
        } catch (Exception e) {
            Toast.makeText(this, getText(R.string.rate_app_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After the next ad closes, opens fileResourse with ACTION_VIEW through a content URI. If
     * fileResourse is null, nothing happens.
     */
    private void startMCPE() {
        AdsManager.showNext(ResourseActivity.this, new AdsManager.AdClose() {
            @Override
            public void ClosedAd() {
                try {


                    String type = "application/octet-stream";

                    // The authority is the package name plus ".fileprovider". getUriForFile throws
                    // if the file lies outside the provider's configured paths, which lands in the
                    // no_game toast.
                    String authority = getApplicationContext().getPackageName() + ".fileprovider";
                    if (fileResourse != null) {
                        Uri uri = FileProvider.getUriForFile(ResourseActivity.this, authority, fileResourse);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The read grant lets the receiving app open the content URI without
                        // storage permission.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, type);
                        nextActivity(intent);
                    }

                } catch (Exception e) {
                    Toast.makeText(ResourseActivity.this, R.string.no_game, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Prints the installed game's version code, or a stack trace if that package is absent.
     */
    public void showInfoMCPE() {


        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.mojang.minecraftpe", 0);
            System.out.println(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Static, so it holds no implicit reference to the activity. The weak reference lets a
     * finished activity be collected while a copy is still running.
     */
    public static class CopyHandler extends Handler {
        WeakReference<ResourseActivity> resourseActivityWeakReference;

        public CopyHandler(ResourseActivity resourseActivity) {
            this.resourseActivityWeakReference = new WeakReference<>(resourseActivity);
        }

        // 1 - copy finished, 2 - copy failed, 3 - copy interrupted
        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped and no UI work is
            // done.
            ResourseActivity resourseActivity = resourseActivityWeakReference.get();
            if (resourseActivity != null) {
                if (msg.what == 1) {
                    resourseActivity.beforeSuccessInstall();

                }
                if (msg.what == 2) {
                    resourseActivity.showError(resourseActivity.getResources().getString(R.string.err_copy));
                    resourseActivity.endProcessInstall();
                }
                // Interruption deletes the partial file before unlocking the UI, so the import
                // button in endProcessInstall stays hidden.
                if (msg.what == 3) {
                    resourseActivity.fileResourse.delete();
                    resourseActivity.showError(resourseActivity.getResources().getString(R.string.err_interupt_proc));
                    resourseActivity.endProcessInstall();
                }
            }

            super.handleMessage(msg);
        }
    }

    public void showError(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void nextActivity(Intent intent) {
        startActivity(intent);
    }


    /**
     * Forwards lifecycle events to the IronSource SDK, as its ad mediation requires.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    /**
     * Must run before any use of the views, which is why onCreate calls it first.
     */
    private void initLayoutElements() {
        textViewName = findViewById(R.id.name_resourse);
        textViewType = findViewById(R.id.type_resourse);
        imageViewResourse = findViewById(R.id.img_resourse);
        progressBarLoading = findViewById(R.id.progress_bar_loading_resourse);
        buttonInstall = findViewById(R.id.install_and_start_bt);
        buttonImportResourse = findViewById(R.id.img_send_resourse);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops any running copy before the activity is torn down. The interrupted thread then posts
     * code 3, which the handler drops once the activity has been collected.
     */
    @Override
    public void onDestroy() {
        endProcessInstall();
        super.onDestroy();
    }

}
