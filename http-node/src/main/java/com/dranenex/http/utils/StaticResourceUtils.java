/*
 * Decides whether a resource path is static by its file-name suffix alone, and isStaticResource
 * joins the image and text checks with font suffixes.
 */
package com.dranenex.http.utils;

public class StaticResourceUtils {

	/**
	 * 当资源为图片、文本或字体文件(woff2,ttf,woff)时
	 * 返回true,直接输出,不经过控制器
	 * 否则返回false;需要后续处理
	 * 
	 */
	public static boolean isStaticResource(String resource) {

		if (isImg(resource) || isText(resource)) return true;
		
		if (resource.endsWith(".woff2") || resource.endsWith(".ttf") || resource.endsWith(".woff")) {
			return true;
		}
		return false;
	}

	public static boolean isImg(String resource) {

		// The suffix match is case-sensitive, so "logo.PNG" gives false, and a null path throws
		// NullPointerException.
		if (resource.endsWith(".ico") || resource.endsWith(".jpg") || resource.endsWith(".png")
				|| resource.endsWith(".gif")) {
			return true;
		}
		return false;
	}

	public static boolean isText(String resource) {

		if (resource.endsWith(".css") || resource.endsWith(".js") || resource.endsWith(".html")
				|| resource.endsWith(".txt")) {
			return true;
		}
		return false;
	}
}
