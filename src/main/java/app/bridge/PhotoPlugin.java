/*
 * Provides photo actions to the bridge: taking a photo with the system camera or an in-app camera,
 * picking one from the gallery, writing one from Base64 data, rotating or re-encoding the stored
 * file, and reading or writing its EXIF GPS location. Camera and picker actions start an activity
 * and finish later in onActivityResult, which matches the request codes used in takePhoto and
 * selectPhoto. The imageFormat field links the two halves: it is set from the F parameter before
 * the activity starts and read when the result arrives. Every result is written to getMediaFile(),
 * and replies carry its path and the MIME type of the chosen format.
 */
package app.bridge;

import app.download.ExifGpsHelper;
import app.download.Base64Codec;
import app.download.ScreenSizeResolver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.R;
import com.syvotia.mobile.ui.CameraActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONObject;

import core.AppConfig;

public class PhotoPlugin extends MediaFilePlugin {

	private final static String TAG = PhotoPlugin.class.getSimpleName();

	/**
	 * Set by selectPhoto and takePhoto just before their activity starts and read in
	 * onActivityResult; without that step, saving would compress with a null format.
	 */
	private Bitmap.CompressFormat imageFormat;

	private final static String[] CAMERA_PERMISSIONS = new String[] {
		Manifest.permission.CAMERA
	};

	public PhotoPlugin(PxoActivity activity) {
		super(activity);

		registerAction("/Take", "takePhoto");
		registerAction("/Create", "createPhoto");
		registerAction("/Get", "getPath");
		registerAction("/GetData", "getData");
		registerAction("/Exists", "exists");
		registerAction("/Erase", "clear");
		registerAction("/EraseAll", "clearAll");
		registerAction("/GetExif", "getExif");
		registerAction("/SetExif", "setExif");
		registerAction("/Select", "selectPhoto");
		registerAction("/Rotate", "rotate");
		registerAction("/ConvertFormat", "convert");
	}

	/**
	 * Decodes the whole file, passes the bitmap's own width and height as the target size along
	 * with the angle, and writes it back over the same file at quality 100. Decode or write errors
	 * return false; a failed write may already have truncated the file.
	 */
	private boolean rotateImageFile(File file, int rotation, Bitmap.CompressFormat format) {

		Bitmap bitmap;

    try (InputStream input = new FileInputStream(file)) {
	    Bitmap temp = BitmapFactory.decodeStream(input);
	    if (temp == null) {
	      return false;
	    }
      bitmap = scaleBitmap(temp, temp.getWidth(), temp.getHeight(), rotation);
    } catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return false;
    }

