/*
 * Lets the user fetch an app page either from a URL passed in the "url" extra or from an
 * activation code typed into two five-character fields. A code is first sent to the "code.url"
 * address from AppConfig. The first line of that download, with "&native=true" appended, becomes
 * the URL of a second download. The activity is the FileDownloader's listener, and the mode field
 * records which of the two downloads is running, so the completion, progress and error callbacks
 * act on the right dialog. An HTML response is copied to the sandbox as application/index.html and
 * the activity finishes with RESULT_OK; a failure shows an error dialog and returns to manual
 * entry.
 */
package com.syvotia.mobile.ui;

import app.download.ConnectivityChecker;
import app.download.DownloadListener;
import app.download.FileCopier;
import app.download.FileDownloader;
import app.download.SandboxFiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvotia.mobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import core.AppConfig;
import core.Bootstrapper;

public class DownloadActivity extends Activity implements DownloadListener {

    private static final String logTag = DownloadActivity.class.getSimpleName();

    /**
     * Current stage of the screen. MODE_MANUAL leaves the inputs editable, while MODE_CODE and
     * MODE_URL disable them during a download. The callbacks switch on this value, so it must be
     * set before a download starts.
     */
    private static final int MODE_MANUAL = 0;
    private static final int MODE_CODE = 1;
    private static final int MODE_URL = 2;

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog for each one.
     */
    private static final int DIALOG_CODE_VALIDATION = 101;
    private static final int DIALOG_BUSINESS_DOWNLOAD = 102;

    private static final int DIALOG_CODE_VALIDATION_ERROR = 201;
    private static final int DIALOG_BUSINESS_DOWNLOAD_ERROR = 202;

    private static final int DIALOG_NETWORK_ERROR = 200;

    private EditText prefixInput;
    private EditText suffixInput;
    private Button submitButton;

    private int mode;
    /**
     * Target of the page download. It is set from the intent extra in onCreate or from the
     * validated code response in onComplete.
     */
    private String url;
    /**
     * Holds the running download, or null when none runs. Every callback that ends a download
     * clears it, and the dialog listeners cancel it only when it is non-null.
     */
    private FileDownloader downloader;

    /**
     * Created the first time their ids are shown and reused afterwards. They stay null until then,
     * which is why they are always closed through dismissSafely.
     */
    private ProgressDialog validationDialog;
    private ProgressDialog downloadDialog;

    /**
     * Runs when a progress dialog is cancelled with back. It stops the download and always
     * finishes: with RESULT_FIRST_USER when CLOSE_ON_END is set, and with RESULT_CANCELED
     * otherwise.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (downloader != null) {
                downloader.cancel();
            }
            if (!finishIfCloseOnEnd()) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        }
    };

    /**
     * OK button of the error dialogs. Unlike cancelListener, it finishes only when CLOSE_ON_END is
     * set; otherwise the user stays on the screen with the inputs enabled again.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (downloader != null) {
                downloader.cancel();
            }
            dialog.dismiss();
            finishIfCloseOnEnd();
        }
    };

    /**
     * Ends the activity with RESULT_FIRST_USER when the caller passed CLOSE_ON_END=true. The
     * returned flag tells the caller that finish was already requested, so cancelListener does not
     * set a second result.
     */
    private boolean finishIfCloseOnEnd() {
        boolean isCloseOnEnd = getIntent().getBooleanExtra("CLOSE_ON_END", false);
        if (isCloseOnEnd) {
            setResult(RESULT_FIRST_USER, getIntent());
            finish();
        }
        return isCloseOnEnd;
    }

