/*
 * Provides static file helpers built around three root paths that initPaths sets once, lazily,
 * from the app's external files directory and app name. The root getters call initPaths with the
 * application context while their field is null, and initPaths in turn moves older data folders
 * into the hidden root, creates its subfolders and copies bundled wallpapers there. Other helpers
 * copy files and content URIs in 1 KB chunks, save bitmaps and video thumbnails as JPEG, read a
 * content URI's name, type and size, and format byte counts.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import app.util3.MediaScanListener;

import org.webrtc.R;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;

/**
 * Util class for file operations
 */
public class StorageUtils
{


	/**
	 * All three roots end in '/' and stay null until initPaths runs; callers append relative names
	 * directly.
	 */
	public static String hiddenRoot;
	public static String publicRoot;
	public static String sdcardRoot;

	public enum StorageType
	{
		PUBLIC, HIDDEN
	}

	/**
	 * Filled by getFileInfo; extension keeps its leading dot or is null.
	 */
	public static class FileInfo
	{

		public String name;
		public Uri uri;
		public String mimeType;
		public String extension;
		public long size;
	}

	/**
	 * Check if directory exists in provided path
	 * <p/>
	 * If not creates new one and return true if all parents exists
	 *
	 * @param path to check
	 */
	public static boolean ensureDirectory(String path)
	{
		File f = new File(path);
		if (!f.exists())
		{
			// mkdir creates only the last path element, so it fails when a parent is missing; the
			// result comes from exists, so an already present directory also yields true.
			f.mkdir();
		}

		String message = "File: " + path + " exists: " + f.exists();
		return f.exists();

	}

	public static void initPaths(Context context)
	{
		synchronized (StorageUtils.class)
		{
			// Checked inside the class lock so concurrent first callers set the roots and create
			// folders only once.
			if (hiddenRoot == null)
			{
				File root = context.getExternalFilesDir(null);
				String rootPath = root.getAbsolutePath();
				String folder = context.getString(R.string.app_name);
				// With a files dir of "/x/files" and app name "App" this gives "/x/files/.App/" as
				// hidden root and "/x/files/App/" as public root.
				hiddenRoot = rootPath + "/." + folder + "/";
				publicRoot = rootPath + "/" + folder + "/";
				sdcardRoot = "/sdcard/" + folder + "/";
				String message = "Created file path: " + hiddenRoot;


				// Runs after the roots are assigned, so the getHiddenRoot calls inside
				// createFolders and copyWallpapersFromAssets see a non-null root and do not
				// re-enter initPaths.
				createFolders(folder);
				copyWallpapersFromAssets(context);
			}

		}
	}

	public static boolean deleteFile(String path)
	{
		File f = new File(path);
		return f.delete();
	}

	public static String getHiddenFilePath(String path)
	{
		return resolvePath(path, StorageType.HIDDEN);
	}

	/**
	 * Moves the folder at the second path to the first path by renaming it, or creates the folder at the
	 * first path when neither exists. Renaming fails when both paths are on different partitions.
	 *
	 * @return true if the folder was moved or created
	 */
	public static boolean migrateFolder(String oldPath, String newPath)
	{
		// newFolder is the destination built from the first argument and oldFolder the source from
		// the second, matching createFolders, which passes the hidden root first.
		File newFolder = new File(oldPath);
		File oldFolder = new File(newPath);

		boolean result = false;
		// If the destination already exists nothing is moved and false is returned, even though
		// the folder is present.
		if (!newFolder.exists())
		{
			if (!oldFolder.exists())
			{
				result = newFolder.mkdir();
			}
			else
			{
				result = oldFolder.renameTo(newFolder);
				if (result == false)
				{
					String message = "Old folder path: " + oldFolder.getAbsolutePath() + " new folder path: " + newFolder.getAbsolutePath()
							+ " . Can't rename: files are probably on different partition";
				}
			}
		}
		String message = "File: " + newFolder.getAbsolutePath() + " exists: " + newFolder.exists();
		return result;
	}

	public static boolean renameFile(String oldPath, String newPath)
	{
		File oldFile = new File(oldPath);
		if (oldFile.exists())
		{
			return oldFile.renameTo(new File(newPath));
		}
		return false;
	}

	/**
	 * Create file extension with file name and mime type
	 *
	 * @param fileName Name of a file
	 * @param mimeType Mime type of a file
	 * @return Extension of file obtained either from file name or mime type
	 */
	public static String getFileExtension(String fileName, String mimeType)
	{
		String extension = null;
		// The extension includes the dot and starts at the last one: "photo.jpg" gives ".jpg" and
		// "a.tar.gz" gives ".gz"; without a dot the MIME type decides, e.g. "image/png" gives
		// ".png", and an unknown type gives null.
		int position = fileName.lastIndexOf(".");
		if (position != -1)
		{
			extension = fileName.substring(position, fileName.length());
		}
		else
		{
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			extension = mime.getExtensionFromMimeType(mimeType);
			if (!TextUtils.isEmpty(extension))
			{
				extension = "." + extension;
			}
			else
			{
				extension = null;
			}
		}
		return extension;
	}