		try (OutputStream output = new FileOutputStream(file)) {
			bitmap.compress(format, 100, output);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Converting is a rotation by 0 degrees that re-encodes the file in the new format; the file
	 * name and path stay the same, and only the reported MIME type changes.
	 */
	private boolean convertImageFile(File file, Bitmap.CompressFormat format) {
		return rotateImageFile(file, 0, format);
	}

	private Bitmap.CompressFormat getImageFormat() {
		return this.imageFormat;
	}

	private String getMimeType(Bitmap.CompressFormat format) {
		// Anything other than PNG is reported as JPEG, matching the only two formats
		// detectImageFormat returns.
		return Bitmap.CompressFormat.PNG == format ? "image/png" : "image/jpeg";
	}

	private void replyWithPhoto(String mimeType) {
		JSONObject out = new JSONObject();
		putValue(out, "C", 1);
		putValue(out, "T", mimeType);
		putValue(out, "P", getMediaFile().getAbsolutePath());
		sendResult(out);
	}

	private Bitmap.CompressFormat detectImageFormat() {
		// Only "PNG", in any case, selects PNG; any other value or a missing F gives JPEG.
		String format = getParams().getString("F", "JPEG");
		return format.equalsIgnoreCase("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
	}

	private void setImageFormat(Bitmap.CompressFormat format) {
		this.imageFormat = format;
	}

	public boolean saveImageFromUri(Uri uri, Bitmap.CompressFormat format) {
		int exifOrientation;
		Bitmap bitmap;

		/* Load bitmap and its EXIF orientation (read from a separate stream) */
		try (InputStream imageStream = getActivity().getContentResolver().openInputStream(uri);
		     InputStream exifStream = getActivity().getContentResolver().openInputStream(uri)){
			// Two streams are opened because decoding the bitmap consumes its stream, which leaves
			// nothing for ExifInterface to read.
			bitmap = BitmapFactory.decodeStream(imageStream);
			ExifInterface exif = new ExifInterface(exifStream);
			exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return false;
		}

		if (bitmap == null) {
			return false;
		}

		// S and Q choose the target size, with "1024x768" as the fallback size text passed to the
		// resolver.
		ScreenSizeResolver.Size size = ScreenSizeResolver.resolveSize(getParams().getString("S", null), getParams().getString("Q", null), "1024x768", null);

		boolean normalOrientation = true;
		int resizeAngle = 0;
		// Only the three rotation tags set an angle; any other orientation value, such as a
		// mirrored one, is treated as upright with angle 0.
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				resizeAngle += 90;
				normalOrientation = false;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				resizeAngle += 180;
				normalOrientation = false;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				resizeAngle += 270;
				normalOrientation = false;
				break;
		}

		/* If the bitmap is rotated or larger than the requested size, rotate and resize it */
		if (!normalOrientation || bitmap.getWidth() > size.width || bitmap.getHeight() > size.height) {
			bitmap = scaleBitmap(bitmap, size.width, size.height, resizeAngle);
		}

		try (OutputStream output = new FileOutputStream(getMediaFile())) {
			bitmap.compress(format, 100, output);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return false;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
			case 10115900:
				switch (resultCode) {
					case Activity.RESULT_OK:
						Bitmap.CompressFormat format = getImageFormat();
						// The camera wrote its image to the temp file, which is read back through
						// a file URI and then deleted, whether or not saving succeeded.
						if (saveImageFromUri(Uri.fromFile(getTempFile()), format)) {
							replyWithPhoto(getMimeType(format));
						} else {
							sendStatus(-1);
						}
						getTempFile().delete();
						break;

					case Activity.RESULT_CANCELED:
						sendStatus(0);
						break;

					default:
						sendStatus(-1);
				}
				finish();
				break;

			case 11164479:
				switch (resultCode) {
					case Activity.RESULT_OK:
						if (data != null) {
							Bitmap.CompressFormat format = getImageFormat();
							// The picked image's content URI comes from the result intent; a null
							// intent leads to status -2 instead of -1.
							if (saveImageFromUri(data.getData(), format)) {
								replyWithPhoto(getMimeType(format));
							} else {
								sendStatus(-1);
							}
						} else {
							Log.e(TAG, "Error while accessing selected image");
							sendStatus(-2);
						}
						break;

					case Activity.RESULT_CANCELED:
						sendStatus(0);
						break;

					default:
						sendStatus(-1);
				}
				finish();
				break;
		}
	}

	public void convert() {
		Log.i(TAG, "Convert photo");

		Bitmap.CompressFormat format = detectImageFormat();
		if (convertImageFile(getMediaFile(), format)) {
			replyWithPhoto(getMimeType(format));
		} else {
			sendStatus(-1);
		}
		finish();
	}

	public void createPhoto() {
		Log.i(TAG, "createPhoto");

		File photo = getMediaFile();
		String photoPath = photo.getAbsolutePath();
		// D is Base64 text; the decoded bytes are written to the media file as they are, with no
		// check that they form an image.
		String base64 = getParams().getString("D", "base64stream");
		try {
			byte[] binary = Base64Codec.decode(base64);
			FileOutputStream fos = new FileOutputStream(photo);
			fos.write(binary);
			fos.close();

			JSONObject out = new JSONObject();
			putValue(out, "C", 1);
			putValue(out, "P", photoPath);
			sendResult(out);
		} catch (IOException e) {
			e.printStackTrace();
			sendStatus(-1);
		}
		finish();
	}

	public void getExif() {
		Log.i(TAG, "getExif");
		String photoPath = getMediaFile().getAbsolutePath();
		try {
			// The LA, LG and D entries are copied into the reply as the helper returns them; a key
			// it lacks gives a null value.
			HashMap<String, Object> geo = ExifGpsHelper.readExifLocation(photoPath);
			JSONObject out = new JSONObject();
			putValue(out, "C", 1);
			putValue(out, "LA", geo.get("LA"));
			putValue(out, "LG", geo.get("LG"));
			putValue(out, "D", geo.get("D"));
			sendResult(out);
		} catch (IOException e) {
			e.printStackTrace();
			sendStatus(-1);
		}
		finish();
	}

	public void rotate() {
		Log.i(TAG, "Rotate photo");

		Bitmap.CompressFormat format = detectImageFormat();
		if (rotateImageFile(getMediaFile(), 90, format)) {
			replyWithPhoto(getMimeType(format));
		} else {
			sendStatus(-1);
		}
		finish();
	}

	public void selectPhoto() {
		Log.i(TAG, "selectPhoto");

		Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getIntent.setType("image/*");

		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickIntent.setType("image/*");

		Intent chooserIntent = Intent.createChooser(getIntent, getActivity().getString(R.string.label_select_photo));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });

