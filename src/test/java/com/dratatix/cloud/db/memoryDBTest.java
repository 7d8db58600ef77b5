package com.dratatix.cloud.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

//单机内存数据库：memoryDB(MemoryDBcluster=0)和memoryDBs
public class memoryDBTest {
	static redisserver server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new redisserver("127.0.0.1", 16379);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void settings() {
		// Replaces the whole property set, which drops any extra keys an earlier test installed.
		redisserver.settings("memorydbhostip", server.host, "memorydbport", "16379");
		// 0 selects the single-server path and undoes the 1 that clusterTest leaves in this static
		// field.
		memoryDB.MemoryDBcluster = 0;
		server.jedis().flushAll();
	}

	/**
	 * The ttl must be above half of max and at most max; for max 100 that accepts 51 to 100. This
	 * allows for time passing since the expiry was set, while a missing expiry (-1) or a gone key
	 * (-2) fails.
	 */
	void assertTtl(String key, long max) {
		long ttl = server.jedis().ttl(key);
		assertTrue(key + " ttl " + ttl, ttl > max / 2 && ttl <= max);
	}

	@Test
	public void memoryDBOperations() {
		memoryDB m = new memoryDB();
		assertTrue(m.isConnected());
		assertEquals("OK", m.add("user:1", "a"));
		assertEquals("a", m.get("user:1"));
		assertEquals("OK", m.update("user:1", "b"));
		assertEquals("b", server.jedis().get("user:1"));
		assertEquals(Long.valueOf(5), m.incrby("count", 5));
		assertEquals(Long.valueOf(7), m.incrby("count", 2));
		// The argument "user:" is expected to match user:1 and not count.
		assertEquals(Collections.singleton("user:1"), m.keys("user:"));
		assertEquals(Long.valueOf(1), m.del("user:1"));
		assertNull(m.get("user:1"));
		assertEquals("OK", m.save());
	}

	@Test
	public void memoryDBExpiry() {
		memoryDB m = new memoryDB();
		m.add("a", "1");
		assertEquals(1, m.expire("a", 100));
		assertTtl("a", 100);
		m.add("b", "1");
		// expireAt takes Unix seconds, so now/1000 + 200 should give a ttl near 200.
		assertEquals(1, m.expireAt("b", System.currentTimeMillis() / 1000 + 200));
		assertTtl("b", 200);
		m.add("c", "old");
		// addadd is expected to overwrite the value and set the expiry in one call.
		assertEquals("OK", m.addadd("c", "new", 300));
		assertEquals("new", m.get("c"));
		assertTtl("c", 300);
	}

	@Test
	public void selectSendsLaterWritesToThatDb() {
		memoryDB m = new memoryDB();
		m.select(3);
		m.add("k", "v");
		Jedis j = server.jedis();
		// A new connection starts on db 0, so the key only shows after selecting 3.
		assertNull(j.get("k"));
		j.select(3);
		assertEquals("v", j.get("k"));
	}

	@Test
	public void nextCallAfterServerRestartReconnects() throws Exception {
		memoryDB m = new memoryDB();
		assertEquals("OK", m.add("k", "v1"));
		server.stop();
		// The restart empties the server, because saving is off and each start uses a new
		// directory. The same memoryDB object must reconnect on its next call.
		server.start();
		assertEquals("OK", m.add("k", "v2"));
		assertEquals("v2", m.get("k"));
	}

	@Test
	public void passwordAndDbidFromTheSettings() throws Exception {
		redisserver secure = new redisserver("127.0.0.1", 16380, "--requirepass", "secret");
		try {
			redisserver.settings("memorydbhostip", secure.host, "memorydbport", "16380", "memorydbpassword", "secret", "memorydbid", "2");
			memoryDB m = new memoryDB();
			// After these two calls, writes are expected to land in db 2, with the password
			// applied.
			m.memoryDBs1();
			memoryDBs s = new memoryDBs();
			s.memoryDBss();
			//第二轮在服务器重启之后：重连仍需口令和memorydbid
			for (int round = 0; round < 2; round++) {
				assertEquals("OK", m.add("k", "memoryDB"));
				assertEquals("OK", s.add("k2", "memoryDBs"));
				Jedis j = secure.jedis();
				j.auth("secret");
				// db 0 stays empty, showing that the writes went to db 2.
				assertEquals(Long.valueOf(0), j.dbSize());
				j.select(2);
				assertEquals("memoryDB", j.get("k"));
				assertEquals("memoryDBs", j.get("k2"));
				// The restart drops both connections, so in the second round the reconnect must
				// apply the password and db 2 again.
				secure.stop();
				secure.start();
			}
		} finally {
			// Runs even when an assertion fails; on a normal exit the last round has just
			// restarted the server, so it is running here.
			secure.stop();
		}
	}

	@Test
	public void memoryDBsOperations() {
		memoryDBs m = new memoryDBs();
		assertTrue(m.isConnected());
		assertEquals("OK", m.add("user:1", "a"));
		assertEquals("a", m.get("user:1"));
		assertEquals("OK", m.update("user:1", "b"));
		assertEquals("b", m.get("user:1"));
		assertEquals(Long.valueOf(3), m.incrby("count", 3));
		assertEquals(Collections.singleton("user:1"), m.keys("user"));
		assertEquals(1, m.expire("user:1", 100));
		assertTtl("user:1", 100);
		assertEquals("OK", m.addadd("user:1", "c", 300));
		assertEquals("c", m.get("user:1"));
		assertTtl("user:1", 300);
		assertEquals(Long.valueOf(1), m.del("user:1"));
		assertNull(m.get("user:1"));
	}

	@Test
	public void getTimeAndCurrentTimeAgreeInAllFourClasses() throws Exception {
		// memoryDBc and memoryDB1 read the m-suffixed host and port, which here point to the same
		// single server.
		redisserver.settings("memorydbhostip", server.host, "memorydbport", "16379", "memorydbhostipm", server.host, "memorydbportm", "16379");
		memoryDB a = new memoryDB();
		memoryDBs b = new memoryDBs();
		memoryDBc c = new memoryDBc();
		memoryDB1 d = new memoryDB1();
		// The classes take patterns where mm is the month and mi the minutes; the reference value
		// is computed with the standard Java letters.
		long seconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2016-12-13 12:22:01").getTime() / 1000;
		long[] got = { a.getTime("2016-12-13 12:22:01", "yyyy-mm-dd hh:mi:ss"), a.getTime("20161213122201", "yyyymmddhhmiss"),
				b.getTime("2016-12-13 12:22:01", "yyyy-mm-dd hh:mi:ss"), b.getTime("20161213122201", "yyyymmddhhmiss"),
				c.getTime("2016-12-13 12:22:01", "yyyy-mm-dd hh:mi:ss"), c.getTime("20161213122201", "yyyymmddhhmiss"),
				d.getTime("2016-12-13 12:22:01", "yyyy-mm-dd hh:mi:ss"), d.getTime("20161213122201", "yyyymmddhhmiss") };
		for (long t : got) {
			// getTime returns milliseconds, so values are compared at one-second resolution.
			assertEquals(seconds, t / 1000);
		}
		for (String now : Arrays.asList(a.currentTime(), b.currentTime(), c.currentTime(), d.currentTime())) {
			assertTrue(now, now.matches("\\d{14}"));
			// currentTime must give a 14-digit yyyyMMddHHmmss string within 5 seconds of the
			// system clock.
			assertTrue(now, Math.abs(new SimpleDateFormat("yyyyMMddHHmmss").parse(now).getTime() - System.currentTimeMillis()) < 5000);
		}
	}
}