	public static String resolvePath(String filename, StorageType type)
	{
		// HIDDEN resolves under the hidden root; a null type throws NullPointerException from the
		// switch.
		switch (type)
		{
			case PUBLIC:
				return getPublicRoot() + filename;
			default:
				return getHiddenRoot() + filename;
		}
	}

	public static String getPublicRoot()
	{
		if (publicRoot == null)
		{
			// Relies on VippieApplication.appContext being set when a root is first needed.
			initPaths(VippieApplication.appContext);
		}
		return publicRoot;
	}

	public static String getHiddenRoot()
	{
		if (hiddenRoot == null)
		{
			initPaths(VippieApplication.appContext);
		}
		return hiddenRoot;
	}


	public static void createFolders(String folder)
	{
		// Two older locations are tried in order; once the first call moves or creates the hidden
		// root, the second finds it existing and does nothing.
		migrateFolder(getHiddenRoot(), sdcardRoot);
		migrateFolder(getHiddenRoot(), Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder + "/");

		ensureDirectory(getHiddenRoot() + "avatars/");
		ensureDirectory(getHiddenRoot() + "temp/");
		ensureDirectory(getHiddenRoot() + "contactVideo/");
		ensureDirectory(getHiddenRoot() + "groupVideo/");
		ensureDirectory(getHiddenRoot() + "groupVideo/thumb/");
		ensureDirectory(getHiddenRoot() + "attachments/");
		ensureDirectory(getHiddenRoot() + "attachments/");
		ensureDirectory(getHiddenRoot() + "wallpaper/");

		// Read directly, but already set by initPaths or by the getHiddenRoot calls above.
		ensureDirectory(publicRoot);
		ensureDirectory(getPublicRoot() + "attachments/");

	}

	/**
	 * Asks the media scanner to scan the file of the provided instance of ImageAttachmentEventData
	 *
	 * @param context   Context to operate
	 * @param eventData EventData instance to scan
	 * @see ImageAttachmentEventData
	 */
	public static void scanAttachment(Context context, EventData eventData)
	{
		if (eventData != null)
		{
			try
			{
				// An EventData that is not an ImageAttachmentEventData fails this cast; the
				// exception is logged and no scan is requested.
				ImageAttachmentEventData item = (ImageAttachmentEventData) eventData;
				String filePath = item.getFilePath();
				String fileThumbPath = item.getThumbnailPath();
				MediaScannerConnection.scanFile(context, new String[]{filePath},
						TextUtils.isEmpty(fileThumbPath) ? null : new String[]{fileThumbPath}, new MediaScanListener());
			} catch (ClassCastException cce)
			{
				Log.e("StorageUtils", "Given EventData is not a subtype of ImageAttachmentEventData", cce);
			}

		}
	}

	public static void copyFile(String fileFrom, String fileTo) throws IOException
	{
		final File originalFile = new File(fileFrom);
		final File copyFile = new File(fileTo);
		// A missing source is first created empty, so copying a nonexistent path yields an empty
		// target instead of a FileNotFoundException.
		if (!originalFile.exists())
		{
			originalFile.createNewFile();
		}

		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(originalFile);
			out = new FileOutputStream(copyFile);
			byte[] buffer = new byte[1024];
			int read;
			while (true)
			{
				// Stops at the first read that returns no bytes, i.e. -1 at end of stream.
				if (!((read = in.read(buffer)) > 0))
				{
					break;
				}
				out.write(buffer, 0, read);
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
		}

	}

	public static void copyFile(File originalFile, File copyFile) throws IOException
	{
		if (!originalFile.exists())
		{
			originalFile.createNewFile();
		}

		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(originalFile);
			out = new FileOutputStream(copyFile);
			byte[] buffer = new byte[1024];
			int read;
			while (true)
			{
				if (!((read = in.read(buffer)) > 0))
				{
					break;
				}
				out.write(buffer, 0, read);
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
		}

	}

	/**
	 * Scales to exactly 64 by 64 pixels regardless of aspect: a 512x384 thumbnail gets factors
	 * 0.125 and about 0.167. Returns null when no thumbnail can be made or saving fails, else the
	 * output path.
	 */
	public static String createVideoThumbnailFile(String videoPath, String outputPath)
	{
		int height = 64;
		String videoFileName = "Video path: " + videoPath;
		Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (bmThumbnail == null)
		{
			return null;
		}
		Bitmap resizedBitmap;
		int bmpWidth = bmThumbnail.getWidth();
		int bmpHeight = bmThumbnail.getHeight();

		Matrix matrix = new Matrix();
		float scaleWidth = ((float) height) / bmpWidth;
		float scaleHeight = ((float) height) / bmpHeight;
		// CREATE A MATRIX FOR THE MANIPULATION
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		resizedBitmap = Bitmap.createBitmap(bmThumbnail, 0, 0, bmpWidth, bmpHeight, matrix, false);
		bmThumbnail.recycle();

		return saveBitmapToFile(resizedBitmap, outputPath);
	}