		setImageFormat(detectImageFormat());

		getActivity().startActivityForResult(chooserIntent, 11164479);
	}

	public void setExif() {
		Log.i(TAG, "setExif");

		String photoPath = getMediaFile().getAbsolutePath();
		// A missing LA or LG falls back to fixed default coordinates instead of failing.
		Double latitude = getParams().getDouble("LA", 48.85468d);
		Double longitude = getParams().getDouble("LG", 2.348659d);
		try {
			HashMap<String, Object> geo = new HashMap<>();
			geo.put("LA", latitude);
			geo.put("LG", longitude);
			ExifGpsHelper.writeExifLocation(photoPath, geo);

			sendStatus(1);
		} catch (IOException e) {
			sendStatus(-1);
		}
		finish();
	}

	public void takePhoto() {
		Log.i(TAG, "takePhoto");

		// The camera.version setting picks the path: "current", which is also the default, uses
		// the system camera app, and any other value uses the in-app CameraActivity. Both paths
		// use the same request code, so onActivityResult handles them alike.
		String cameraVersion = AppConfig.getInstance().getString("camera.version", "current");
		Log.i(TAG, "CameraVersion=" + cameraVersion);

		Runnable runnable = null;

		if ("current".equals(cameraVersion)) {
			runnable = new Runnable() {
				@Override
				public void run() {
					Intent getIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					Uri tempUri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						tempUri = FileProvider.getUriForFile(getActivity(), "com.syvotia.mobile.provider", getTempFile());
						getIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						tempUri = Uri.fromFile(getTempFile());
					}

					getIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

					setImageFormat(detectImageFormat());

					Log.i(TAG, "Starting activity");

					getActivity().startActivityForResult(getIntent, 10115900);
				}
			};
		} else {
			runnable = new Runnable() {
				@Override
				public void run() {
					String size = getParams().getString("S", null);
					String quality = getParams().getString("Q", null);

					setImageFormat(detectImageFormat());

					File file = getTempFile();

					// The in-app camera gets the size and quality texts and the temp file path as
					// extras and is expected to write the photo to that file.
					Intent getIntent = new Intent(getActivity(), CameraActivity.class);
					getIntent.setAction(Intent.ACTION_PICK);
					getIntent.putExtra("size", size);
					getIntent.putExtra("quality", quality);
					getIntent.putExtra("file", file.getAbsolutePath());

					getActivity().startActivityForResult(getIntent, 10115900);
				}
			};
		}

		runWithPermissions(CAMERA_PERMISSIONS, runnable, getPermissionCallback());
	}
}
