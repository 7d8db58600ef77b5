/*
 * Loads a UTF-8 properties file into the shared prop and answers key lookups from it, returning
 * the caller's default when a key is absent. getValue and getIntValue load the OS default file on
 * first use, while getProp can be called first with an explicit path to use another file. Loading
 * this class builds its logger through loglog.getLogger, which configures log4j before any lookup.
 */
package com.dratatix.cloud.basebase;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class staticparameter {
	static public Properties prop = null;
	static Logger logger = loglog.getLogger(staticparameter.class);

	public static Properties getProp(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			String osname = System.getProperties().getProperty("os.name");
			if (osname.indexOf("Windows") >= 0) {
				filePath = "d:\\config";
				logger.info("操作系统为：" + osname + "，默认配置文件为"+"d:\\config");
			} else {
				filePath = "/app/by/conf/config";
				logger.info("操作系统为：" + osname + "，默认配置文件为"+"/app/by/conf/config"+"文件");
			}
		}

		// prop is replaced before loading, so when the file is missing or unreadable the error is
		// only logged and an empty or partly filled table stays; later lookups then return their
		// defaults.
		prop = new Properties();
		try (InputStream in = new BufferedInputStream(new FileInputStream(
					filePath))) {

			prop.load(new InputStreamReader(in, "UTF-8"));

		} catch (Exception e) {
			logger.error("Properties load error:" + e.getMessage());
			e.printStackTrace();
		}
		return prop;
	}

	public static String getValue(String key, String value) {
		if (prop == null) {
			prop = getProp(null);
		}
		String str = prop.getProperty(key);
		if (str == null) {
			logger.error("config file doesn't have parameter:" + key);
			return value;
		} else {
			return str;
		}
	}

	public static int getIntValue(String key, int value) {
		if (prop == null) {
			prop = getProp(null);
		}
		String str = prop.getProperty(key);
		if (str == null) {
			logger.error("config file doesn't have parameter:" + key);
			return value;
		} else {
			// A present but non-numeric value such as "abc" makes parseInt throw
			// NumberFormatException instead of returning the default, while " 7 " trims to 7.
			return Integer.parseInt(str.trim());
		}

	}

	/**
	 * 取得当前时间
	 * 
	 */
	public static String getCurrentTime() {
		Date date = new Date(System.currentTimeMillis());
		// The pattern gives fourteen digits, year to second.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(date);
	}

}
