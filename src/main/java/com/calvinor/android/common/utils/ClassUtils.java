/*
 * Returns a class name without its package prefix; nested classes keep their dollar-joined name.
 */
package com.calvinor.android.common.utils;

public class ClassUtils {
	public static String getSimpleName(Class c) {
		String name = c.getName();
		
		int p = name.lastIndexOf('.') + 1;
		
		if (p > 0) {
			name = name.substring(p);
		}
		
		return name;
	}
}