	public static void copyUriToFile(Context context, Uri uri, File toFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(toFile);
			byte[] buffer = new byte[1024];
			int read;
			while (true)
			{
				if (!((read = in.read(buffer)) > 0))
				{
					break;
				}
				// copyOfRange writes exactly the bytes read in this pass, fewer than 1024 on the
				// last partial chunk.
				out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
		}
	}

	public static String saveBitmapToFile(Bitmap bitmap, String filePath)
	{
		FileOutputStream outputStream = null;
		try
		{
			outputStream = new FileOutputStream(filePath);
			// Quality 100 JPEG; a failure to open or write returns null, while a failure only on
			// close still returns the path.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

			String message = "saveBitmapToFile file exists: " + new File(filePath).exists();
		}
		catch (Exception ex)
		{
			String message = "saveBitmapToFile failed " + ex;
			return null;
		}
		finally
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException e)
				{
					String message = "saveBitmapToFile close outputStream failed " + e;
				}
			}
		}
		return filePath;
	}


	public static FileInfo getFileInfo(Context context, Uri uri, String defaultFileName)
	{
		FileInfo fileInfoResult = null;
		// A null projection returns all columns; a null or empty cursor leaves the result null.
		Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);

		if (returnCursor != null)
		{
			try
			{
				if(returnCursor.moveToFirst())
				{
					fileInfoResult = new FileInfo();
					String displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					Log.i("StorageUtils", "Display Name: " + displayName);
					fileInfoResult.name = displayName;
					fileInfoResult.uri = uri;

					fileInfoResult.mimeType = context.getContentResolver().getType(uri);
					fileInfoResult.extension = StorageUtils.getFileExtension(fileInfoResult.name, fileInfoResult.mimeType);

					AssetFileDescriptor assetFileDescriptor;
					try
					{
						assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
						// getLength can be AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the
						// provider does not know the size.
						fileInfoResult.size = assetFileDescriptor.getLength();
						assetFileDescriptor.close();
					}
					catch (IOException ioException)
					{
						// Size is unknown, fall back to 0
						fileInfoResult.size = 0;
					}
				}
			}
			finally
			{
				// The cursor is closed even if building the FileInfo throws.
				returnCursor.close();
			}
		}

		String message = "StorageUtils:" + fileInfoResult;
		return fileInfoResult;
	}



	public static void copyWallpapersFromAssets(Context context)
	{

		AssetManager assetManager = context.getAssets();

		String[] files = null;
		try
		{
			// Lists the names inside the assets wallpaper folder; a listing failure is logged and
			// nothing is copied.
			files = assetManager.list("wallpaper");
		}
		catch (IOException e)
		{
			Log.e("StorageUtils", "StorageUtils", e);
		}
		if (files != null)
		{
			for (String filename : files)
			{
				InputStream in = null;
				OutputStream out = null;
				try
				{
					File outFile = new File(StorageUtils.getHiddenFilePath("wallpaper/") + filename);
					// Existing files are left untouched, so later runs never overwrite wallpapers
					// already in the hidden root.
					if (!outFile.exists())
					{
						in = assetManager.open("wallpaper/" + filename);
						out = new FileOutputStream(outFile);
						byte[] buffer = new byte[1024];
						int read;
						while ((read = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, read);
						}
						in.close();
						out.flush();
						out.close();
						String message = "File name copy from assets/wallpaper to" + hiddenRoot + "wallpaper : " + filename;
					}


				}
				catch (Exception e)
				{
					// Failures are caught per file, so one bad asset does not stop the remaining
					// copies.
					Log.e("StorageUtils", "", e);
				}

			}
		}
	}

	/**
	 * 1536 bytes with SI false uses unit 1024, exp = floor(log 1536 / log 1024) = 1 and prefix
	 * "Ki", giving "1.5 KiB"; with SI true it gives "1.5 kB". Values below the unit, negatives
	 * included, print as plain bytes, and String.format uses the default locale, so the decimal
	 * separator may be a comma.
	 */
	public static String formatFileSize(long bytes, boolean SI) {

		int unit = SI ? 1000 : 1024;

		if (bytes < unit) {

			return bytes + " B";
		}

		int exp = (int) (Math.log(bytes) / Math.log(unit));

		String pre = (SI ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (SI ? "" : "i");

		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);

	}

}
