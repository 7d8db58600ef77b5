/*
 * Wraps a Jedis client behind one set of key-value operations (set, get, delete, increment,
 * expiry, prefix search, save). A static flag read once at class load sends each public call
 * either to a single-server path (methods ending in 1) or to a primary/standby path (methods
 * ending in 2). Both paths share the one memorydb field. Most data methods try once, and on an
 * exception they log, call the matching reconnect method, retry once, and return a failure value
 * if that also fails. In the primary/standby path, hostip tracks which configured server is in
 * use, and reconnectMDB2 flips between the two while keeping the selected database number; two
 * time helpers at the end build and parse timestamp strings.
 */
package com.dratatix.cloud.db;

import com.dratatix.cloud.basebase.loglog;
import com.dratatix.cloud.basebase.staticparameter;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * The constructor connects straight away, so an instance is usable at once; finalize overrides
 * Object.finalize, so either a caller or the garbage collector can run the close-down.
 */
public class memoryDB {
	/**
	 * Public and replaced by a new Jedis object on every reconnect or switch, so outside code that
	 * keeps a reference to it still holds the old, closed client.
	 */
	public Jedis memorydb;//内存数据库
	static Logger logger = loglog.getLogger(memoryDB.class);
	/**
	 * Only the value 1 selects the primary/standby path; the default 0 and any other value select
	 * the single-server path.
	 */
	static int MemoryDBcluster = staticparameter.getIntValue("MemoryDBcluster", 0);//0:单机内存，1：集群内存

	/**
	 * These primary (m) and standby (s) settings are filled only by memoryDB2, so on the
	 * single-server path they stay null.
	 */
	String memorydbhostipm;
	String memorydbhostips;
	/**
	 * Compared by substring against the two configured hosts in memoryDB2 and reconnectMDB2 to
	 * decide which server to switch to.
	 */
	String hostip;//当前链接的内存数据库

	int memorydbportm;
	int memorydbports;


	//构造缺省对象
	public memoryDB(){
		if(MemoryDBcluster==1)
			memoryDB2();
		else
			memoryDB1();
	}

	//删除对象
	@Override
	public void finalize(){
		if(MemoryDBcluster==1)
			finalize2();
		else

			finalize1();
	}

	//选择后续操作使用的库号
	public void select(int dbid){
		if(MemoryDBcluster==1)
			select2(dbid);
		else
			select1(dbid);
	}

	//增加记录
	public String add(String key, String value){
		if(MemoryDBcluster==1)
			return add2(key,value);
		else
			return add1(key,value);
	}

	//查询记录
	public String get(String key){
		if(MemoryDBcluster==1)
			return get2(key);
		else
			return get1(key);
	}

	//删除key
	public Long del(String key){
		if(MemoryDBcluster==1)
			return del2(key);
		else
			return del1(key);
	}

	//存盘
	public String save(){
		if(MemoryDBcluster==1)
			return save2();
		else
			return save1();
	}

	//更新记录
	public String update(String key, String value){
		if(MemoryDBcluster==1)
			return update2(key,value);
		else
			return update1(key,value);
	}

	//按步长增加
	public Long incrby(String key, int step){
		if(MemoryDBcluster==1)
			return incrby2(key,step);
		else
			return incrby1(key,step);
	}

	//命令给定 key 在给定的 seconds 秒之后过期。
	public long expire(String key, int seconds){
		if(MemoryDBcluster==1)
			return expire2(key,seconds);
		else
			return expire1(key,seconds);
	}

	//设置key在指定时间过期
	public long expireAt(String key, long expiretime){
		if(MemoryDBcluster==1)
			return expireAt2(key,expiretime);
		else
			return expireAt1(key,expiretime);
	}

	//检查是否连通
	public boolean isConnected(){
		if(MemoryDBcluster==1)
			return isConnected2();
		else
			return isConnected1();
	}

	//增加记录并同时设置失效时间
	public String addadd(String key,String value, int seconds){
		// The primary/standby path is built inline from del2, add2 and expire2, and each of them
		// retries on its own; only the set reply is returned, the expire result is ignored, and
		// the key has no expiry between the second and third steps.
		if(MemoryDBcluster==1) {
			del2(key);//第一步，删除已有的记录
			String str = add2(key,value);//第二步，增加记录
			expire2(key,seconds);//第三步，设置过期时间
			return str;
		}
		else
			return addadd1(key,value,seconds);
	}

