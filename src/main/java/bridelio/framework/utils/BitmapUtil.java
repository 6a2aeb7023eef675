/*
 * Wraps BitmapFactory decoding from a path or a file descriptor so that any Throwable, including
 * OutOfMemoryError, yields null instead of propagating.
 */
package bridelio.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

public class BitmapUtil {
	/** 读取图片文件，失败时返回null */
	public static Bitmap getBitmapFromFile(String path, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Same contract as the path overload; the padding Rect is passed as null.
	 */
	public static Bitmap getBitmapFromFile(FileDescriptor fd, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeFileDescriptor(fd, null, options);
		} catch (Throwable ex) {
			return null;
		}
	}
}
