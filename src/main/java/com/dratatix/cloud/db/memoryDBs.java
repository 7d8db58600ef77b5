/*
 * Wraps one Jedis client, held in the public memorydb field, in Redis operations that log failures
 * instead of throwing them. Host and port come from staticparameter, with optional password and
 * database index read in memoryDBss and reconnectMDB. Every data method makes one call and, on any
 * exception, runs reconnectMDB to replace the client, then retries once. A result that is still
 * missing comes back as null, or as -1 for the numeric methods. getTime and currentTime are time
 * helpers that never touch the client.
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

public class memoryDBs {
	/**
	 * Replaced by memoryDBss and reconnectMDB, and set to null by finalize, so the class must not
	 * be used after finalize.
	 */
	public Jedis memorydb;
	static Logger logger = loglog.getLogger(memoryDB.class);
	/**
	 * Connects without password or database selection; a failed connect is only logged, so the
	 * object is still built with an unconnected client.
	 */
	public memoryDBs(){
		String memorydbhostip = staticparameter.getValue("memorydbhostip", "127.0.0.1");
		int memorydbport =staticparameter.getIntValue( "memorydbport",6379) ;
		memorydb = new Jedis(memorydbhostip,memorydbport);
		try{
			memorydb.connect();
			logger.info("Connect MemoryDB "+memorydbhostip +" OK!");
		}catch(Exception e){
			logger.warn("Connect MemoryDB "+memorydbhostip+" failed!"+e.getMessage());
		}
	}
	
	/**
	 * Replaces the constructor's client with one that also sends the configured password when it
	 * is non-empty and then selects the configured database index.
	 */
	public void memoryDBss() {

		String memorydbhostip = staticparameter.getValue("memorydbhostip", "127.0.0.1");
		int memorydbport = staticparameter.getIntValue("memorydbport", 6379);
		int memorydbid = staticparameter.getIntValue("memorydbid",0);
		String memorydbpassword = staticparameter.getValue("memorydbpassword", "");
		try{
			// Closing the old client first keeps the constructor's socket from staying open once
			// the field is overwritten.
			memorydb.disconnect();//先断开构造时打开的连接
		}catch(Exception e){
			logger.warn("内存数据库disconnect时异常："+e.getMessage());
		}
		memorydb = new Jedis(memorydbhostip, memorydbport);
			//如果口令非空则做认证
			if(memorydbpassword!=null){
				logger.debug("内存数据库口令不为空");
				if(memorydbpassword.length()>0){
					//如果长度大于0则进行口令验证
					try{
						memorydb.auth(memorydbpassword);
					}catch(Exception e){
						logger.warn("链接安全内存数据库验证身份时异常："+e.getMessage());
					}
				}
			}
		logger.debug("id=" + memorydbid);
			try {
				memorydb.connect();
				logger.info("Connect MemoryDB " + memorydbhostip + " OK!");
				// select catches its own exceptions, so a bad index is logged there and the
				// connect is still reported as OK.
				select(memorydbid);
			} catch (Exception e) {
				logger.warn("Connect MemoryDB " + memorydbhostip + " failed!" + e.getMessage());
			}
	
	}
	/**
	 * Sends QUIT and then disconnects, logging each failure separately so a failed QUIT does not
	 * stop the disconnect.
	 */
	public void finalize(){
		logger.info("memoryDB terminate!");
		try{
			try{
				memorydb.quit();
				logger.debug("MemoryDB对象quit成功!");
			}catch(Exception e){
				logger.debug("MemoryDB对象quit时异常!"+e.getMessage());
			}
			memorydb.disconnect();
			logger.debug("MemoryDB对象disconnect成功!");
		}catch(Exception e){
			logger.debug("MemoryDB对象disconnect时异常!"+e.getMessage());
		}
		memorydb = null;
		logger.info("MemoryDB对象finalize!");
	}
	
	/**
	 * 
	 * @param dbid 要切换到的数据库id
	 */
	public void select(int dbid){
			// Failures are logged, not thrown, so callers cannot tell whether the switch happened.
			try{
				
					memorydb.select(dbid);
							logger.info("Select " + dbid + " DB!");
					
			}catch(Exception e){
				logger.warn("选择内存数据库异常："+e.getMessage());
			}
	}
	
	
	/**
	 * Returns the SET reply, or null if both the first try and the retry after reconnect fail.
	 */
	public String add(String key ,String value){
		String result = null;
		try{
		result = memorydb.set(key, value);
	}catch(Exception e){
		logger.warn("内存数据库添加记录异常："+e.getMessage());
		try{
			if(reconnectMDB()){
				result = memorydb.set(key, value);
				
			}
		}catch(Exception ee){
			logger.warn("内存数据库尝试重连并添加记录异常："+ee.getMessage());
		}
	}
		return result;
	}
	public String get(String key){
		String result = null;
		try{
		result = memorydb.get(key);
		}catch(Exception e){
			logger.warn("内存数据库获取记录异常："+e.getMessage());
			try{
				if(reconnectMDB()){
					result = memorydb.get(key);
					
				}
			}catch(Exception ee){
				logger.warn("内存数据库尝试重连并获取记录异常："+ee.getMessage());
			}
		}
		
		return result;
		
	}

	public Long del(String key){
		// Stays -1 only when both attempts fail; otherwise it holds the server's count of removed
		// keys, 0 or 1 for a single key.
		long result = -1L;
		try{

	result = memorydb.del(key);
	
	}catch(Exception e){
		logger.warn("内存数据库删除记录异常："+e.getMessage());
		try{
			if(reconnectMDB()){
				result = memorydb.del(key);
				
			}
		}catch(Exception ee){
			logger.warn("内存数据库尝试重连并删除记录异常："+ee.getMessage());
		}
	}
	return result;
	}
	
	public String save(){
		String result = null;
		try{
			result = memorydb.save();
		}catch(Exception e){
			logger.warn("内存数据库保存记录异常："+e.getMessage());
			try{
				if(reconnectMDB()){
					result = memorydb.save();
					
				}
			}catch(Exception ee){
				logger.warn("内存数据库尝试重连并保存记录异常："+ee.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Deletes and then sets, so the two steps are not atomic. On retry both steps run again
	 * against the new client.
	 */
	public String update(String key,String value){
		String result = null;
		try{
			memorydb.del(key);
			result = memorydb.set(key, value);
		}catch(Exception e){
			logger.warn("内存数据库更新记录异常："+e.getMessage());
			try{
				if(reconnectMDB()){
					memorydb.del(key);
					result = memorydb.set(key, value);
					
				}
			}catch(Exception ee){
				logger.warn("内存数据库尝试重连并更新记录异常："+ee.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * step may be any int, including a negative one, despite the log text; -1 is also a valid
	 * counter value, so it does not prove failure.
	 */
	public Long incrby(String key,int step){
		Long ret = -1L;
		try{
			ret = memorydb.incrBy(key,step);
			
		}catch(Exception e){
			logger.warn("内存数据库记录值增1操作异常："+e.getMessage());
			try{
				if(reconnectMDB()){
					ret = memorydb.incrBy(key,step);
				}
			}catch(Exception ee){
				logger.warn("内存数据库尝试重连并进行增1操作异常："+ee.getMessage());
			}
		}
		return ret;
	}
	
	
/**
 * Produces a 14-digit local timestamp with seconds resolution.
 */
public String currentTime(){
		
		long timestamp  = System.currentTimeMillis();
		Date date = new Date(timestamp);
	     SimpleDateFormat format = new SimpleDateFormat(
	                "yyyyMMddHHmmss");
		return format.format(date);
	}

	/**
	 * Returns the server's 1 or 0 reply, or -1 when both attempts fail.
	 */
	public long expire(String key,int seconds){
		long ret = -1;
		try{
		ret = memorydb.expire(key, seconds);
	}catch(Exception e){
		logger.warn("内存数据库记录过期操作异常："+e.getMessage());
		try{
			if(reconnectMDB()){
				ret = memorydb.expire(key, seconds);
				
			}
		}catch(Exception ee){
			logger.warn("内存数据库尝试重连并进行过期作异常："+ee.getMessage());
		}
	}
	return ret;
	}

	/**
	 * expiretime is an absolute Unix time in seconds, not milliseconds; the test class passes
	 * System.currentTimeMillis()/1000+2.
	 */
	public long expireAt(String key,long expiretime){
		long ret = -1;
		try{
		ret = memorydb.expireAt(key, expiretime);
	}catch(Exception e){
		logger.warn("内存数据库记录过期操作异常："+e.getMessage());
		try{
			if(reconnectMDB()){
				ret = memorydb.expireAt(key, expiretime);
				
			}
		}catch(Exception ee){
			logger.warn("内存数据库尝试重连并进行过期作异常："+ee.getMessage());
		}
	}
	return ret;
	}
	
	public boolean isConnected(){
		return memorydb.isConnected();
	}
    //时间格式转换
	public long getTime(String datetime , String type){
		int year = 0 , month = 0 , day = 0 ,hour = 0 , minute = 0 , second = 0 ;
		long ll = 0;
		if(type.equals("yyyy-mm-dd hh:mi:ss")){
			String [] v1 = datetime.split(" ");
			// The format assumes exactly one space between date and time; a missing time part
			// throws ArrayIndexOutOfBoundsException.
			String v2[] = v1[0].split("-");
			year = Integer.parseInt(v2[0]);
			month = Integer.parseInt(v2[1]);
			day = Integer.parseInt(v2[2]);
			String v3[] = v1[1].split(":");
			hour = Integer.parseInt(v3[0]);
			minute = Integer.parseInt(v3[1]);
			second = Integer.parseInt(v3[2]);
		}
		if(type.equals("yyyymmddhhmiss")){
			// Fixed offsets: year 0-4, month 4-6, day 6-8, hour 8-10, minute 10-12, second 12-14,
			// matching the output of currentTime.
			year = Integer.parseInt(datetime.substring(0, 4));
			month = Integer.parseInt(datetime.substring(4, 6));
			day = Integer.parseInt(datetime.substring(6, 8));
			hour = Integer.parseInt(datetime.substring(8, 10));
			minute = Integer.parseInt(datetime.substring(10, 12));
			second = Integer.parseInt(datetime.substring(12, 14));
		}
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, hence month-1; the time zone is the JVM default.
		calendar.set(year,month-1,day,hour,minute,second);
		// set does not touch milliseconds, so without this line the current millisecond would leak
		// into the result.
		calendar.set(Calendar.MILLISECOND, 0);
		ll = calendar.getTimeInMillis();
		
		return ll;
	}
	/**
	 * 更新并续命
	 */
	public String addadd(String key ,String value , int seconds){
		String result = null;
		
			try{
			result = memorydb.get(key);
			if(result!=null){
				memorydb.del(key);
			}
			 result = memorydb.set(key, value);
			 memorydb.expire(key, seconds);
			}catch(Exception e){
				logger.warn("内存数据库记录增加记录设置过期操作异常："+e.getMessage());
				result = null;//写入失败
				try{
					if(reconnectMDB()){
						result = memorydb.get(key);
						if(result!=null){
							memorydb.del(key);
						}
						 result = memorydb.set(key, value);
						 memorydb.expire(key, seconds);
						
					}
				}catch(Exception ee){
					logger.warn("内存数据库尝试重连并增加记录设置过期时间异常："+ee.getMessage());
					result = null;
				}
			}	
		return result;
	}
	
	
	
	
	
	public boolean reconnectMDB(){
		logger.warn("内存数据库现在不可用，需要重连数据库开始重连内存数据库操作！");
		// Read before the old client is closed, so the new client can select the same database
		// that was in use.
		long memorydbid = memorydb.getDB();//重连后仍使用原来选择的库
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
		String memorydbhostip = staticparameter.getValue("memorydbhostip", "127.0.0.1");
		int memorydbport = staticparameter.getIntValue("memorydbport", 6379);
		String memorydbpassword = staticparameter.getValue("memorydbpassword", "");
		memorydb = new Jedis(memorydbhostip, memorydbport);
		try{
			memorydb.connect();
			// Here auth is sent after connect. A failed auth is only logged, so the method can
			// still return true.
			if(memorydbpassword.length()>0){
				try{
					memorydb.auth(memorydbpassword);
				}catch(Exception e){
					logger.warn("链接安全内存数据库验证身份时异常："+e.getMessage());
				}
			}
			// True is returned only if both connect and select succeed; any failure there returns
			// false and leaves the new, possibly unconnected client in place.
			memorydb.select((int)memorydbid);
			logger.info("重连内存数据库"+memorydbhostip+"成功!");
			return true;
		}catch(Exception e){
			logger.warn("重连内存数据库"+memorydbhostip+"时异常："+e.getMessage());
			return false;
		}
	}
	/**
	 * The prefix goes straight into a KEYS glob pattern, so any * ? or [ in it act as wildcards.
	 * On failure the client is reconnected but the call is not retried, and null is returned.
	 */
	public Set<String> keys(String prefix){
		try {
			return memorydb.keys(prefix+"*");
		}catch(Exception e){
			logger.warn("内存数据库模糊查询异常："+e.getMessage());
			reconnectMDB();
		}
		return null;
	}
}
