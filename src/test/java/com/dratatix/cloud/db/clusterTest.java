package com.dratatix.cloud.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import redis.clients.jedis.Jedis;

//主备内存数据库：memoryDBc和MemoryDBcluster=1的memoryDB
@RunWith(Parameterized.class)
public class clusterTest {
	@Parameters(name = "{0}")
	public static Object[] classes() {
		return new Object[] { "memoryDBc", "memoryDB" };
	}

	@Parameter
	public String name;
	redisserver master, standby;

	@Before
	public void startServers() throws Exception {
		redisserver[] servers = redisserver.pair(16382);
		master = servers[0];
		standby = servers[1];
		// memoryDB reads this static flag when it is built, so it must be 1 before open();
		// memoryDBTest sets it back to 0 for its own tests.
		memoryDB.MemoryDBcluster = 1;
	}

	@After
	public void stopServers() throws Exception {
		master.stop();
		standby.stop();
	}

	/**
	 * Builds a new object on every call, so each open() sees the current Master key and server
	 * state.
	 */
	Object open() {
		return name.equals("memoryDB") ? new memoryDB() : new memoryDBc();
	}

	String hostip(Object m) {
		return m instanceof memoryDB ? ((memoryDB) m).hostip : ((memoryDBc) m).hostip;
	}

	Jedis memorydb(Object m) {
		return m instanceof memoryDB ? ((memoryDB) m).memorydb : ((memoryDBc) m).memorydb;
	}

	String add(Object m, String key, String value) {
		return m instanceof memoryDB ? ((memoryDB) m).add(key, value) : ((memoryDBc) m).add(key, value);
	}

	String get(Object m, String key) {
		return m instanceof memoryDB ? ((memoryDB) m).get(key) : ((memoryDBc) m).get(key);
	}

	void select(Object m, int dbid) {
		if (m instanceof memoryDB) ((memoryDB) m).select(dbid);
		else ((memoryDBc) m).select(dbid);
	}

	@Test
	public void constructorChoosesBetweenMasterAndStandby() throws Exception {
		assertEquals(master.host, hostip(open()));
		// The servers start empty, so the constructor is expected to write the Master key naming
		// the host it chose.
		assertEquals(master.host, master.jedis().get("Master"));

		master.jedis().set("Master", standby.host);
		assertEquals(standby.host, hostip(open()));

		Jedis j = master.jedis();
		j.del("Master");
		// With no Master key, making the master a replica of the standby should make the
		// constructor pick the standby.
		j.slaveof(standby.host, standby.port);
		assertEquals(standby.host, hostip(open()));

		// With the master down, construction must still succeed and writes must reach the standby.
		master.stop();
		Object m = open();
		assertEquals(standby.host, hostip(m));
		add(m, "k", "v");
		assertEquals("v", standby.jedis().get("k"));
	}

	@Test
	public void nextCallAfterTheMasterDiesSwitchesToTheStandby() throws Exception {
		standby.jedis().set("k", "s");
		Object reader = open(), writer = open();
		// The writer should keep db 5 across the switch, as the read from standby db 5 later
		// shows.
		select(writer, 5);
		assertNull(get(reader, "k"));
		master.stop();
		// The same reader object, which saw no k on the master, must now read the standby's value.
		assertEquals("s", get(reader, "k"));
		assertEquals(standby.host, hostip(reader));
		assertEquals("OK", add(writer, "k2", "w"));
		Jedis j = standby.jedis();
		j.select(5);
		assertEquals("w", j.get("k2"));
	}

	@Test
	public void selectOutsideZeroToFifteenIsRefused() {
		Object m = open();
		// Both out-of-range ids are expected to be ignored, leaving the connection on db 0.
		select(m, 16);
		select(m, -1);
		assertEquals(0L, (long) memorydb(m).getDB());
		select(m, 5);
		assertEquals(5L, (long) memorydb(m).getDB());
	}
}
