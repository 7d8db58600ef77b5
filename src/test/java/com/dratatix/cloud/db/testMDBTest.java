package com.dratatix.cloud.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

//作者的例程testMDB
public class testMDBTest {
	static redisserver server;
	static final String ls = System.lineSeparator();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new redisserver("127.0.0.1", 16381);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void settings() {
		redisserver.settings("memorydbhostip", server.host, "memorydbport", "16381");
		memoryDB.MemoryDBcluster = 0;
		server.jedis().flushAll();
	}

	@Test
	public void routinesPrintWhatTheServerHolds() {
		Jedis j = server.jedis();
		j.set("CJG:2青B63706", "车辆一");
		j.set("key1", "value1");
		// tt is expected to print the value of the preset key, then null twice.
		assertEquals("车辆一" + ls + "null" + ls + "null" + ls, redisserver.out(testMDB::tt));
		assertEquals("test password" + ls + "value1" + ls, redisserver.out(testMDB::testpassword));
		assertEquals("Second ,connect by Self-define-redis-class" + ls + "OKD,D,S,E,G,113,cbecb,1,266863,gdebfebfde" + ls,
				redisserver.out(() -> testMDB.testredis(server.host, "k", "v")));
		assertEquals("v connect by self-define-redis-class", j.get("k2"));
	}

	@Test
	public void expiretestSeesTheKeyGo() {
		// expiretest's timing: the 1-second expire is still there at 500 ms and gone at 1000 ms.
		// The expireAt key is still there at 500 ms and gone after 2500 ms.
		String[] lines = redisserver.out(testMDB::expiretest).split(ls);
		assertEquals(Arrays.asList("测试expire", "expiretest:one second", "休眠500ms", "expiretest:one second", "再休眠500ms", "expiretest:null",
				"测试expireAt", "expiretest:At currenttime after 1 second", "休眠500ms", "expiretest:At currenttime after 1 second",
				"再休眠2000ms", "expiretest:null", "再休眠1000ms", "expiretest:null"), Arrays.asList(lines));
		assertFalse(server.jedis().exists("expiretest"));
	}

	@Test
	public void getvalueTakesTheValueBetweenTags() {
		// getvalue returns the text after the tag and "=" up to the next ";" or the end of the
		// string. A null input, a missing tag, another separator or a tag without "=" all give "".
		assertEquals("13912345678", testMDB.getvalue("name=zhang;tel=13912345678;age=3", "tel", "=", ";"));
		assertEquals("3", testMDB.getvalue("name=zhang;age=3", "age", "=", ";"));
		assertEquals("", testMDB.getvalue(null, "tel", "=", ";"));
		assertEquals("", testMDB.getvalue("name=zhang", "tel", "=", ";"));
		assertEquals("", testMDB.getvalue("tel:139", "tel", "=", ";"));
		assertEquals("", testMDB.getvalue("tel;age=3", "tel", "=", ";"));
	}

	@Test
	public void mainPrintsTheLinesOf2NotIn1() throws Exception {
		// main reads these fixed paths and is expected to print the lines of file 2 that appear
		// nowhere in file 1; B63706 counts as present because "CJG:2 B63706" contains it.
		File f2 = new File("d:\\2"), f1 = new File("d:\\1");
		try {
			Files.write(f2.toPath(), Arrays.asList("B63706", "AT1234", "AT4050"));
			Files.write(f1.toPath(), Arrays.asList("CJG:2 B63706", "AT4050"));
			assertEquals("以行为单位读取文件内容，一次读一整行：" + ls + "AT1234" + ls, redisserver.out(() -> testMDB.main(new String[0])));
		} finally {
			// Deleted in finally so the files are gone even when the assertion fails.
			f1.delete();
			f2.delete();
		}
	}
}
