/*
 * Resolves a log4j properties file path from the operating system and the shared processname,
 * configures log4j from it and returns a logger for the given class. processname is static state,
 * so setProcessname must run before getLogger for the per-process file to be chosen.
 * getLogConfigFile builds the path, fileExist checks it, and getLogger falls back to the plain
 * default file when that check fails.
 */
package com.dratatix.cloud.basebase;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class loglog {
	// 进程名，如果没有设置为空，如果设置，就需要有个日志文件叫此名名的日志文件
	static public String processname = "";

	static public String setProcessname(String process) {
		processname = process;
		return processname;
	}

	static public Logger getLogger(Class clazz) {
		String logConfigFile = getLogConfigFile();
		if (fileExist(logConfigFile)) {
			System.out.println("日志配置文件" + logConfigFile + "存在！");
		} else {
			System.out.println("日志配置文件不存在！请检查配置文件中logfile和processname是否存在和以及有logfile.processname命名的日志配置文件是否真的存在并配置正确！");
			// The fallback is the same path getLogConfigFile builds for an empty processname, so
			// with no processname set the check and the fallback name the same file.
			String osname = System.getProperties().getProperty("os.name");
			if (osname.indexOf("Windows") >= 0) {
				logConfigFile = "d:\\log4j.properties";
			} else {
				logConfigFile = "/app/by/conf/log4j.properties";
			}
			System.out.println("启用缺省的日志配置文件：" + logConfigFile);

		}
		// Every call reconfigures log4j, so a later call after changing processname replaces the
		// settings loaded earlier.
		PropertyConfigurator.configure(logConfigFile);
		return Logger.getLogger(clazz);
	}

	static public String getLogConfigFile() {
		String logConfigureFilename = "";
		String osname = System.getProperties().getProperty("os.name");

		if (processname!=null&&!processname.isEmpty()) { // 如果不为空
			if (osname.indexOf("Windows") >= 0) {
				logConfigureFilename = "d:\\log4j.properties." + processname; // 操作系统是windows
			} else {
				logConfigureFilename = "/app/by/conf/log4j.properties." + processname; // 操作系统是linux
			}
		} else {// 如果为空
			if (osname.indexOf("Windows") >= 0) {
				logConfigureFilename = "d:\\log4j.properties"; // 操作系统是windows
			} else {
				logConfigureFilename = "/app/by/conf/log4j.properties"; // 操作系统是linux
			}
		}

		return logConfigureFilename;
	}

	static public boolean fileExist(String filename) {
		File f = new File(filename);
		if (!f.exists()) {
			System.out.println("严重提示：" + filename + "文件不存在");
		}
		return f.exists();
	}
}
