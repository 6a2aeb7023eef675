/*
 * Small string helpers: an emptiness test, joining any collection with a separator, left
 * truncation, and a relative-time label for timestamps in yyyy-MM-dd HH:mm:ss form.
 */
package bridelio.framework.utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class StringUtil {
	public static boolean isEmptyOrNull(String s) {
		return s == null || s.length() == 0;
	}

	public static String join(Collection<?> items, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(o);
		}
		return sb.toString();
	}

	/** 左边n个字符 */
	public static String getLeftStr(String s, int n) {
		if (s == null || s.length() <= n)
			return s;
		return s.substring(0, n);
	}

	/** 发布时间的简短说法：刚刚、N分钟前、N小时前，再早为日期 */
	public static String getTimeText2(String time) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
			// E.g. a time 90 minutes ago gives 90, shown as 1小时前 by integer division; a future
			// time gives a negative count and so 刚刚.
			long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
			if (minutes < 1)
				return "刚刚";
			if (minutes < 60)
				return minutes + "分钟前";
			if (minutes < 24 * 60)
				return (minutes / 60) + "小时前";
			// Anything a day or older keeps only its yyyy-MM-dd part; unparsable input is returned
			// as given.
			return time.substring(0, 10);
		} catch (Exception ex) {
			return time;
		}
	}
}
