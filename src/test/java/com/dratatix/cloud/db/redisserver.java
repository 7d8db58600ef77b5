/*
 * Test helper that runs a real redis-server process for each instance, started on construction and
 * bound to the given loopback address and port. Saving is disabled and every start uses a new
 * temporary directory, so a restart begins empty. pair starts a master and standby and publishes
 * their addresses, settings replaces staticparameter.prop, and out captures what a runnable
 * prints. Tests must call stop, and should call start again only after stop, since start replaces
 * the process field.
 */
package com.dratatix.cloud.db;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.dratatix.cloud.basebase.staticparameter;

import redis.clients.jedis.Jedis;

/**
 * 测试用：在回环地址自己的端口上启动redis-server进程，测试结束时停止
 */
public class redisserver {
	public final String host;
	public final int port;
	final String[] options;
	Process process;

	public redisserver(String host, int port, String... options) throws Exception {
		this.host = host;
		this.port = port;
		this.options = options;
		start();
	}

	//启动，等到端口可以连接
	public void start() throws Exception {
		File dir = Files.createTempDirectory("redis").toFile();
		// `--save ""` turns off snapshots, and the temporary directory also holds the server log.
		List<String> cmd = new ArrayList<String>(Arrays.asList("redis-server", "--bind", host, "--port", String.valueOf(port), "--save", "", "--dir", dir.getPath()));
		// Extra options such as --requirepass secret are appended after the defaults.
		cmd.addAll(Arrays.asList(options));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "redis.log")).start();
		// Polls up to 100 times, 50 ms apart (about 5 seconds), and returns as soon as a TCP
		// connection succeeds.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(host, port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("redis-server " + host + ":" + port + " did not start");
	}

	public void stop() throws Exception {
		process.destroy();
		// Waits for the process to exit so the port is free before a restart.
		process.waitFor();
	}

	//另开一个连接，用来检查服务器上的数据
	public Jedis jedis() {
		// Each call opens a new connection, which starts on db 0.
		return new Jedis(host, port);
	}

	//主机127.0.0.1:port，备机127.0.0.2:port+1，并把它们写进配置
	public static redisserver[] pair(int port) throws Exception {
		redisserver[] servers = { new redisserver("127.0.0.1", port), new redisserver("127.0.0.2", port + 1) };
		// This replaces all settings, so any keys set before pair are lost.
		settings("memorydbhostipm", "127.0.0.1", "memorydbportm", String.valueOf(port), "memorydbhostips", "127.0.0.2", "memorydbports", String.valueOf(port + 1));
		return servers;
	}

	//通过staticparameter.prop给出配置
	public static void settings(String... keyvalues) {
		Properties prop = new Properties();
		// Arguments are read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyvalues.length; i += 2) {
			prop.setProperty(keyvalues[i], keyvalues[i + 1]);
		}
		staticparameter.prop = prop;
	}

	//运行并返回其打印的内容
	public static String out(Runnable run) {
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			// Autoflush keeps the buffer complete before it is read, and UTF-8 keeps the Chinese
			// text intact.
			System.setOut(new PrintStream(buffer, true, "UTF-8"));
			run.run();
			return buffer.toString("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} finally {
			// Restoring in finally means a failing runnable does not leave System.out redirected.
			System.setOut(old);
		}
	}
}
