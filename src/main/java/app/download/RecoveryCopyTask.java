/*
 * Copies a window of the app's cache files into the shared-storage recovery directory and reports
 * to a Handler through message codes. It sends 1 before starting, 4 after each copied file, 2 at
 * the end, 3 when stopped and 5 with an error text. stop() may be called from another thread, and
 * the flag is checked before each file.
 */
package app.download;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Runnable for file recovery backup task. Needed variables are provided on
 * construction
 */
public class RecoveryCopyTask implements Runnable {

	private final int startIndex;
	private final int endIndex;
	private final Handler handler;

	/**
	 * volatile makes a stop() from another thread visible to the copy loop.
	 */
	private volatile boolean running;

	public RecoveryCopyTask(Handler handler, int startIndex, int endIndex) {
		this.handler = handler;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public void stop() {
		this.running = false;
	}

	@Override
	public void run() {
		SandboxFiles sandbox = SandboxFiles.getInstance();
		// The flag is set when run begins, so a stop() made before run starts has no effect.
		this.running = true;

		Log.i("RECOVERY", "Start application dumping");
		handler.obtainMessage(1).sendToTarget();
		Log.i("RECOVERY", "Sandbox    : " + sandbox.getSandboxDir().getAbsolutePath());
		// getExternalFilesDir returns null when shared storage is unavailable.
		if (sandbox.getRecoveryDir() == null) {
			handler.obtainMessage(5, "Shared storage unavailable").sendToTarget();
			return;
		}
		// Earlier contents are deleted file by file, while subdirectories are left in place.
		String dst = sandbox.clearRecoveryDir().getAbsolutePath();
		Log.i("RECOVERY", "Destination: " + dst);

		List<File> files = sandbox.listCacheFiles();
		int total = files.size();
		Log.i("RECOVERY", "Copying " + total + " files...");
		// Only indices in [startIndex, endIndex) are copied. With 10 files, start 2 and end 5,
		// indices 2 to 4 are copied, 0 and 1 are logged as skipped, and the loop breaks at 5.
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			if (!running) {
				handler.obtainMessage(3).sendToTarget();
				return;
			}
			if (i < startIndex) {
				Log.i("RECOVERY", "Skip " + file.getAbsolutePath());
			} else if (i >= endIndex) {
				Log.i("RECOVERY", "Upper limit reached");
				break;
			} else {
				// Only the file name is kept, so a later file with the same name from another
				// directory replaces the earlier copy.
				File out = new File(dst, file.getName());
				Log.i("RECOVERY", "Copy " + file.getAbsolutePath() + " to " + out.getAbsolutePath());
				try {
					SandboxFiles.copyFile(file, out);
					// With ownerOnly set to false, the copy becomes readable and writable by
					// everyone.
					out.setReadable(true, false);
					out.setWritable(true, false);
					// arg1 is the zero-based index and arg2 is the count of all cache files, not
					// just those in the window.
					handler.obtainMessage(4, i, total)
							.sendToTarget();
				} catch (IOException e) {
					Log.e("RECOVERY", "Error while copying " + file, e);
					// The first failed copy ends the task, and later files are not copied.
					handler.obtainMessage(5, e.getMessage())
							.sendToTarget();
					return;
				}
			}
		}
		Log.i("RECOVERY", "Copy done");
		handler.obtainMessage(2).sendToTarget();
	}
}
