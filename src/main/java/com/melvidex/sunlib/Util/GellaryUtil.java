package com.melvidex.sunlib.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Test photos are JPEG files named AFM_<time>.jpg, kept in the cache directory from Android 10 on
 * and in external storage below it. Callers store and pass the file name only.
 */
public class GellaryUtil
{
	private static final String PHOTO_PREFIX = "AFM_";
	
	private static File getPhotoDir(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			return context.getCacheDir();
		}
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Returns the saved file name, or "" when nothing could be written.
	 */
	public static String savePhotoToGallery(Context context, Bitmap bitmap)
	{
		File dir = getPhotoDir(context);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		String name = PHOTO_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
		try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
		return name;
	}
	
	/**
	 * Returns null when the Uri cannot be read as an image.
	 */
	public static Bitmap getBitmapToUri(Context context, Uri uri)
	{
		try (InputStream in = context.getContentResolver().openInputStream(uri))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static void deletePhotoToGallery(Context context, String name)
	{
		if (name == null || name.equals("")) return;
		
		new File(getPhotoDir(context), name).delete();
	}
	
	public static void deleteAllPhotoToGallery(Context context)
	{
		File[] files = getPhotoDir(context).listFiles();
		if (files == null) return;
		
		for (File file : files)
		{
			if (file.getName().startsWith(PHOTO_PREFIX))
			{
				file.delete();
			}
		}
	}
}
