package com.dratatix.cloud.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

//主从内存数据库memoryDB1：跟随Master键
public class memoryDB1Test {
	redisserver master, standby;

	@Before
	public void startServers() throws Exception {
		redisserver[] servers = redisserver.pair(16384);
		master = servers[0];
		standby = servers[1];
	}

	@After
	public void stopServers() throws Exception {
		master.stop();
		standby.stop();
	}

	@Test
	public void memorydb0IsTheServerMasterNames() {
		memoryDB1 m = new memoryDB1();
		assertSame(m.memorydbm, m.memorydb[0]);
		assertEquals(master.host, master.jedis().get("Master"));
		master.jedis().set("Master", standby.host);
		memoryDB1 n = new memoryDB1();
		// Once Master names the standby host, a new instance puts memorydbs first.
		assertSame(n.memorydbs, n.memorydb[0]);
	}

	@Test
	public void nextCallRunsOnThePromotedStandby() throws Exception {
		memoryDB1 m = new memoryDB1();
		m.select(4);
		// The standby is named Master before the stop so the next add can follow it, still in db 4
		// from select.
		standby.jedis().set("Master", standby.host);
		master.stop();
		assertEquals("OK", m.add("k", "v"));
		Jedis j = standby.jedis();
		j.select(4);
		assertEquals("v", j.get("k"));
	}

	@Test
	public void withBothServersDownItIsBuiltAndFailsSoftly() throws Exception {
		master.stop();
		standby.stop();
		memoryDB1 m = new memoryDB1();
		// This is the expected text with both servers down; the restarted master then takes writes
		// without building a new instance.
		assertEquals("ERRORERROR", m.addadd("k", "v", 100));
		master.start();
		assertEquals("OK", m.add("k", "v"));
		assertEquals("v", master.jedis().get("k"));
	}

	@Test
	public void testlistPrintsTheListLength() {
		String[] lines = redisserver.out(testMDB::testlist).split(System.lineSeparator());
		// Only the last printed line is checked, the list length 2.
		assertEquals("2", lines[lines.length - 1]);
	}
}