	//重连MDB
	public boolean reconnectMDB(){
		if(MemoryDBcluster==1)
			return reconnectMDB2();
		else
			return reconnectMDB1();
	}

	//模糊查询以指定字符串开头的键值对
	public Set<String> keys(String prefix){
		if(MemoryDBcluster==1)
			return keys2(prefix);
		else
			return keys1(prefix);
	}


	/*********************************************************************************************
	 * 系统使用普通内存
	 *********************************************************************************************/
	//构造缺省函数
	public void memoryDB1() {
		// A connect failure is only logged, so the object is still built with an unconnected
		// client and later calls fall into their reconnect-and-retry branches.
		String memorydbhostip=staticparameter.getValue("memorydbhostip", "127.0.0.1");//内存数据库主机地址
		int memorydbport=staticparameter.getIntValue("memorydbport", 6379);//内存数据库端口

		memorydb = new Jedis(memorydbhostip, memorydbport);
		try{
			memorydb.connect();
			logger.info("Connect MemoryDB "+memorydbhostip+" OK!");
		}catch(Exception e){//连接操作异常
			logger.warn("Connect MemoryDB "+memorydbhostip+" failed!"+e.getMessage());
		}
	}

	//连接指定数据库。
	public void memoryDBs1() {
		// Unlike memoryDB1, this also authenticates and selects the configured database; it
		// expects memorydb to already hold a client, which it disconnects first.
		String memorydbhostip=staticparameter.getValue("memorydbhostip", "127.0.0.1");//内存数据库主机地址
		int memorydbport=staticparameter.getIntValue("memorydbport", 6379);//内存数据库端口
		int memorydbid=staticparameter.getIntValue("memorydbid", 0); //内存数据库
		String memorydbpassword=staticparameter.getValue("memorydbpassword", "");//内存数据库口令

		try{
			memorydb.disconnect();//先断开构造时打开的连接
		}catch(Exception e){
			logger.warn("内存数据库disconnect时异常："+e.getMessage());
		}
		memorydb = new Jedis(memorydbhostip, memorydbport);
		if(memorydbpassword!=null){
			logger.debug("内存数据库口令不为空");
			// An empty password means the server needs no authentication, so auth is skipped.
			if(memorydbpassword.length()>0){//内存数据库需要口令
				try{
					memorydb.auth(memorydbpassword);
				}catch(Exception e){
					logger.warn("链接安全内存数据库验证身份时异常："+e.getMessage());
				}
			}
		}
		logger.debug("id="+memorydbid);
		try{
			memorydb.connect();
			logger.info("Connect MemoryDB "+memorydbhostip+" OK!");
			// Selecting happens only after connect succeeds; select1 logs its own failures, so
			// this catch sees connect errors.
			select1(memorydbid);
		}catch(Exception e){//连接操作异常
			logger.warn("Connect MemoryDB "+memorydbhostip+" failed!"+e.getMessage());
		}
	}

	//模拟析构函数，清除memorydb对象及相关变量。
	public void finalize1() {
		// Quit and disconnect each have their own try, so a failed quit still lets disconnect run;
		// afterwards the field is null and this instance should not be used again.
		logger.info("memoryDB terminate!");

		try{
			try{
				memorydb.quit();
				logger.debug("MemoryDB对象quit成功!");
			}catch(Exception e){//对象或空
				logger.debug("MemoryDB对象quit时异常!"+e.getMessage());
			}
			memorydb.disconnect();
			logger.debug("MemoryDB对象disconnect成功!");
		}catch(Exception e){//对象为空
			logger.debug("MemoryDB对象disconnect时异常!"+e.getMessage());
		}
		memorydb=null;

		logger.info("MemoryDB对象finalize!");
	}

	//选择数据库(0-15)
	public void select1(int dbid){
		// A failure is only logged, so callers cannot tell whether the database changed.
		try{
			memorydb.select(dbid);
			logger.info("Select "+dbid+" DB!");
		}catch(Exception e){//选择操作失败
			logger.warn("选择内存数据库异常："+e.getMessage());
		}
	}

