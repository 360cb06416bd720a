/*
 * Lists the entries of a directory that match a case-insensitive name fragment and, optionally, an
 * extension set chosen by comparing a type string with two string resources, and returns them
 * sorted as FileItem objects. The constructor picks a starting root: external storage when it is
 * mounted, otherwise the system root directory, and callers can replace it with setRootDir. The
 * listener and the saved Parcelable state are only stored and returned here for the owning screen.
 */
package app.download;

import android.content.Context;
import android.os.Environment;
import android.os.Parcelable;

import com.syvotia.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorer {

	private Context context;
	public Listener listener;
	private File rootDir;
	private Parcelable state;
	
	public FileExplorer(Context context) {
		this.context = context;
		
		if (rootDir==null || !rootDir.exists()) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				rootDir = Environment.getExternalStorageDirectory();
			} else {
				rootDir = Environment.getRootDirectory();
			}
		}
	}

	/**
	 * Names starting with a dot are skipped, and the extension test is a substring search in the
	 * comma-separated list: for the image type "photo.PNG" gives ".png", which is found, while
	 * "notes.txt" gives ".txt", which is not. A file with no dot keeps an empty extension and
	 * passes as well.
	 */
	public List<FileItem> searchFiles(File f, String filePattern, String fileType) {
		List<FileItem> files = new ArrayList<FileItem>();
		// listFiles returns null when f is not a readable directory, and then an empty list is
		// returned.
		File[] list = f.listFiles();
		String extPattern = "";
		if ((fileType != null) && (fileType.length() > 0)) {
			if (context.getResources().getString(R.string.image_type).equals(fileType)) {
				extPattern = ".jpg,.gif,.bmp,.png";
			} else if (context.getResources().getString(R.string.doc_type).equals(fileType)) {
				extPattern = ".xls,.xlsx,.doc,.docx,.pdf";
			}
		}
		if (list != null) {
			List<FileItem> tmp = new ArrayList<FileItem>();
			for (int i = 0; i < list.length; i++) {
				File childF = list[i];
				String name = childF.getName();
				if (!name.startsWith(".")) {
					String ext = "";
					if (childF.isFile() && name.indexOf(".") != -1) {
						// The extension starts at the last dot, so "a.tar.gz" gives ".gz".
						// Directories keep "" and always pass the extension filter.
						ext = name.substring(name.lastIndexOf("."), name.length());
					}
					// filePattern must not be null; an empty pattern matches every name.
					if (name.toUpperCase().contains(filePattern.toUpperCase()) && (extPattern.length() == 0 || extPattern.indexOf(ext.toLowerCase()) != -1)) {
						// Directories become TYPE_FOLDER entries and files become TYPE_UP entries.
						tmp.add(new FileItem(name, (childF.isDirectory()) ? FileItem.TYPE_FOLDER : FileItem.TYPE_UP));
					}
				}
			}
			files.addAll(tmp);
			// Sorting relies on FileItem's natural ordering.
			Collections.sort(files);
		}
		return files;
	}
	
	public File getRootDir() {
		return rootDir;
	}
	
	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}
	
	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public interface Listener {
		public void onPathSelected(String path);
	}

	public void setState(Parcelable state) {
		this.state = state;
	}
	
	public Parcelable getState() {
		return this.state;
	}

}