    private void dismissSafely(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks connectivity first; with no network only the network error dialog appears and mode is
     * left unchanged. Otherwise it disables the inputs, shows the horizontal progress dialog and
     * downloads url with this activity as the listener.
     */
    private void startUrlDownload() {
        if (!ConnectivityChecker.isNetworkAvailable(DownloadActivity.this)) {
            showDialog(DownloadActivity.DIALOG_NETWORK_ERROR);
        } else {
            applyMode(MODE_URL);
            showDialog(DownloadActivity.DIALOG_BUSINESS_DOWNLOAD);
            downloader = new FileDownloader(DownloadActivity.this, url, DownloadActivity.this);
            downloader.start();
        }
    }

    private void startCodeDownload() {
        if (!ConnectivityChecker.isNetworkAvailable(DownloadActivity.this)) {
            showDialog(DownloadActivity.DIALOG_NETWORK_ERROR);
        } else {
            applyMode(MODE_CODE);
            String code = prefixInput.getText().toString() + "-" + suffixInput.getText().toString();
            // Each field is capped at five characters in onCreate, so the joined code reaches 11
            // only when both fields are full, e.g. "ABCDE" + "-" + "FGHIJ". A shorter code goes
            // straight to onError, which, with mode already MODE_CODE, shows the validation error
            // dialog.
            if (code.length() != 11) {
                onError(null);
            } else {
                // The configured address is a format pattern, and its first placeholder receives
                // the whole code.
                String url = String.format(AppConfig.getInstance().getString("code.url"), code);
                showDialog(DIALOG_CODE_VALIDATION);
                downloader = new FileDownloader(DownloadActivity.this, url, DownloadActivity.this);
                downloader.start();
            }
        }
    }

    private void updateProgress(double progress) {
        // Only the page download shows a determinate bar. Values outside 0 to 99 are ignored and
        // fractions are truncated, so 42.7 shows as 42.
        if (mode == MODE_URL && downloadDialog != null && progress >= 0 && progress < 100) {
            downloadDialog.setProgress((int) progress);
        }
    }

    /**
     * Stores the stage and enables the code fields and the submit button only for MODE_MANUAL; any
     * other value changes only the field.
     */
    private void applyMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case MODE_MANUAL:
                prefixInput.setEnabled(true);
                suffixInput.setEnabled(true);
                submitButton.setEnabled(true);
                break;
            case MODE_CODE:
                prefixInput.setEnabled(false);
                suffixInput.setEnabled(false);
                submitButton.setEnabled(false);
                break;
            case MODE_URL:
                prefixInput.setEnabled(false);
                suffixInput.setEnabled(false);
                submitButton.setEnabled(false);
                break;
        }
    }

    /**
     * Picks the error dialog from the stage that failed, after closing that stage's progress
     * dialog; in MODE_MANUAL nothing is shown.
     */
    private void showErrorDialog() {
        switch (mode) {
            case MODE_CODE:
                dismissSafely(validationDialog);
                showDialog(DIALOG_CODE_VALIDATION_ERROR);
                break;
            case MODE_URL:
                dismissSafely(downloadDialog);
                showDialog(DIALOG_BUSINESS_DOWNLOAD_ERROR);
                break;
        }
    }

    @Override
    public void onComplete(int status, String mimeType, File downloadedFile) {
        // Cleared first so the dialog listeners no longer cancel a download that has already
        // ended.
        downloader = null;
        switch (mode) {
            case MODE_CODE:
                dismissSafely(validationDialog);
                try (FileReader fileReader = new FileReader(downloadedFile);
                     BufferedReader br = new BufferedReader(fileReader)) {
                    // Only the first line of the response is used. An empty file makes readLine
                    // return null, giving "null&native=true", which has no protocol and fails the
                    // URL check below.
                    String line = br.readLine() + "&native=true";
                    // Throws MalformedURLException for an invalid address
                    new URL(line);
                    url = line;
                    // startUrlDownload shows a dialog and changes views, so it is run through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startUrlDownload();
                        }
                    });
                } catch (MalformedURLException e) {
                    onError(e);
                } catch (IOException e) {
                    onError(e);
                }
                break;
            case MODE_URL:
                dismissSafely(downloadDialog);
                if (mimeType != null) {
                    // Success requires an HTML response that FileCopier reports as copied to
                    // application/index.html. The temporary file is then deleted, and the break
                    // leaves the switch before the failure path below.
                    if (mimeType.startsWith("text/html")
                            && FileCopier.copyFile(downloadedFile, SandboxFiles.getInstance().getFile("application", "index.html"))) {
                        downloadedFile.delete();
                        setResult(RESULT_OK, getIntent());
                        finish();
                        break;
                    } else if (mimeType.startsWith("multipart/mixed")) {
                        // Multipart responses are not handled
                    }
                }
                // Any other response, or a page that could not be stored, is a failed download
                downloadedFile.delete();
                // The message names the received MIME type, which may be null here.
                onError(new IOException("No app page stored from " + mimeType));
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // Order matters: showErrorDialog reads mode, so it must run before applyMode resets mode
        // to MODE_MANUAL. The inputs are then re-enabled and, with CLOSE_ON_END, the activity
        // finishes with RESULT_FIRST_USER.
        downloader = null;
        showErrorDialog();
        applyMode(MODE_MANUAL);
        finishIfCloseOnEnd();
    }

    @Override
    public void onResponse(int status, String contentType) {
        // Ends the activity with RESULT_OK whatever status and content type are passed in.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void downloadStarted() {
        // Resets the bar to zero; this is ignored unless a page download is running.
        updateProgress(0);
    }

    @Override
    public void onProgress(double progress) {
        updateProgress(progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        setContentView(R.layout.download);
        Bootstrapper.init(this);
        prefixInput = (EditText) findViewById(R.id.prefix_input);
        suffixInput = (EditText) findViewById(R.id.suffix_input);
        submitButton = (Button) findViewById(R.id.submit_button);
        InputFilter filter = new InputFilter.LengthFilter(5);
        prefixInput.setFilters(new InputFilter[]{filter});
        suffixInput.setFilters(new InputFilter[]{filter});
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCodeDownload();
            }
        });
        // A configured activation code is pre-filled only when it splits into exactly two parts on
        // "-". The LengthFilter also applies to setText, trimming each part to five characters.
        String code = AppConfig.getInstance().getString("activation.code");
        if (code != null && code.length() > 0) {
            String[] codes = code.split("-");
            if (codes.length == 2) {
                prefixInput.setText(codes[0]);
                suffixInput.setText(codes[1]);
            }
        }
        // Default result, so leaving with back before any download ends reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        url = getIntent().getStringExtra("url");
        // Without a url extra the user enters a code; with one, the page download starts right
        // away.
        if (url == null) {
            applyMode(MODE_MANUAL);
        } else {
            applyMode(MODE_URL);
            startUrlDownload();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_CODE_VALIDATION:
                validationDialog = new ProgressDialog(DownloadActivity.this);
                validationDialog.setTitle(R.string.title_business_validation);
                validationDialog.setMessage(this.getString(R.string.label_business_validation));
                validationDialog.setIndeterminate(true);
                validationDialog.setCancelable(true);
                validationDialog.setCanceledOnTouchOutside(false);
                validationDialog.setOnCancelListener(cancelListener);
                dialog = validationDialog;
                break;
            case DIALOG_BUSINESS_DOWNLOAD:
                downloadDialog = new ProgressDialog(DownloadActivity.this);
                downloadDialog.setTitle(R.string.title_business_download);
                downloadDialog.setMessage(this.getString(R.string.label_business_download));
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(true);
                downloadDialog.setCanceledOnTouchOutside(false);
                downloadDialog.setOnCancelListener(cancelListener);
                dialog = downloadDialog;
                break;
            case DIALOG_CODE_VALIDATION_ERROR:
                builder = new AlertDialog.Builder(DownloadActivity.this);
                builder.setTitle(R.string.title_business_validation_error);
                builder.setMessage(R.string.label_business_validation_error);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.button_ok, dismissListener);
                dialog = builder.create();
                break;
            case DIALOG_BUSINESS_DOWNLOAD_ERROR:
                builder = new AlertDialog.Builder(DownloadActivity.this);
                builder.setTitle(R.string.title_business_download_error);
                builder.setMessage(R.string.label_business_download_error);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.button_ok, dismissListener);
                dialog = builder.create();
                break;
            case DIALOG_NETWORK_ERROR:
                builder = new AlertDialog.Builder(DownloadActivity.this);
                builder.setTitle(R.string.title_network_error);
                builder.setMessage(R.string.label_network_error);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.button_ok, dismissListener);
                dialog = builder.create();
                break;
        }
        return dialog;
    }
}
