/*
 * Offers the user a choice of taking a photo or picking one from the gallery, then decodes the
 * chosen image at reduced size, scales it to a subclass-supplied target size, and reports success
 * or failure through overridable hooks. showImageSourceDialog starts the camera (request 16) or
 * the gallery picker (request 17) from the session's current activity, and the result comes back
 * through onActivityResult. For the camera, the output file path is stored in AppSession before
 * launch, and onActivityResult reads it back. The decoded image is kept in the static
 * loadedBitmap, and the image location is kept in imageUri and the session.
 */
package app.evrimex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CameraActivity extends BaseActivity {

	/**
	 * Static, so every instance of any subclass sees the same latest image, and each handled
	 * result replaces it.
	 */
	protected static Bitmap loadedBitmap = null;
	protected Uri imageUri = null;
	
	/**
	 * Both throw unless a subclass overrides them, and onActivityResult calls both for requests 16
	 * and 17. A non-positive value makes loadScaledBitmap return null.
	 */
	protected int getTargetWidth() { throw new RuntimeException("Stub!"); }
	protected int getTargetHeight() { throw new RuntimeException("Stub!"); } 
	
	/**
	 * Hooks for subclasses: the success hook does nothing and the failure hook only logs, unless
	 * overridden.
	 */
	protected void onImageLoaded() { }
	protected void onImageLoadFailed() { 
		Log.d("CameraActivity", "onImageLoadFailed");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("CameraActivity", "requestCode : "+requestCode);
		Log.d("CameraActivity", "resultCode : "+resultCode);
		if(data != null) {
			Log.d("CameraActivity", "data : "+data.toString());
		}
		if(AppSession.peekInstance().getCameraFilePath() != null) {
			Log.d("CameraActivity", "cameraFilename : "+AppSession.peekInstance().getCameraFilePath());
		}
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Camera capture. The photo was written to the path stored in the session, so a
				// null result intent still counts as success when that path exists.
				case 16: {

					if(data == null && AppSession.peekInstance().getCameraFilePath() == null) { onImageLoadFailed(); break; }
					
					// The stored string is a bare absolute path with no scheme, so getPath returns
					// it unchanged, which is the form ExifInterface needs.
					imageUri = Uri.parse(AppSession.peekInstance().getCameraFilePath());
					loadedBitmap = loadScaledBitmap(imageUri, getTargetWidth(), getTargetHeight());
					
					try {
						// Orientation is corrected after scaling, so only the small bitmap is
						// rotated. An IOException leaves the bitmap unrotated but still reports
						// success.
						ExifInterface exif = new ExifInterface(imageUri.getPath());
						int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int degree = exifOrientationToDegrees(exifOrientation);
						
						loadedBitmap = rotateBitmap(loadedBitmap, degree);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					AppSession.peekInstance().setImageUri(imageUri);
					onImageLoaded();
					break;
				}
				// Gallery pick, where the result intent carries a content URI.
				case 17: {
					if(data == null) {
						onImageLoadFailed();
						break;						
					}
					
					imageUri = data.getData();
					loadedBitmap = loadScaledBitmap(imageUri, getTargetWidth(), getTargetHeight());
					
					// The session keeps the filesystem path from the DATA column, while the bitmap
					// was decoded from the content URI. An image that could not be read, or has no
					// path to upload from, keeps the session's earlier image.
					String path = getRealPathFromUri(getApplicationContext(), imageUri);
					if(loadedBitmap == null || path == null) { onImageLoadFailed(); break; }
					AppSession.peekInstance().setImageUri(Uri.parse(path));
					onImageLoaded();
					break;
				}
			}
		}else{

			// A cancelled or failed result for request codes 16, 17 or 18 reports failure, and
			// other request codes are ignored.
			switch (requestCode) {
				case 16:
				case 17:
				case 18: { onImageLoadFailed(); break; }
			}
		}
	}
	/**
	 * Maps the three pure rotation tags to clockwise degrees, for example ORIENTATION_ROTATE_270
	 * gives 270. Flipped, transposed and unknown tags give 0 and are left uncorrected.
	 */
	public int exifOrientationToDegrees(int exifOrientation) {
		if( exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ) {
			return 90;
		} else if( exifOrientation == ExifInterface.ORIENTATION_ROTATE_180 ) {
			return 180;
		} else if( exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ) {
			return 270;
		} else {
			return 0;
		}
	}
	/**
	 * For angle 0 or a null source, the same bitmap is returned untouched. When a rotated copy is
	 * made, the source is recycled, so callers must use only the returned bitmap.
	 */
	public Bitmap rotateBitmap(Bitmap source, int angle) {
		if( angle != 0 && source != null ) {
			Matrix matrix = new Matrix();
			// Rotating about the centre keeps the image in frame. createBitmap sizes the result to
			// the rotated bounds, so a 500x300 bitmap turned 90 degrees becomes 300x500.
			matrix.setRotate(angle, source.getWidth() / 2.0f, source.getHeight() / 2.0f);
			try
			{
				Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
				if( source != oriented ) {
					source.recycle();
					source = oriented;
				}
			}
			catch(OutOfMemoryError oom)
			{
				// keep the unrotated bitmap
			}
		}
		return source;
	}
	/**
	 * Null when the provider gives no cursor, no row or no DATA column.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		String column = MediaStore.Images.Media.DATA;
		Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
		if (cursor == null) { return null; }
		int index = cursor.getColumnIndex(column);
		// moveToFirst is false for an empty cursor, and index is -1 when the provider has no DATA
		// column. Either case yields null.
		String path = (cursor.moveToFirst() && index >= 0) ? cursor.getString(index) : null;
		cursor.close();

		Log.d("path", String.valueOf(path));

		return path;
	}
	// tries a series of alternative locations for the image, moving on to the next one when a location is not found
	private Bitmap decodeImage(Uri imageUri, int pathNo) {
		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of each dimension, for example 4000x3000 becomes 1000x750, which
		// keeps memory low before scaling.
		options.inSampleSize = 4;
		try {
			if(pathNo == 0) { bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, options); }
			else if(pathNo == 1) {bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(imageUri.toString().replace("/data/data", "/Android/data"))), null, options); }
			else if(pathNo == 2) { bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(imageUri.toString().replace("/data/data", "/sdcard/Android/data"))), null, options); }
			else if(pathNo == 3) { bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(imageUri.toString().replace("/data/data", "/data"))), null, options); }
			else if(pathNo == 4) { bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse("file://"+imageUri.toString())), null, options); }
			else if(pathNo == 5) {bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse("file://"+imageUri.toString().replace("/data/data", "/Android/data"))), null, options); }
			else if(pathNo == 6) { bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse("file://"+imageUri.toString().replace("/data/data", "/sdcard/Android/data"))), null, options); }
			else if(pathNo == 7) { bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse("file://"+imageUri.toString().replace("/data/data", "/data"))), null, options); }
			else if(pathNo == 8) { bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(imageUri.toString().replace("/data/data", "/mnt/sdcard/Android/data"))), null, options); }
			else if(pathNo == 9) { bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse("file://"+imageUri.toString().replace("/data/data", "/mnt/sdcard/Android/data"))), null, options); }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return decodeImage(imageUri, pathNo+1);
		}
		return bmp;
	}
	
	protected Bitmap loadScaledBitmap(Uri imageUri, int targetWidth, int targetHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;

		Bitmap bitmap = null;
		
		Bitmap decoded = decodeImage(imageUri, 0);
		
		if(decoded == null) {
			Log.d("11", "22");
		}
		else {
			// Scales to exactly the target size without keeping the aspect ratio, so 1000x750 with
			// a 500x500 target is stretched. The result is null when decoding failed or either
			// target is not positive.
			if(targetWidth > 0 && targetHeight > 0){
				bitmap = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
			}else{
				Log.d("11", "22333");
			}
		}
		return bitmap;
	}
	
	
	
	
	/**
	 * Tries candidates 0 to 3 in order, returning the first writable one, creating it if needed;
	 * a missing candidate (no external storage) moves on too. Any index above 3 returns null.
	 */
	public File getCacheDirectory(int directoryNo)
    {
        File result = null;

        File appCacheDir = null;
        // External cache comes from the session's current activity and can be null when external
        // storage is unavailable, which sends the search on to candidate 1.
        if(directoryNo == 0) { appCacheDir = AppSession.peekInstance().getCurrentActivity().getApplicationContext().getExternalCacheDir(); }
        else if(directoryNo == 1) { appCacheDir = getCacheDir(); }
        else if(directoryNo == 2) { appCacheDir = new File("/data/data/" + getPackageName() + "/cache"); }
        else if(directoryNo == 3) { appCacheDir = new File("/data/data/" + getPackageName()); }
        else { return result; }

        if(appCacheDir != null)
        {
            if(!appCacheDir.exists())
            {
                // A freshly created directory is still checked for write access before being
                // accepted.
                if(appCacheDir.mkdirs()) {

                    if(appCacheDir.canWrite()) { result = appCacheDir; }
                    else { result = getCacheDirectory(directoryNo + 1); }
                }
                else { result = getCacheDirectory(directoryNo + 1); }
            }
            else {

                if(appCacheDir.canWrite()) { result = appCacheDir; }
                else { result = getCacheDirectory(directoryNo + 1); }
            }
        }
        else { result = getCacheDirectory(directoryNo + 1); }
		
        return result;
    }
	public void showImageSourceDialog()
	{
		// The order matters: index 0 must be the camera entry and index 1 the album entry,
		// matching the onClick switch.
		final String itemList[] =
		{
			AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.IMAGE_PICKER_SOURCE_CAMERA),
			AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.IMAGE_PICKER_SOURCE_ALBUM)
		};
		
		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
		adb.setTitle(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.IMAGE_PICKER_SELECT_SOURCE));
		adb.setItems(itemList, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case 0:
					{
						Log.d("SELECT_IMG_DIALOG", "CAMERA");
						
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						
						Log.d("CameraActivity", ""+AppSession.peekInstance().getCurrentActivity().getApplicationContext().getCacheDir().toString());
						Log.d("CameraActivity", ""+AppSession.peekInstance().getCurrentActivity().getApplicationContext().getExternalCacheDir());
						// Candidate 0 is tried first, so the camera writes to external cache when
						// possible.
						String cacheDir = getCacheDirectory(0).getAbsolutePath();
						Log.d("CameraActivity", cacheDir);
						
						// The file name is fixed, so each capture overwrites the previous
						// temp.jpg. The path goes into the session before launch so
						// onActivityResult can find it even if the camera returns no intent data.
						File newFile = new File(cacheDir+"/temp.jpg");
						AppSession.peekInstance().setCameraFilePath(newFile.getAbsolutePath());
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newFile));
						
						cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						// Started from the current activity, so that activity's onActivityResult
						// receives request code 16.
						AppSession.peekInstance().getCurrentActivity().startActivityForResult(cameraIntent, 16);
						break;
					}
					case 1:
					{
						Log.d("SELECT_IMG_DIALOG", "ALBUM");
						
				        // Picks from the external image store. The returned content URI is handled
				        // under request 17, which resolves its DATA path for the session.
				        Intent i = new Intent(Intent.ACTION_PICK);
				        i.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
				        i.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				        AppSession.peekInstance().getCurrentActivity().startActivityForResult(i, 17);
						break;
					}
				}
			}
		});
		// Cancel only closes the dialog. No activity is started, so neither hook runs.
		adb.setNegativeButton(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.CANCEL),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		adb.show();
	}
}
