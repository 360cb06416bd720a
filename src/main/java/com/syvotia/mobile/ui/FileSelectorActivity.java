/*
 * Lets the user browse the device's folders and pick a readable file, whose full path is returned
 * in the "filename" extra with RESULT_OK. A FileExplorer holds the current folder, a saved list
 * scroll state and the listener that finishes the activity. showDirectory moves it to a folder,
 * redraws a clickable breadcrumb of the path and refills the list. The list shows
 * navigator.searchFiles results for the current folder, filtered by the name typed in
 * fileNameInput and the type chosen in the spinner. Picking a file also stores its parent folder
 * under "lastFolder" in the "PxoPrefsFile" preferences.
 */
package com.syvotia.mobile.ui;

import app.download.FileExplorer;
import app.download.FileItem;
import app.download.FileListAdapter;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvotia.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileSelectorActivity extends Activity {

    private FileExplorer navigator;
    private Spinner typeFilter;
    private EditText fileNameInput;
    private TextView pathView;
    private Button cancelButton;
    private Button confirmButton;
    private ListView fileList;
    private ArrayAdapter typeAdapter;
    private FileListAdapter fileAdapter;

    /**
     * Builds the breadcrumb: the root_folder label is put before the absolute path, every "/"
     * becomes " ＞ ", and each segment gets a ClickableSpan. For /sdcard/Download the text is label
     * + " ＞ sdcard ＞ Download", with spans on the label, "sdcard" and "Download".
     */
    private SpannableString buildPathSpans(File file) {
        final String rootFolder = getResources().getString(R.string.root_folder);
        String path = rootFolder + file.getAbsolutePath();
        final String fullPath = path.replaceAll("/", " ＞ ");
        String[] subPaths = fullPath.split(" ＞ ");
        SpannableString spannedContent = new SpannableString(fullPath);
        // Segments are searched in order so that repeated names get their own position
        int searchFrom = 0;
        for (int portion = 0; portion < subPaths.length; portion++) {
            final String text = subPaths[portion];
            // Empty segments get no span and do not move searchFrom.
            if (text.length() == 0) {
                continue;
            }
            final int start = fullPath.indexOf(text, searchFrom);
            final int end = start + text.length();
            spannedContent.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Turns the text up to the end of the clicked segment back into a path.
                    // Clicking "sdcard" gives label + "/sdcard", and removing the label leaves
                    // "/sdcard"; the label alone maps to "/".
                    String filePath = fullPath.substring(0, end).replaceAll(" ＞ ", "/");
                    if (filePath.indexOf(rootFolder) != -1) {
                        filePath = rootFolder.equals(filePath) ? "/" : filePath.replace(rootFolder, "");
                    }
                    File fileClick = new File(filePath);
                    // Only an existing directory is opened; clicks on anything else do nothing.
                    if (fileClick.exists() && fileClick.isDirectory()) {
                        showDirectory(fileClick);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchFrom = end;
        }
        return spannedContent;
    }

    private void finishWithResult(int code) {
        setResult(code, getIntent());
        finish();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fileNameInput.getWindowToken(), 0);
    }

    private void refreshList() {
        // Searches only the navigator's current folder. The spinner's first entry is the empty
        // string, and it is passed through unchanged.
        final List<FileItem> files = navigator.searchFiles(navigator.getRootDir(), fileNameInput.getText().toString(), (String) typeFilter.getSelectedItem());
        if (fileList != null) {
            // The list's own adapter is cleared and refilled with the new results, so no earlier
            // entries remain.
            ArrayAdapter fileAdapter = (FileListAdapter) fileList.getAdapter();
            fileAdapter.clear();
            for (int i = 0; i < files.size(); i++) {
                fileAdapter.add(files.get(i));
            }
        }
    }

    /**
     * The navigator moves to the folder before refreshList runs, so the search covers the new
     * folder. LinkMovementMethod replaces the scrolling method set in onCreate so the breadcrumb
     * spans respond to clicks.
     */
    private void showDirectory(File directory) {
        SpannableString spannedContent = buildPathSpans(directory);
        navigator.setRootDir(directory);
        pathView.setText(spannedContent, TextView.BufferType.SPANNABLE);
        pathView.setMovementMethod(LinkMovementMethod.getInstance());
        refreshList();
    }

    private void handleItemClick(AdapterView listView, int position) {
        FileItem fileItem = (FileItem) listView.getItemAtPosition(position);
        // The item is resolved by name against the current folder, so the navigator must still
        // point at the folder the list was built from.
        String itemPath = navigator.getRootDir().getAbsolutePath() + File.separator + fileItem.getName();
        File clickedFile = new File(itemPath);
        if (!clickedFile.canRead()) {
            Toast.makeText(FileSelectorActivity.this, R.string.label_access_denied, Toast.LENGTH_SHORT).show();
            return;
        }
        if (clickedFile.isDirectory()) {
            // The list scroll state is stored before descending so onBackPressed can restore it
            // after moving up.
            navigator.setState(fileList.onSaveInstanceState());
            showDirectory(clickedFile);
        } else if (clickedFile.isFile()) {
            fileNameInput.setText(fileItem.getName());
            clickedFile = new File(itemPath);
            Toast errorMessage = null;
            // Existence and readability are checked again for the chosen file; a problem shows a
            // centered toast and the screen stays open.
            if (!clickedFile.exists()) {
                errorMessage = Toast.makeText(FileSelectorActivity.this, R.string.label_missing_file, Toast.LENGTH_SHORT);
            } else if (!clickedFile.canRead()) {
                errorMessage = Toast.makeText(FileSelectorActivity.this, R.string.label_access_denied, Toast.LENGTH_SHORT);
            }
            if (errorMessage != null) {
                errorMessage.setGravity(Gravity.CENTER, 0, 0);
                errorMessage.show();
            } else {
                // The navigator is pointed at the chosen file itself, so its parent is the folder
                // saved as lastFolder. commit writes the preference synchronously before the
                // listener finishes the activity.
                navigator.setRootDir(clickedFile);
                SharedPreferences.Editor prefsEditor = getSharedPreferences("PxoPrefsFile", MODE_PRIVATE).edit();
                prefsEditor.putString("lastFolder", navigator.getRootDir().getParent());
                prefsEditor.commit();
                navigator.getListener().onPathSelected(itemPath);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default back handling, which closes the activity without setting a
        // result here, when no folder was ever entered from the list or the current folder is the
        // filesystem root. Otherwise it goes up one level and restores the stored list state.
        if (navigator.getState() == null || navigator.getRootDir().getParentFile() == null) {
            super.onBackPressed();
        } else {
            File actual = navigator.getRootDir();
            navigator.setRootDir(actual.getParentFile());
            showDirectory(navigator.getRootDir());
            fileList.onRestoreInstanceState(navigator.getState());
            fileList.getSelectedItemPosition();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_selector);
        fileNameInput = (EditText) findViewById(R.id.file_name_input);
        // The keyboard's Done action and the confirm button both rerun the search with the typed
        // name and hide the keyboard; other editor actions are left to the default handling.
        fileNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    refreshList();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
                hideKeyboard();
            }
        });
        navigator = new FileExplorer(this);
        navigator.setListener(new FileExplorer.Listener() {
            @Override
            public void onPathSelected(String path) {
                getIntent().putExtra("filename", path);
                finishWithResult(RESULT_OK);
            }
        });
        pathView = (TextView) findViewById(R.id.path_view);
        pathView.setMovementMethod(new ScrollingMovementMethod());
        // Placeholder text; showDirectory at the end of onCreate replaces it with the breadcrumb.
        pathView.setText(navigator.getRootDir().getParent());
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.path_scroll);
        // Each text change scrolls the breadcrumb fully to the right after 100 ms, keeping the
        // deepest segment in view.
        pathView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                scrollView.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                }, 100L);
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_CANCELED);
            }
        });
        typeFilter = (Spinner) findViewById(R.id.type_spinner);
        typeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                refreshList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Spinner choices: an empty entry first, then the image and document type labels from
        // resources.
        String[] listContent = {"", getResources().getString(R.string.image_type), getResources().getString(R.string.doc_type)};
        typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listContent);
        typeFilter.setAdapter(typeAdapter);
        fileList = (ListView) findViewById(R.id.file_list);
        // The list starts with an empty adapter, and refreshList fills it through
        // fileList.getAdapter().
        fileAdapter = new FileListAdapter(this, R.layout.file_item, new ArrayList<FileItem>());
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(parent, position);
            }
        });
        // refreshList runs here on the navigator's starting folder, and showDirectory then sets
        // the breadcrumb and searches again.
        refreshList();
        showDirectory(navigator.getRootDir());
        // The action bar is hidden only on Honeycomb and later, and only when the activity has
        // one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }
}
