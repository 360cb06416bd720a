package app.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handle external files
 */
public class SandboxFiles {

    /**
     * Return singleton instance
     */
    public static SandboxFiles getInstance() {
        // setContext must be called before any method that reads the context.
        return INSTANCE;
    }

    private Context context;

    private SandboxFiles() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private static final SandboxFiles INSTANCE = new SandboxFiles();

    /**
     * Clean a given directory content
     *
     * @param path Path in sandbox
     * @return <code>true</code> if all files where deleted
     */
    public boolean deleteDir(String path) {
        // Only direct children are deleted. A non-empty subdirectory fails to delete and makes the
        // result false. getDir creates the directory if it is missing.
        File[] files = listDir(path);
        boolean result = true;
        for (File file : files) {
            result &= file.delete();
        }
        return result;
    }

    /**
     * Copy a source file to trg
     *
     * @param src Source file
     * @param trg Target file
     * @throws IOException If reading or writing fails
     */
    public static void copyFile(File src, File trg) throws IOException {
        // Copies in 1 KB chunks until read reports end of stream (-1). The target is created or
        // truncated.
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(trg);
            byte buffer[] = new byte[1024];
            while (true) {
                int length = input.read(buffer);
                if (length <= 0) {
                    break;
                }
                output.write(buffer, 0, length);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Empty the folder where files for recovery are stored
     *
     * @return A file pointing to the folder
     */
    public File clearRecoveryDir() {
        // Deletes only files; the directory tree under the recovery folder is kept. Individual
        // delete failures are ignored.
        File dir = getRecoveryDir();
        List<File> files = new ArrayList<>();
        collectFiles(dir, files);
        for (File f : files) {
            f.delete();
        }
        return dir;
    }

    /**
     * getDir creates the "_" directory if needed, so its parent is the app's private data
     * directory.
     */
    public File getSandboxDir() {
        return context.getDir("_", Context.MODE_PRIVATE).getParentFile();
    }

    /**
     * List files in a given sandbox directory
     *
     * @param path Path in sandbox
     * @return The list of files
     */
    public File[] listDir(String path) {
        File dir = context.getDir(path, Context.MODE_PRIVATE);
        return dir.listFiles();
    }

    /**
     * Get a file given a path and a name
     *
     * @param path Path
     * @param name Name of the file
     * @return The file in the sandbox directory
     */
    public File getFile(String path, String name) {
        File dir = context.getDir(path, Context.MODE_PRIVATE);
        return new File(dir, name);
    }

    /**
     * Recursively collect all files under a given file
     *
     * @param parent   File or directory to walk
     * @param children List receiving the found files
     */
    private static void collectFiles(File parent, List<File> children) {
        // Only files are collected; directories are walked but not added. A directory that cannot
        // be listed is skipped.
        if (parent.isFile()) {
            children.add(parent);
        }
        else if (parent.listFiles() != null) {
            for (File child : parent.listFiles()) {
                collectFiles(child, children);
            }
        }
    }

    /**
     * The order is fixed: these four folders in this order, then whatever order listFiles returns
     * inside each one. RecoveryCopyTask's start and end indexes count against this order.
     */
    public List<File> listCacheFiles() {
        List<File> result = new ArrayList<>();
        collectFiles(context.getDir("webview", Context.MODE_PRIVATE), result);
        collectFiles(context.getDir("app_webview", Context.MODE_PRIVATE), result);
        collectFiles(context.getDir("application", Context.MODE_PRIVATE), result);
        collectFiles(context.getDir("media", Context.MODE_PRIVATE), result);
        return result;
    }

    /**
     * Return folder where files can be written
     *
     * @return A file pointing to the folder
     */
    public File getRecoveryDir() {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File externalFilesDir = context.getExternalFilesDir("recovery");
        return externalFilesDir;
    }

}
