/*
 * Builds plain objects from org.json data by reflection. toObject calls each public one-argument
 * setter whose name after "set" is a non-null key, converting the value by the setter's parameter
 * type, and toList does this for every element of an array.
 */
package bridelio.framework.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class JSONUtil {
	/**
	 * 按属性填充对象：setBrandId对应键"BrandId"，缺少的键保留默认值
	 */
	public static <T> T toObject(Class<T> c, JSONObject o) throws Exception {
		// Needs an accessible no-argument constructor, or newInstance throws.
		T obj = c.newInstance();
		for (Method m : c.getMethods()) {
			String name = m.getName();
			// The length check skips a method named just "set".
			if (!name.startsWith("set") || name.length() < 4 || m.getParameterTypes().length != 1)
				continue;
			String key = name.substring(3);
			if (!o.has(key) || o.isNull(key))
				continue;
			// Setters of any other parameter type are skipped, so their fields keep their
			// defaults.
			Class<?> t = m.getParameterTypes()[0];
			if (t == int.class || t == Integer.class)
				m.invoke(obj, o.getInt(key));
			else if (t == long.class || t == Long.class)
				m.invoke(obj, o.getLong(key));
			else if (t == double.class || t == Double.class)
				m.invoke(obj, o.getDouble(key));
			else if (t == float.class || t == Float.class)
				m.invoke(obj, (float) o.getDouble(key));
			else if (t == boolean.class || t == Boolean.class)
				m.invoke(obj, o.getBoolean(key));
			else if (t == String.class)
				m.invoke(obj, o.getString(key));
		}
		return obj;
	}

	public static <T> List<T> toList(Class<T> c, JSONArray a) throws Exception {
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < a.length(); i++)
			list.add(toObject(c, a.getJSONObject(i)));
		return list;
	}
}