	//增加记录
	public String add1(String key, String value){
		// str stays null unless one of the set calls succeeds; on success it holds the reply to
		// the Redis SET command.
		String str=null;
		try{//第一次操作
			str = memorydb.set(key, value);
		}catch(Exception e){
			logger.warn("内存数据库添加记录异常："+e.getMessage());
			try {
				// The retry runs only when reconnectMDB1 reports success; otherwise null is
				// returned.
				if(reconnectMDB1()) {
					str = memorydb.set(key, value);
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并添加记录异常："+e1.getMessage());
			}
		}
		return str;
	}

	//查询记录
	public String get1(String key){
		String str = null;
		try{//第一次操作
			str = memorydb.get(key);
		}catch(Exception e){
			logger.warn("内存数据库获取记录异常："+e.getMessage());
			try {
				if(reconnectMDB1()) {//内存数据库切换成功
					str = memorydb.get(key);
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并获取记录异常："+e1.getMessage());
			}
		}
		return str;
	}

	//删除key
	public Long del1(String key){
		// -1 marks a failure on both attempts and differs from the 0 that Redis DEL returns when
		// no key was removed.
		long l=-1;
		try{//第一次操作
			l = memorydb.del(key);
		}catch(Exception e){
			logger.warn("内存数据库删除记录异常："+e.getMessage());
			try {
				if(reconnectMDB1()) {//内存数据库切换成功
					l = memorydb.del(key);
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并删除记录异常："+e1.getMessage());
			}
		}
		return l;
	}

	//存盘
	public String save1(){
		String str=null;
		try{//第一次操作
			// Redis SAVE writes a snapshot synchronously, so the call returns only after the
			// server has finished writing.
			str = memorydb.save();
		}catch(Exception e){
			logger.warn("内存数据库保存记录异常："+e.getMessage());
			try {
				if(reconnectMDB1()) {//内存数据库切换成功
					str = memorydb.save();
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并保存记录异常："+e1.getMessage());
			}
		}
		return str;
	}

	//更新记录
	public String update1(String key, String value){
		String str=null;
		try{//第一次操作
			// Delete then set are two separate commands, so other clients can briefly see the key
			// missing; the retry replays both.
			memorydb.del(key);
			str = memorydb.set(key, value);
		}catch(Exception e){
			logger.warn("内存数据库更新记录异常："+e.getMessage());
			try {
				if(reconnectMDB1()) {//内存数据库切换成功
					memorydb.del(key);
					str = memorydb.set(key, value);
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并更新记录异常："+e1.getMessage());
			}
		}
		return str;
	}

	//按步长增加
	public Long incrby1(String key, int step){
		// -1 marks failure, but a real result can also be -1; for example, a key holding 0 with
		// step -1 gives -1, so the two cases look the same.
		Long ret=-1L;
		try{//第一次操作
			ret = memorydb.incrBy(key, step);
		}catch(Exception e){
			logger.warn("内存数据库记录值增1操作异常："+e.getMessage());
			try {
				if(reconnectMDB1()) {//内存数据库切换成功
					ret = memorydb.incrBy(key, step);
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并进行增1操作异常："+e1.getMessage());
			}
		}
		return ret;
	}

	//命令给定 key 在给定的 seconds 秒之后过期。
	public long expire1(String key, int seconds){
		// Redis EXPIRE returns 1 when the timeout was set and 0 when the key does not exist; -1
		// here means both attempts threw.
		long ret = -1L;//失败。
		try{//第一次操作
			ret = memorydb.expire(key, seconds);
		}catch(Exception e){
			logger.warn("内存数据库记录过期操作异常："+e.getMessage());
			try {
				if(reconnectMDB1()) {//内存数据库切换成功
					ret = memorydb.expire(key, seconds);
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并进行过期作异常："+e1.getMessage());
			}
		}
		return ret;
	}

	//设置key在指定时间过期
	public long expireAt1(String key,long expiretime){
		long ret = -1L;//失败。
		try{//第一次操作
			// EXPIREAT takes Unix time in seconds, while getTime below returns milliseconds, so a
			// getTime value must be divided by 1000 before it is passed in.
			ret = memorydb.expireAt(key, expiretime);
		}catch(Exception e){
			logger.warn("内存数据库记录过期操作异常："+e.getMessage());
			try {
				if(reconnectMDB1()) {//内存数据库切换成功
					ret = memorydb.expireAt(key, expiretime);
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并进行过期作异常："+e1.getMessage());
			}
		}
		return ret;
	}

	//检查是否连通
	public boolean isConnected1(){
		// Reflects only the client's own socket state; no command is sent to the server.
		return memorydb.isConnected();
	}

	//增加记录并同时设置失效时间(存在即替换)
	public String addadd1(String key,String value, int seconds){
		String str=null;
		try {
			// Any exception partway through resets str to null and replays the whole get, delete,
			// set, expire sequence after a reconnect; the expire result is never checked.
			str=memorydb.get(key);//查询
			if(str!=null) {//存在记录
				memorydb.del(key);//先删除
			}
			str = memorydb.set(key, value);//添加记录
			memorydb.expire(key, seconds);//设置过期时间
		} catch (Exception e) {
			logger.warn("内存数据库记录增加记录设置过期操作异常："+e.getMessage());
			str=null;//写入失败
			try {
				if(reconnectMDB1()) {
					str=memorydb.get(key);//创建记录，第一步查询
					if(str!=null) {//存在记录
						memorydb.del(key);//第二步先删除
					}
					str = memorydb.set(key, value);//第三步创建记录
					memorydb.expire(key, seconds);//第四步设置过期时间
				}
			} catch (Exception e1) {
				logger.warn("内存数据库尝试重连并增加记录设置过期时间异常："+e1.getMessage());
				str=null;
			}
		}
		return str;
	}
	
	//重连MDB
	public boolean reconnectMDB1(){
		logger.warn("内存数据库现在不可用，需要重连数据库开始重连内存数据库操作！");
		// The database number is read before the client is replaced, so the new connection keeps
		// working in the same database; for example, after select1(3) the retried command still
		// runs in database 3.
		long memorydbid=memorydb.getDB();//重连后仍使用原来选择的库
		try{
			memorydb.quit();
		}catch(Exception e){
			logger.warn("内存数据库quit时异常："+e.getMessage());
		}
		try{
			memorydb.disconnect();
		}catch(Exception e){
			logger.warn("内存数据库disconnect时异常："+e.getMessage());
		}
		//重新连接数据库
		String memorydbhostip=staticparameter.getValue("memorydbhostip", "127.0.0.1");//内存数据库主机地址
		int memorydbport=staticparameter.getIntValue("memorydbport", 6379);//内存数据库端口
		String memorydbpassword=staticparameter.getValue("memorydbpassword", "");//内存数据库口令
		// Host, port and password are looked up again on every reconnect rather than taken from
		// the earlier connection.
		memorydb = new Jedis(memorydbhostip, memorydbport);
		try{
			memorydb.connect();
			// Here auth runs after connect; an auth failure is only logged and select still runs,
			// and if select throws, this method returns false.
			if(memorydbpassword.length()>0){//内存数据库需要口令
				try{
					memorydb.auth(memorydbpassword);
				}catch(Exception e){
					logger.warn("链接安全内存数据库验证身份时异常："+e.getMessage());
				}
			}
			memorydb.select((int)memorydbid);
			logger.info("重连内存数据库"+memorydbhostip+"成功!");
			// True means connect and select both succeeded, and that is what lets callers such as
			// add1 retry.
			return true;
		}catch(Exception e){//连接操作异常
			logger.warn("重连内存数据库"+memorydbhostip+"时异常："+e.getMessage());
			return false;
		}
	}

	//模糊查询以指定字符串开头的键值对
	public Set<String> keys1(String prefix) {
		try {//在此抛异常
			// KEYS scans the whole keyspace with a glob pattern, so an empty prefix matches every
			// key and glob characters in the prefix act as wildcards; on failure it reconnects but
			// returns null without retrying, so callers must tell null apart from an empty set.
			return memorydb.keys(prefix+"*");
		}catch(Exception e) {
			logger.warn("内存数据库模糊查询异常："+e.getMessage());
			reconnectMDB1();
			return null;
		}
	}
	
	/*********************************************************************************************
	 * 系统使用高可用集群内存
	 *********************************************************************************************/
	//构造缺省函数
	public void memoryDB2() {
		//参数
		memorydbhostipm=staticparameter.getValue("memorydbhostipm", "127.0.0.1");//内存数据库主机地址
		// The host and port for the primary (m) and standby (s) come from configuration; hostip
		// starts out as the primary.
		memorydbportm=staticparameter.getIntValue("memorydbportm", 2181);//内存数据库端口
		memorydbhostips=staticparameter.getValue("memorydbhostips", "127.0.0.1");//内存数据库主机地址
		memorydbports=staticparameter.getIntValue("memorydbports", 2181);//内存数据库端口		
		hostip = memorydbhostipm;
		
		//连接指定数据库
		try {
			// Connect errors here are only logged; the isConnected check below then chooses
			// between using the primary and switching to the standby.
			memorydb = new Jedis(memorydbhostipm, memorydbportm);
			memorydb.connect();
			if(memorydb.isConnected()) {
				logger.info("连接内存数据库"+memorydbhostipm+"成功");
			}else {
				logger.error("连接内存数据库"+memorydbhostipm+"失败，请尽快检查");
			}
		} catch (Exception e) {
			logger.error("创建config Master内存数据库对象memorydbm异常："+e.getMessage());
		}
		
		//链接失败，主备切换
		if(memorydb.isConnected()) {
			// The primary socket is up, so the stored Master key decides whether to stay on it or
			// move to the standby.
			logger.debug("1");
			//检查当前是否处于主备状态
			try {
				// The key Master in the database holds the host string of the server currently
				// acting as primary.
				hostip = memorydb.get("Master");
				logger.debug("11");
				logger.debug("Master is "+hostip);
				if(hostip==null) {
					logger.debug("111");
					try {
						// When no Master value exists, the primary claims it by writing its own
						// host string.
						memorydb.set("Master", memorydbhostipm);
						logger.info("内存数据库无Master的值，设置为"+memorydbhostipm);
						hostip = memorydbhostipm;
					}catch(Exception e1) {
						logger.warn("memorydb设置Master异常："+e1.getMessage());
						
						//如果是主的数据库，则主备切换；如果是备的数据库，则重连
						if(e1.getMessage().indexOf("READONLY")>=0) {//切换
							try {
								memorydb.quit();
								memorydb.disconnect();
							}catch(Exception e2) {
								logger.warn("memorydb退出异常");
							}
							logger.info("开始切换内存数据库...");
							memorydb = new Jedis(memorydbhostips, memorydbports);
							try {
								hostip = memorydbhostips;
								memorydb.connect();
								logger.info("切换内存数据库"+hostip+"成功");
							}catch(Exception e3) {
								logger.warn("切换内存数据库"+hostip+"异常");
							}
						}else {//重连
							try {
								hostip = memorydbhostipm;
								memorydb.connect();
								logger.info("重连内存数据库"+hostip+"成功");
							}catch(Exception e3) {
								logger.warn("重连内存数据库"+hostip+"异常"+e3.getMessage());								
							}
						}

					}
				}else {//检查是否主备
					logger.debug("112");
					// Matching is by substring, so a stored value of db10 also matches a
					// configured db1. The two checks are separate ifs, so when both configured
					// hosts occur in the stored value, the standby branch below still runs.
					if(hostip.indexOf(memorydbhostipm)>=0) {//当前是主内存数据库可以链接
						logger.info("内存数据库"+hostip+"链接成功！");
					}
					if(hostip.indexOf(memorydbhostips)>=0) {//当前是内存数据库可以链接
						//切换
						try {
							try {
								memorydb.quit();
							}catch(Exception e) {
								logger.warn("memorydb退出异常"+e.getMessage());
							}
							memorydb.disconnect();
						}catch(Exception e1) {
							logger.warn("内存数据库disconnect异常"+e1.getMessage());
						}
						logger.info("开始切换内存数据库...");
						memorydb = new Jedis(memorydbhostips, memorydbports);
						try {
							hostip = memorydbhostips;
							memorydb.connect();
							logger.info("切换内存数据库"+hostip+"成功");
						}catch(Exception e4) {
							logger.warn("切换内存数据库"+hostip+"异常"+e4.getMessage());
						}
					}
				}
			} catch (Exception e) {
				// Any exception while reading or handling Master moves the connection to the
				// standby without checking Master there.
				logger.debug("12");
				logger.warn("内存数据库"+hostip+"读异常");
				//切换
				try {
					try {
						memorydb.quit();
					}catch(Exception e1) {
						logger.warn("memorydb退出异常"+e1.getMessage());
					}
					memorydb.disconnect();
				}catch(Exception e1) {
					logger.warn("memorydb清除异常");
				}
				logger.info("开始切换内存数据库...");
				memorydb = new Jedis(memorydbhostips, memorydbports);
				try {
					hostip = memorydbhostips;
					memorydb.connect();
					logger.info("切换内存数据库"+hostip+"成功");
				}catch(Exception e1) {
					logger.warn("切换内存数据库"+hostip+"异常");
				}
			}
		}else {//如果无法连接，需要进行数据库切换
			// If the primary could not be reached, the code goes straight to the standby and does
			// no Master check.
			logger.debug("2");
			logger.info("开始切换内存数据库...");
			memorydb = new Jedis(memorydbhostips, memorydbports);
			try {
				hostip = memorydbhostips;
				memorydb.connect();
				logger.info("切换内存数据库"+hostip+"成功");
			}catch(Exception e1) {
				logger.warn("切换内存数据库"+hostip+"异常");
			}
		}
	}

	//模拟析构函数，清除memorydb对象及相关变量。
	public void finalize2() {
		// Same close-down as finalize1; hostip keeps its last value, and memorydb becomes null, so
		// the instance is finished.
		logger.info("memoryDB terminate!");

		//内存数据库memorydb退出
		try {
			try {
				memorydb.quit();
			}catch(Exception e) {
				logger.warn("MemoryDB对象结束时，清除memorydb出现异常!"+e.getMessage());
			}
			memorydb.disconnect();
		}catch(Exception e) {
			logger.warn("MemoryDB对象结束时，清除memorydb出现异常!"+e.getMessage());
		}	
		memorydb=null;
	}

	//选择数据库(0-15)
	public void select2(int dbid){
		// The 0 to 15 range is enforced only on this path; an out-of-range number is logged and
		// ignored, and the current database is kept.
		if(dbid<0||dbid>15) {
			logger.error("内存数据库可以选择的dbid需不小于0且大于15");
			return;
		}
		
		try {
			if(memorydb.isConnected()) {
				memorydb.select(dbid);
				logger.info("内存数据库后选择了dbid成功");
			}else {
				// Records the number on the client so it is selected when the connection opens;
				// reconnectMDB2 relies on the same mechanism.
				memorydb.getClient().setDb(dbid);//连接后再选择
			}
		}catch(Exception e) {
			logger.warn("选择内存数据库dbid时出现异常："+e.getMessage());
			if(reconnectMDB2()) {
				try {
					memorydb.select(dbid);
					logger.info("重连内存数据库后重新选择了dbid成功");
				}catch(Exception e1) {
					logger.warn("重连内存数据库后重新选择了dbid操作失败！");
				}
			}else {
				logger.warn("内存数据库重连失败，请尽快核查");
			}
		}
	}

	//增加记录
	public String add2(String key, String value){
		// Returns null when the reconnect fails or when the retry throws.
		try {
			String str = memorydb.set(key, value);
			return str;
		}catch(Exception e) {//重新建立连接
			logger.warn("向内存数据库增加记录异常："+e.getMessage());
			if(reconnectMDB2()) {//重连成功
				try {
					String str = memorydb.set(key, value);
					return str;
				}catch(Exception e1) {
					logger.error("重连数据库后再次向内存数据库增加记录异常："+e1.getMessage());
					return null;
				}
			}else {
				logger.warn("内存数据库重连失败！");
				return null;
			}
		}
	}

	//查询记录
	public String get2(String key){
		// Unlike get1, the retry runs whatever reconnectMDB2 returns. After a second failure it
		// returns the string ERRORERROR instead of null, so null still means the key is absent,
		// and callers must compare against that string to detect errors.
		try {
			String str = memorydb.get(key);
			return str;
		}catch(Exception e) {
			logger.debug("key="+key);
			logger.warn("内存数据库查询记录异常："+e.getMessage());
			reconnectMDB2();
			try {
				String str = memorydb.get(key);
				return str;
			}catch(Exception e1) {
				logger.warn("重连内存数据库后查询记录异常："+e1.getMessage());
				return "ERRORERROR";
			}
		}
	}

	//删除key
	public Long del2(String key){
		// The retry is unconditional, and -1 marks a second failure.
		try {
			long l = memorydb.del(key);
			return l;
		}catch(Exception e) {
			logger.debug("key="+key);
			logger.warn("删除记录异常："+e.getMessage());
			reconnectMDB2();
				try {
				long l = memorydb.del(key);
				return l;
			}catch(Exception e1) {
				logger.warn("内存数据库重连后删除记录异常："+e1.getMessage());
				return -1L;
			}
		}
	}

	//存盘
	public String save2(){
		// If the client is not connected, null is returned at once with no reconnect attempt.
		try {
			if(!memorydb.isConnected()) {
				return null;
			}
			String str=memorydb.save();
			return str;
		}catch(Exception e) {
			logger.warn("内存数据库保存记录异常："+e.getMessage());
			reconnectMDB2();
			if(memorydb.isConnected()) {
				// The retry is outside any try, so a second failure reaches the caller as an
				// exception instead of null.
				String str=memorydb.save();
				return str;
			}else {
				logger.warn("内存数据库保存记录异常重连失败，保存记录失败");
				return null;
			}
		}
	}

	//更新记录
	public String update2(String key, String value){
		// Same two-step delete and set as update1; the retry runs even if reconnectMDB2 failed,
		// and null is returned only if that retry throws.
		try {//第一次操作
			memorydb.del(key);
			String str = memorydb.set(key, value);
			return str;
		}catch(Exception e){
			logger.debug("key="+key+";value="+value);
			logger.warn("内存数据库更新记录异常："+e.getMessage());
			reconnectMDB2();
			try {
				memorydb.del(key);
				String str = memorydb.set(key, value);
				return str;
			} catch (Exception e1) {
				logger.warn("内存数据库不能连接，更新记录失败："+e1.getMessage());
				return null;
			}
		}
	}

	//按步长增加
	public Long incrby2(String key, int step){
		// Returns -1 after a second failure, which can equal a real result such as 0 incremented
		// by step -1.
		try {
			Long ret = memorydb.incrBy(key, step);
			return ret;
		}catch(Exception e) {
			logger.debug("key="+key+" : "+"step="+step);
			logger.warn("incrb操作异常："+e.getMessage());
			reconnectMDB2();
			try {
				Long ret = memorydb.incrBy(key, step);
				return ret;
			}catch(Exception e1) {
				logger.warn("重连数据库后incrb操作异常："+e1.getMessage());
				return -1L;
			}
		}
	}

	//命令给定 key 在给定的 seconds 秒之后过期。
	public long expire2(String key,int seconds){
		// Returns the Redis reply (1 set, 0 missing key) or -1 after a second failure.
		try {
			return memorydb.expire(key, seconds);
		}catch(Exception e) {
			logger.debug("key="+key+";seconds="+seconds);
			logger.warn("失效操作异常："+e.getMessage());
			reconnectMDB2();
			try {
				return memorydb.expire(key, seconds);
			}catch(Exception e1) {
				logger.warn("重连内存数据库后失效操作异常："+e1.getMessage());
				return -1L;
			}

		}
	}

	//重连MDB
	public boolean reconnectMDB2(){
		// Two cases. If the socket is up but a command failed, it switches to the other server. If
		// the socket is down, it first tries reconnecting to the same host and switches only when
		// that fails. Repeated failures therefore alternate primary, standby, primary.
		logger.warn("内存数据库"+hostip+"连接正常，操作异常，需切换内存数据库！");
		// Read before the client object is replaced; the new client gets this number through
		// setDb.
		long dbid=memorydb.getDB();//切换后仍使用原来选择的库

		if(memorydb.isConnected()) {
			logger.debug("1");

			logger.warn("内存数据库"+hostip+"连接正常，操作异常，需切换内存数据库！");

			//切换
			try {
				try {
					memorydb.quit();
				}catch(Exception e1) {
					logger.warn("memorydb退出异常"+e1.getMessage());
				}
				memorydb.disconnect();
			}catch(Exception e2) {
				logger.warn("内存数据库disconnect异常"+e2.getMessage());
			}
			logger.info("开始切换内存数据库...");
			// If hostip matches neither configured host, no new client is created, and connect
			// below is tried on the old, already closed object.
			if(hostip.indexOf(memorydbhostipm)>=0) {//当前链接的是主机
				memorydb = new Jedis(memorydbhostips, memorydbports);
				hostip = memorydbhostips;
			}else if(hostip.indexOf(memorydbhostips)>=0) {//当前链接的是备机
				memorydb = new Jedis(memorydbhostipm, memorydbportm);
				hostip = memorydbhostipm;
			}
			try {
				// setDb comes before connect so the new connection opens on the same database; for
				// example, after select(5), the standby connection also uses database 5.
				memorydb.getClient().setDb(dbid);
				memorydb.connect();
				logger.info("切换内存数据库"+hostip+"成功");
				return true;
			}catch(Exception e2) {
				logger.warn("切换内存数据库"+hostip+"异常"+e2.getMessage());
				return false;
			}
		}else {
			logger.debug("2");
			try {
				// Reconnecting to the same host is tried before switching; the old client keeps
				// its database number, so no setDb is needed here.
				memorydb.connect();
				logger.info("重连内存数据库"+hostip+"成功");
				return true;
			}catch(Exception e) {//切换
				logger.warn("重连内存数据库"+hostip+"失败"+e.getMessage());
				logger.info("开始切换内存数据库...");
				try {
					try {
						memorydb.quit();
					}catch(Exception e1) {
						logger.warn("memorydb退出异常"+e1.getMessage());
					}
					memorydb.disconnect();
				}catch(Exception e2) {
					logger.warn("内存数据库disconnect异常"+e2.getMessage());
				}
				if(hostip.indexOf(memorydbhostipm)>=0) {//当前链接的是主机
					memorydb = new Jedis(memorydbhostips, memorydbports);
					hostip = memorydbhostips;
				}else if(hostip.indexOf(memorydbhostips)>=0) {//当前链接的是备机
					memorydb = new Jedis(memorydbhostipm, memorydbportm);
					hostip = memorydbhostipm;
				}
				try {
					memorydb.getClient().setDb(dbid);
					memorydb.connect();
					logger.info("切换内存数据库"+hostip+"成功");
					return true;
				}catch(Exception e2) {
					logger.warn("切换内存数据库"+hostip+"异常"+e2.getMessage());
					return false;
				}
			}
		}
	}

	//设置key在指定时间过期
	public long expireAt2(String key,long expiretime){
		// Same unconditional retry as expire2; expiretime is Unix seconds, as required by Redis
		// EXPIREAT.
		try {
			return memorydb.expireAt(key, expiretime);
		}catch(Exception e) {
			logger.debug("设置指定失效时间："+key+":"+expiretime);
			logger.warn("设置指定失效时间操作失败："+e.getMessage());
			reconnectMDB2();
			try {
				return memorydb.expireAt(key, expiretime);
			}catch(Exception e1) {
				logger.warn("设置指定失效时间操作失败："+e1.getMessage());
				return -1L;
			}
		}
	}

	//检查是否连通
	public boolean isConnected2(){
		// Local socket state only, the same as isConnected1.
		return memorydb.isConnected();
	}

	//模糊查询以指定字符串开头的键值对
	public Set<String> keys2(String prefix) {
		// Same null-on-failure rule as keys1; the reconnect only prepares the next call.
		try {//在此抛异常
			return memorydb.keys(prefix+"*");
		}catch(Exception e) {
			logger.warn("内存数据库模糊查询异常："+e.getMessage());
			reconnectMDB2();
			return null;
		}
	}
	
	//当前时间字符串
	public String currentTime(){
		// The format gives 14 digits in the default time zone, which is the layout getTime parses
		// for the yyyymmddhhmiss type. SimpleDateFormat is not thread-safe, so creating a new one
		// per call avoids sharing.
		long timestamp = System.currentTimeMillis();
		Date date = new Date(timestamp);  
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(date);
	}

	//时间字符串转成long型
	public long getTime(String datetime,String type){
		// type must equal one of the two literal strings exactly; these are not SimpleDateFormat
		// patterns. For any other type every field stays 0, and a timestamp is still returned
		// rather than an error.
		int year=0,month=0,day=0,hour=0,minute=0,second=0;
		long ll=0;
		
		if("yyyy-mm-dd hh:mi:ss".equals(type)){//2016-12-13 12:22:01
			// Splits on a single space; input that does not fit makes split indexing or
			// Integer.parseInt throw, and that exception reaches the caller.
			String[] v1=datetime.split(" ");
			//2016-12-13是用“-”分割的
			String[] v2=v1[0].split("-");
			year=Integer.parseInt(v2[0]);
			month=Integer.parseInt(v2[1]);
			day=Integer.parseInt(v2[2]);
			
			//时间是用":"分割的
			String[] v3=v1[1].split(":");
			hour=Integer.parseInt(v3[0]);
			minute=Integer.parseInt(v3[1]);
			second=Integer.parseInt(v3[2]);
		}
		if("yyyymmddhhmiss".equals(type)){//20161213112244
			// Fixed character positions, so the string needs at least 14 digits; a shorter one
			// makes substring throw.
			year=Integer.parseInt(datetime.substring(0,4));
			month=Integer.parseInt(datetime.substring(4,6));
			day=Integer.parseInt(datetime.substring(6,8));
			hour=Integer.parseInt(datetime.substring(8,10));
			minute=Integer.parseInt(datetime.substring(10,12));
			second=Integer.parseInt(datetime.substring(12,14));
		}
		
		// The calendar uses the default time zone, and set leaves milliseconds at their current
		// value, which is why they are cleared separately.
		Calendar calendar = Calendar.getInstance();
		//Calendar的月份从0开始
		calendar.set(year,month-1, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, 0);
		// For example, a month field of 12 becomes Calendar month 11 before this point; the result
		// is epoch milliseconds with zero milliseconds.
		ll = calendar.getTimeInMillis();
		return ll;
	}
}
