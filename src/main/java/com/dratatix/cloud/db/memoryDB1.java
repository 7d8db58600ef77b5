/*
 * Keeps two Redis connections through Jedis, one to a configured master host and one to a slave
 * host, and sends every read and write to memorydb[0], the connection currently treated as master.
 * The constructor connects both, reads the shared "Master" key to decide which host leads, writes
 * that key if it is missing, and orders the array to match. Most data methods try once and, on an
 * exception, call reconnectMDB, which re-reads "Master", reopens dropped connections, rebuilds the
 * array order and restores the selected database, then retry once and return a sentinel if the
 * retry fails. Two helpers format and parse local timestamps.
 */
package com.dratatix.cloud.db;

import com.dratatix.cloud.basebase.loglog;
import com.dratatix.cloud.basebase.staticparameter;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class memoryDB1 {  
	//此处采用Master-Slave模式，节点需配置成主从模式，所有写入数据均在Master，自动同步数据在Slave
	public Jedis[] memorydb  = new Jedis[2];
	
	/**
	 * memorydbm always targets the configured master host and memorydbs the slave host; which of
	 * them acts as master is decided only by their position in memorydb.
	 */
	public Jedis memorydbm;
	public Jedis memorydbs;
	static Logger logger = loglog.getLogger(memoryDB.class);
	
	//主库IP
	String memorydbhostipm = staticparameter.getValue("memorydbhostipm", "127.0.0.1");
	//从库IP
	String memorydbhostips;
	//默认主库
	String memorydbhostip;
	//服务端口号
	int memorydbportm = staticparameter.getIntValue("memorydbportm", 2181);  
	int memorydbports;
	int memorydbport;
	
	public memoryDB1(){
		memorydbhostips = staticparameter.getValue("memorydbhostips", "127.0.0.1");
		memorydbports = staticparameter.getIntValue("memorydbports", 2181);  
		
		//创建memorydbm
		try{
			memorydbm = new Jedis(memorydbhostipm,memorydbportm);
			memorydbm.connect();
			if(memorydbm.isConnected()) {
				logger.info("连接config Master内存数据库"+memorydbhostipm+"成功");
			}else{
				logger.error("连接config Master内存数据库"+memorydbhostipm+"失败，请加快检查");
			}
		}catch(Exception e){
			logger.error("创建config Master内存数据库对象memorydbm异常："+e.getMessage());
		}		
		//创建memorydbs
		try{
			memorydbs = new Jedis(memorydbhostips,memorydbports);
			memorydbs.connect();
			if(memorydbs.isConnected()) {
				logger.info("连接config Slave内存数据库"+memorydbhostips+"成功");
			}else{
				logger.error("连接config Slave内存数据库"+memorydbhostips+"失败，请加快检查");
			}
		}catch(Exception e){
			logger.error("创建config Slave内存数据库对象memorydbs异常："+e.getMessage());
		}
		// When the configured master answers, a "Master" value already stored there wins over the
		// configuration. If none is stored, the configured host is written so that later
		// reconnects read the same choice.
		if(memorydbm.isConnected()){
			try{
				//将新请求到的连接的主机赋值给主机标签
				memorydbhostip = memorydbm.get("Master");
				if(memorydbhostip == null){
					memorydbhostip = memorydbhostipm;
					memorydbm.set("Master",memorydbhostipm);
					logger.info("在内存数据库无Master的值，设置为"+memorydbhostipm);
				}
			}catch(Exception e){
				logger.warn("通过"+memorydbhostipm+"获取内存数据库中Master的值异常");
			}
		}else{
			try{
				//存在配置文件中Master连接不上Slave可连接上，将Master设置为Slave
				if(memorydbs.isConnected() && (memorydbhostip==null)){
					memorydbhostip =  memorydbhostips;
					memorydbs.set("Master",memorydbhostips);
					logger.info("在内存数据库无Master的值，配置文件中的Master连接不上Slave可连接上，故将Master设置为"+memorydbhostips);
				}
			}catch(Exception e){
				logger.warn("通过"+memorydbhostips+"获取内存数据库中Master的值异常");
			}
		}
		if(memorydbhostip == null){//取不到Master的值时使用默认主库
			memorydbhostip = memorydbhostipm;
		}
		
		// This is a substring test rather than equality, so any stored value that contains the
		// configured master address puts memorydbm in slot 0.
		if (memorydbhostip.indexOf(memorydbhostipm)>=0){
			memorydb[0]= memorydbm;
			memorydb[1]= memorydbs;
		}else{
			memorydb[0]= memorydbs;
			memorydb[1]= memorydbm;
		}
	}
	
	/**
	 * Each connection gets QUIT and then DISCONNECT. The inner try lets DISCONNECT still run when
	 * QUIT throws.
	 */
	@Override
	public void finalize(){
		logger.info("memoryDB terminate!");


		//清除master
    	try{
			try{
				memorydbm.quit();
			}catch(Exception e){
				logger.warn("MemoryDB对象结束时，清除memorydbm出现异常!"+e.getMessage());
			}
    		memorydbm.disconnect();
		}catch(Exception e){
			logger.warn("MemoryDB对象结束时，清除memorydbm出现异常!"+e.getMessage());
		}
		memorydbm = null;
		//清除slave
    	try{
			try{
				memorydbs.quit();
			}catch(Exception e){
				logger.warn("MemoryDB对象结束时，清除memorydbs出现异常!"+e.getMessage());
			}
			memorydbs.disconnect();
		}catch(Exception e){
			logger.warn("MemoryDB对象结束时，清除memorydbs出现异常!"+e.getMessage());
		}
		memorydbs = null;
		//数组清空
		memorydb = null;
		
	}
	
		
	/**
	 * Only indexes 0 to 15 are accepted. Out-of-range values are logged and ignored. After a
	 * failure the index is retried only if the reconnect left slot 0 connected.
	 */
	public void select(int dbid){
		//使用本集群数据库时均认为在第dbid数据库（0-15）
		try{
			if( dbid < 0 || dbid > 15){
				logger.error("内存数据库可以选择的dbid需不小于0且大于15");
				return;
			}
			memorydb[0].select(dbid);
			logger.info("Select "+dbid+" DB!");
		}catch(Exception e){
			logger.warn("选择内存数据库dbid时出现异常："+e.getMessage());
			reconnectMDB();
			try{
				if(memorydb[0].isConnected()){
					memorydb[0].select(dbid);
					logger.error("重连内存数据库后重新选择了dbid");
				}
			}catch(Exception e1){
				logger.warn("c重连内存数据库后选择内存数据库dbid时出现异常："+e1.getMessage());
			}
			return;
		}
	}
	
	/**
	 * Returns the reply of Redis SET, or null if the retry after reconnecting also fails.
	 */
	public String add(String key,String value){
		String str;
		try{
			str = memorydb[0].set(key,value);
		}catch(Exception e){
			logger.debug("key="+key+";value="+value);
			logger.error("内存数据库增加记录异常："+e.getMessage());
			reconnectMDB();
			try{
				str = memorydb[0].set(key,value); 
			}catch(Exception e1){
				logger.error("尝试重连数据库后再次向内存数据库增加记录异常："+e1.getMessage());
				return null;
			}
			return str;
		}
		return str;
	}
	
	/**
	 * "ERRORERROR" marks a connection failure, so a null return still means the key does not
	 * exist.
	 */
	public String get(String key){
		try{
			return memorydb[0].get(key);
		}catch(Exception e){
			logger.debug("key="+key);
			logger.warn("内存数据库查询记录异常："+e.getMessage());
			reconnectMDB();
			try{
				return memorydb[0].get(key);
			}catch(Exception e1){
				logger.warn("重连内存数据库后查询记录异常："+e1.getMessage());
				return "ERRORERROR";
			}
		}
	}
	
	/**
	 * Returns the number of keys Redis removed (0 or 1), or -1 when both attempts fail.
	 */
	public Long del(String key){
		try{
			return  memorydb[0].del(key);
		}catch(Exception e){
			logger.debug("key="+key);
			logger.warn("删除记录异常："+e.getMessage());
			reconnectMDB();
			try{
				return  memorydb[0].del(key);
			}catch(Exception e1){
				logger.warn("内存数据库重连后删除记录异常："+e1.getMessage());
				return -1L;
			}
		}
	}
	
	/**
	 * Runs a blocking SAVE on the master. The retry after reconnecting sits outside any try, so a
	 * second exception reaches the caller instead of producing null.
	 */
	public String save(){
		try{
			if (!memorydb[0].isConnected()){
				//没有连接，无法保存数据
				return null;
			}
			return memorydb[0].save();
		}catch(Exception e){
			logger.warn("内存数据库保存记录异常："+e.getMessage());
			reconnectMDB();
			if(memorydb[0].isConnected()){
				return memorydb[0].save();
			}else{
				logger.warn("内存数据库保存记录异常重连失败，保存记录失败");
				return null;
			}
		}
	}
	
	/**
	 * Deletes and then sets in two separate commands, so another client can see the key missing in
	 * between. Both commands are repeated on the retry.
	 */
	public String update(String key,String value){
			try{
				memorydb[0].del(key);
				return memorydb[0].set(key,value);
			}catch(Exception e){
				logger.debug("key="+key+";value="+value);
				logger.warn("内存数据库更新记录异常："+e.getMessage());
				reconnectMDB();
				try{
					memorydb[0].del(key);
					return memorydb[0].set(key,value);
				}catch(Exception e1){
					logger.warn("内存数据库不能连接，更新记录失败："+e1.getMessage());
					return null;
				}
			}
	}


	/**
	 * Returns the value after adding step, or -1 if both attempts fail.
	 */
	public Long incrby(String key,int step){
		try{
			Long ret = memorydb[0].incrBy(key, step);
			return ret;
		}catch(Exception e){
			logger.debug("key="+key+" : "+"step="+step);
			logger.warn("incrb操作异常："+e.getMessage());
			reconnectMDB();
			try{
				Long ret = memorydb[0].incrBy(key, step);
				return ret;
			}catch(Exception e1){
				logger.warn("重连数据库后incrb操作异常："+e1.getMessage());
				return -1L;
			}
		}
	}

	/**
	 * Produces a 14-digit local-time string in the same layout that getTime reads with type
	 * "yyyymmddhhmiss".
	 */
	public String currentTime(){
		 long timestamp = System.currentTimeMillis();
         Date date = new Date(timestamp);
         SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");  
         return format.format(date);
	}
	
	
	/**
	 * Redis answers 1 when a timeout was set and 0 when the key does not exist; -1 here means both
	 * attempts failed.
	 */
	public long expire(String key,int seconds){
		try{
			return memorydb[0].expire(key, seconds);
		}catch(Exception e){
			logger.debug("key="+key+";seconds="+seconds);
			logger.warn("失效操作异常："+e.getMessage());
			reconnectMDB();
			try{
				return memorydb[0].expire(key, seconds);
			}catch(Exception e1){
				logger.warn("重连内存数据库后失效操作异常："+e1.getMessage());
				return -1L;
			}
		}
	}
	
	
	/**
	 * The database index is read first because the connections may be replaced below and must
	 * return to the same index. The "Master" value is read from slot 1 first when it is connected,
	 * since slot 0 is the connection that just failed. If neither connection answers, the last
	 * known memorydbhostip is kept.
	 */
	public boolean reconnectMDB(){
		String ss;
		long dbid = memorydb[0].getDB();//重连后仍使用原来选择的库
		logger.warn("Master内存数据库"+memorydbhostip+"不可用，开始重连数据库开始重连内存数据库操作！");
		//内存数据库异常，重连时，判断此时该连接哪个内存数据库，如果没有可连的内存数据库，则以memoryDBhostip为准，如果有，则以连接的数据库为主库
		if(memorydb[1].isConnected()){
			//如果另一个内存数据库还在连接，则将其取出的值作为主库
			try{
				ss = memorydb[1].get("Master");
				if(ss!=null)memorydbhostip = ss;
			}catch(Exception e){
				try{
					//如果另一个内存数据库取不出值，则当前的值
					ss = memorydb[0].get("Master");
					if (ss!=null) memorydbhostip = ss;
				}catch(Exception e1){
					logger.warn("从内存获取Master失败！");
					//如果两个数据库都取不出值，则不再纠结是谁了
				}
			}
		}else{
			if(memorydb[0].isConnected()){
				//如果原来连接的内存数据库还在连接，则将其取出的值作为主库
				try{
					ss = memorydb[0].get("Master");
					if(ss!=null)memorydbhostip = ss;
				}catch(Exception e){
					try{
						//如果另一个内存数据库取不出值，则当前的值
						ss = memorydb[1].get("Master");
						if (ss!=null) memorydbhostip = ss;
					}catch(Exception e1){
						logger.warn("从内存数据库获取Master失败！");
						//如果两个数据库都取不出值，则不再纠结是谁了
					}
				}
			}
		}
		// Exact equality decides the order here, unlike the substring test in the constructor.
		if (memorydbhostipm.equals(memorydbhostip)){
			//连接memorydbm
			if(memorydbm.isConnected()){
				memorydb[0] = memorydbm;
			}else{
				try{
					try{
						memorydbm.quit();
					}catch(Exception e){
						logger.warn("重连内存数据库时，清除"+memorydbhostipm+"异常："+e.getMessage());
					}
					memorydbm.disconnect();
				}catch(Exception e){
					logger.warn("重连内存数据库时，清除"+memorydbhostipm+"异常："+e.getMessage());
				}
				// A new Jedis object replaces both the field and the array slot even when connect
				// fails, so the next failing call starts this cycle again on it.
				memorydbm = new Jedis(memorydbhostipm, memorydbportm);
				try{
					memorydbm.connect();
				}catch(Exception e){
					logger.warn("重连内存数据库时，连接"+memorydbhostipm+"异常："+e.getMessage());
				}
				memorydb[0] = memorydbm;
				if(memorydbm.isConnected()){
					logger.info("重连Master内存数据库"+memorydbhostipm+"成功!");
				}else{
					logger.error("重连Master内存数据库"+memorydbhostipm+"失败!请尽快核查原因!");
				}
			}
			//连接memorydbs
			if(memorydbs.isConnected()){
				memorydb[1] = memorydbs;
			}else{
				try{
					try{
						memorydbs.quit();
					}catch(Exception e){
						logger.warn("重连内存数据库时，清除"+memorydbhostips+"异常："+e.getMessage());
					}
					memorydbs.disconnect();
				}catch(Exception e){
					logger.warn("重连内存数据库时，清除"+memorydbhostips+"异常："+e.getMessage());
				}
				memorydbs = new Jedis(memorydbhostips, memorydbports);
				try{
					memorydbs.connect();
				}catch(Exception e){
					logger.warn("重连内存数据库时，连接"+memorydbhostips+"异常："+e.getMessage());
				}
				memorydb[1] = memorydbs;
				if(memorydbs.isConnected()){
					logger.info("重连Slave内存数据库"+memorydbhostips+"成功!");
				}else{
					logger.error("重连Slave内存数据库"+memorydbhostips+"失败!");
				}
			}
		}else{
			//连接memorydbs
			if(memorydbs.isConnected()){
				memorydb[0] = memorydbs;
			}else{
				try{
					try{
						memorydbs.quit();
					}catch(Exception e){
						logger.warn("重连内存数据库时，清除"+memorydbhostips+"异常："+e.getMessage());
					}
					memorydbs.disconnect();
				}catch(Exception e){
					logger.warn("重连内存数据库时，清除"+memorydbhostips+"异常："+e.getMessage());
				}
				memorydbs = new Jedis(memorydbhostips, memorydbports);
				try{
					memorydbs.connect();
				}catch(Exception e){
					logger.warn("重连内存数据库时，连接"+memorydbhostips+"异常："+e.getMessage());
				}
				memorydb[0] = memorydbs;
				if(memorydbs.isConnected()){
					logger.info("重连Master内存数据库"+memorydbhostips+"成功!");
				}else{
					logger.error("重连Master内存数据库"+memorydbhostips+"失败!");
				}
			}
			//连接memorydbm
			if(memorydbm.isConnected()){
				memorydb[1] = memorydbm;
			}else{
				try{
					try{
						memorydbm.quit();
					}catch(Exception e){
						logger.warn("重连内存数据库时，清除"+memorydbhostipm+"异常："+e.getMessage());
					}
					memorydbm.disconnect();
				}catch(Exception e){
					logger.warn("重连内存数据库时，清除"+memorydbhostipm+"异常："+e.getMessage());
				}
				memorydbm = new Jedis(memorydbhostipm, memorydbportm);
				try{
					memorydbm.connect();
				}catch(Exception e){
					logger.warn("重连内存数据库时，连接"+memorydbhostipm+"异常："+e.getMessage());
				}
				memorydb[1] = memorydbm;
				if(memorydbm.isConnected()){
					logger.info("重连Slave内存数据库"+memorydbhostipm+"成功!");
				}else{
					logger.error("重连Slave内存数据库"+memorydbhostipm+"失败!");
				}
			}
			
		}

		// SELECT throws if slot 0 did not connect; in that case the index is only recorded on the
		// client.
		try{
			memorydb[0].select((int)dbid);
		}catch(Exception e){
			memorydb[0].getClient().setDb(dbid);//连接后再选择
		}
		
		// Always returns false whatever happened. Callers ignore the result and check isConnected
		// instead.
		return false;
	}
	/**
	 * expiretime is handed to Redis EXPIREAT unchanged. The return follows the same 1, 0 or -1
	 * convention as expire.
	 */
	public long expireAt(String key,long expiretime){
		try{
			return memorydb[0].expireAt(key,expiretime);
		}catch(Exception e){
			logger.debug("设置指定失效时间："+key+":"+expiretime);
			logger.warn("设置指定失效时间操作失败："+e.getMessage());
			reconnectMDB();
			try{
				return memorydb[0].expireAt(key,expiretime);
			}catch(Exception e1){
				logger.warn("设置指定失效时间操作失败："+e1.getMessage());
				return -1L;
			}
		}
	}
	/**
	 * Reports only the connection in slot 0, not the slave.
	 */
	public  boolean isConnected(){
		return memorydb[0].isConnected();
	}
	
	/**
	 * Returns epoch milliseconds in the default time zone. Any type other than the two handled
	 * leaves every field at 0, and Calendar's lenient handling then turns the zero month and day
	 * into an earlier date.
	 */
	public long getTime(String datetime,String type){
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		long ll = 0L;
		
		// The text is split on the space, then on "-" and ":". Missing parts or non-digits throw
		// ArrayIndexOutOfBoundsException or NumberFormatException straight to the caller.
		if(type.equals("yyyy-mm-dd hh:mi:ss")){
			String[] v1 = datetime.split(" ");
			//日期
			String[] v2 = v1[0].split("-");
			year = Integer.parseInt(v2[0]);
			month = Integer.parseInt(v2[1]);
			day = Integer.parseInt(v2[2]);
			//时间
			String[] v3 = v1[1].split(":");
			hour = Integer.parseInt(v3[0]);
			minute = Integer.parseInt(v3[1]);
			second = Integer.parseInt(v3[2]);
		}
		// The offsets are fixed: characters 0–3 give the year, 4–5 the month, 6–7 the day, 8–9 the
		// hour, 10–11 the minute and 12–13 the second. A string shorter than 14 characters throws.
		if(type.equals("yyyymmddhhmiss")){
			//日期
			year = Integer.parseInt(datetime.substring(0,4));
			month = Integer.parseInt(datetime.substring(4,6));
			day = Integer.parseInt(datetime.substring(6,8));
			//时间
			hour = Integer.parseInt(datetime.substring(8,10));
			minute = Integer.parseInt(datetime.substring(10,12));
			second = Integer.parseInt(datetime.substring(12,14));
		}
		Calendar calendar = Calendar.getInstance();
		//Calendar的月份从0开始
		calendar.set(year, month - 1, day, hour, minute , second);
		// Calendar.getInstance carries the current milliseconds, so they are cleared to keep the
		// result on a whole second.
		calendar.set(Calendar.MILLISECOND, 0);
		ll = calendar.getTimeInMillis();
		return ll;
	}
	/**
	 * Sets a value with a timeout using four separate commands. If EXPIRE fails after SET
	 * succeeded, the key stays without a timeout while the caller still gets "ERRORERROR". Unlike
	 * the other methods, it does not call reconnectMDB and does not retry.
	 */
	public String addadd(String key,String value,int seconds){
		try{
			String t = memorydb[0].get(key);
			if(t!=null)
				memorydb[0].del(key);
			String str = memorydb[0].set(key, value);
			memorydb[0].expire(key, seconds);
			return str;
		}catch(Exception e){
			e.printStackTrace();

			//断链了，刷新memorydb
			try{
				// Only slot 0 is reopened, with no master re-election. The database index is read
				// before disconnecting and stored on the client before connecting again.
				long dbid = memorydb[0].getDB();//刷新后仍使用原来选择的库
				memorydb[0].disconnect();
				memorydb[0].getClient().setDb(dbid);
				memorydb[0].connect();
			}catch(Exception e1){
				logger.warn("刷新内存数据库连接异常："+e1.getMessage());
			}
			
			return "ERRORERROR";
		}
	}
}
