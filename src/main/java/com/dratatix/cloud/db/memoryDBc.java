/*
 * Wraps one Jedis connection to a Redis server that has a primary and a standby host, both read
 * from staticparameter settings. The constructor connects to the primary and reads the "Master"
 * key to choose the active host. It writes the primary as Master when the key is absent, and moves
 * to the standby when Master names the standby, when the write fails with a READONLY error, or
 * when the primary cannot be reached. Most data methods run their command once and, on any
 * exception, call reconnectMDB, which swaps hosts according to hostip, then retry once. The
 * memorydb connection and hostip are mutable state shared by every method, so all users of one
 * instance share its failover.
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
 * 内存数据库管理类－MemoryDB
 *
 */

public class memoryDBc{
	/**
	 *  内存数据库对象
	 */
	public Jedis memorydb;
	/**
	 * Static, so one logger serves every instance.
	 */
	static Logger logger=loglog.getLogger(memoryDB.class);//日志
	String memorydbhostipm=staticparameter.getValue("memorydbhostipm","127.0.0.1");//内存数据库主机IP
	String memorydbhostips;//内存数据库备机IP
	/**
	 * Holds the address the current connection targets; reconnectMDB tests it by substring against
	 * both host addresses to decide which host to switch to.
	 */
	String hostip;	//内存数据库当前连接的IP
	/**
	 *   内存数据库端口（主）
	 */
	int memorydbportm=staticparameter.getIntValue("memorydbportm",2181);//内存数据库主机端口号
	/**
	 *   内存数据库端口（备）
	 */
	int memorydbports;//内存数据库备机端口号
	
	/**
	 * 构造方法，判断当前连接状态，并相应的切换AB
	 */
	public memoryDBc()
	{    
		// If both standby settings fall back to their defaults, the standby equals the primary,
		// and every switch reconnects to the same server.
		memorydbhostips=staticparameter.getValue("memorydbhostips","127.0.0.1");
		memorydbports=staticparameter.getIntValue("memorydbports", 2181);
		/**
		 *  连接内存数据库主机
		 */
		hostip=memorydbhostipm;
		try {
			// A failure here is only logged; the isConnected test below then decides whether to
			// read Master or to go straight to the standby.
			memorydb = new Jedis(memorydbhostipm,memorydbportm);
		    memorydb.connect();
		    if(memorydb.isConnected()) logger.info("连接内存数据库"+memorydbhostipm+"成功");
		    else
		    logger.error("连接内存数据库"+memorydbhostipm+"失败，请尽快检查");
		} catch (Exception e) {
			logger.error("创建config Master内存数据库对象memorydbm异常："+e.getMessage());
		}
		
		/**
		 * 尝试读取内存数据库config 的Master配置
		 */
		if(memorydb.isConnected())
		{   logger.debug("1");
		    try
		    {
		    	// The "Master" key on the primary records which host should serve clients; null
		    	// means the key is absent.
		    	hostip=memorydb.get("Master");
		    	logger.debug("11");
		 	    logger.debug("Master is "+hostip);
			    if(hostip==null)
			    {
			    	logger.debug("111");
			    	try
			    	{
			    		// No Master recorded yet, so the primary claims the role by writing its
			    		// own address.
			    		memorydb.set("Master", memorydbhostipm);//设置当前主机为主数据库
			    		logger.info("内存数据库无Master的值，设置为"+memorydbhostipm);
			    		hostip=memorydbhostipm;
			    	}catch(Exception e)
			    	{
			    		logger.warn("memorydb设置Master异常："+e.getMessage());
			    	// A READONLY error means the primary refuses writes, so the connection moves
			    	// to the standby instead of retrying the primary.
			    	if(e.getMessage().indexOf("READONLY")>=0)//只读错误时切换至备机
			    		{
			    		  try
			    		  { memorydb.quit();//当连接已断开的情况下无法退出，此时出现异常，直接抛弃即可
			    		    memorydb.disconnect();
			    		  }catch(Exception e1)
			    		  {
			    			  logger.warn("memorydb退出异常");
			    		  }
			    		  logger.info("开始切换内存数据库...");
			    		  memorydb=new Jedis(memorydbhostips,memorydbports);
			    		  try
			    		  {
					    		 hostip=memorydbhostips;
			     		         memorydb.connect();
			    			     logger.info("切换内存数据库"+hostip+"成功");
			    		  }catch(Exception e2)
			    		  {
			    			  logger.warn("切换内存数据库"+hostip+"异常");
			    		  }
			    		}else
			    		{
			    			 //不是read only错误，直接报错重连即可
			    			 try{
			    			      // Any other write error keeps the primary and only reconnects to
			    			      // it.
			    			      hostip=memorydbhostipm;
			    		          memorydb.connect();
			    		          logger.info("重连内存数据库"+hostip+"成功");
			    		     }catch(Exception e2){
			    		        	logger.warn("重连内存数据库"+hostip+"异常"+e2.getMessage());
			    		     }
			    		}
			    	}
			    }else
			    {
			    	logger.debug("112");
			    	// Matching uses indexOf, so a Master value that contains an address counts as
			    	// a match. When the primary and standby share an address, both tests pass and
			    	// the connection is rebuilt to that same address.
			    	if(hostip.indexOf(memorydbhostipm)>=0)
			    	{
			    		logger.info("内存数据库"+hostip+"链接成功！");
			    	}
			    	
			    	// Master names the standby, so the primary connection is closed and replaced
			    	// by one to the standby.
			    	if(hostip.indexOf(memorydbhostips)>=0)//Master指向备机时切换至备机
			    	{
			    		try
			    		{
			    		  try
				    		  { memorydb.quit();//当连接已断开的情况下无法退出，此时出现异常，直接抛弃即可
				    		  }catch(Exception e1)
				    		  {
				    			  logger.warn("memorydb退出异常"+e1.getMessage());
				    		  }
				    		  memorydb.disconnect();
			    		}catch(Exception e2)
			    		{
			    			logger.warn("内存数据库disconnect异常"+e2.getMessage());
			    		}
			    		
			    		logger.info("开始切换内存数据库...");
			    		  memorydb=new Jedis(memorydbhostips,memorydbports);
			    		  try
			    		  {
					    		 hostip=memorydbhostips;
			     		         memorydb.connect();
			    			     logger.info("切换内存数据库"+hostip+"成功");
			    		  }catch(Exception e2)
			    		  {
			    			  logger.warn("切换内存数据库"+hostip+"异常"+e2.getMessage());
			    		  }
			    		
			    		
			    	}
			    	
			    }
			    
		    }catch(Exception e)//连接异常
		    {logger.debug("12");
		    	// Any exception while reading Master is treated as an unreachable primary, and the
		    	// connection falls over to the standby.
		    	logger.warn("内存数据库"+hostip+"读异常");//证明连接不通
		     	
		    	try{
		    	try{
		    	memorydb.quit();
		    	}catch(Exception e1)
		    	{
		    		logger.warn("memorydb退出异常"+e1.getMessage());
		    	}
		    	memorydb.disconnect();
		    	}catch(Exception e2)
		    	{
		    		logger.warn("memorydb清除异常");
		    	}
		    	logger.info("开始切换内存数据库...");
		    	memorydb=new Jedis(memorydbhostips,memorydbports);
		    	try
		    	{
		    		hostip=memorydbhostips;
		    	    memorydb.connect();
		    	    logger.info("切换内存数据库"+hostip+"成功");
		    	}catch(Exception e2)
		    	{
		    		logger.warn("切换内存数据库"+hostip+"异常");
		    	}
		    	
		     	
		    }
		}else   //连接异常
		{
			// The first connect did not succeed, so Master is not read and the standby is used
			// directly.
			logger.debug("2");
			logger.info("开始切换内存数据库...");
			memorydb=new Jedis(memorydbhostips,memorydbports);
			try
			{
				hostip=memorydbhostips;
				memorydb.connect();
				logger.info("切换内存数据库"+hostip+"成功");
			}catch(Exception e)
			{
				logger.warn("切换内存数据库"+hostip+"异常");
			}
			
		}
	}
	/**
	 * Closes the connection and nulls memorydb when the object is finalised; quit and disconnect
	 * failures are only logged.
	 */
	@Override
	public void finalize()
	{
		logger.info("memoryDB terminate!");
		try
		{ 
			try{
			      memorydb.quit();
			}catch(Exception e)
			{
				logger.warn("MemoryDB对象结束时，清除memorydb出现异常!"+e.getMessage());
			}
			memorydb.disconnect();
			
		}catch(Exception e)
		{
		   logger.warn("MemoryDB对象结束时，清除memorydb出现异常!"+e.getMessage());
		}
		memorydb=null;	
	}
	
	/**
	 * 内存数据库选择指定的DBID
	 * @param dbid
	 */
	public void select(int dbid)
	{   //内存数据库最多支持16个分区
		// Redis has 16 databases (0 to 15) in its default configuration; an out-of-range id is
		// only logged and nothing is selected.
		if((dbid<0)||(dbid>15))
		{
			logger.error("内存数据库可以选择的dbid需不小于0且大于15");
			return;
		 }
		// When disconnected, the id is stored on the client with setDb so it is selected once the
		// connection opens, as the inline note says.
		try
		{   if(memorydb.isConnected())
			{   memorydb.select(dbid);
				logger.info("内存数据库后选择了dbid成功");
		    }else memorydb.getClient().setDb(dbid);//连接后再选择
		}catch(Exception e)
		{   logger.warn("选择内存数据库dbid时出现异常："+e.getMessage());
			// The select is retried only when reconnectMDB reports that a connection was made.
			if(reconnectMDB())
			{
				try
				{
					memorydb.select(dbid);
				    logger.info("重连内存数据库后重新选择了dbid成功");
				}catch(Exception e1){
					logger.warn("重连内存数据库后重新选择了dbid操作失败！");
				}
			}else
			{   logger.warn("内存数据库重连失败，请尽快核查");
			}
		}
	}
	
	/**
	 * 内存数据库增添记录
	 * @param key  key值
	 * @param value value值
	 * @return 操作结果
	 */
	public String add(String key,String value)
	{
		String str=null;
		try
		{
			// set returns the server reply; str stays null when both attempts fail or the
			// reconnect fails.
			str= memorydb.set(key, value);
		}catch(Exception e)
		{
			logger.warn("向内存数据库增加记录异常："+e.getMessage());
			if(reconnectMDB())
			{
			  try
			  { 
				str= memorydb.set(key, value);
			  }catch(Exception e1){
				logger.error("重连数据库后再次向内存数据库增加记录异常："+e1.getMessage());
			  }
			}else
			{
				logger.warn("内存数据库重连失败！");
				str=null;
			}
		}
		return str;
	}
	
	/**
	 * 内存数据库查询记录
	 * @param key  key值
	 * @return value值
	 */
	public String get(String key)
	{
		String str=null;
		try
		{
			str= memorydb.get(key);
		}catch(Exception e)
		{
			logger.debug("key="+key);
			logger.warn("内存数据库查询记录异常："+e.getMessage());
			// The result of the reconnect is ignored; the retry runs either way.
			reconnectMDB();
			try
			{
				str= memorydb.get(key);
			}catch(Exception e1)
			{
				logger.warn("重连内存数据库后查询记录异常："+e1.getMessage());
			    // A missing key gives null, so this sentinel lets callers tell a failed read apart
			    // from an absent key.
			    str="ERRORERROR";	
			}
			
		}
		return str;
	}
	
	/**
	 * 内存数据库删除记录
	 * @param key  key值
	 * @return 操作结果
	 */
	public Long del(String key)
	{
		// del returns the number of keys removed (0 or 1), or -1 when the retry also fails.
		Long returnvalue=null;
		try
		{	returnvalue= memorydb.del(key);	
		}catch(Exception e)
		{   logger.debug("key="+key);
			logger.warn("删除记录异常："+e.getMessage());
			reconnectMDB();
			try
			{  returnvalue= memorydb.del(key);	
			}catch(Exception e1)
			{   logger.warn("内存数据库重连后删除记录异常："+e1.getMessage());
				returnvalue=-1L;	
			}
		}
		return returnvalue;
	}
	
	/**
	 * 内存数据库保存记录
	 * @return 操作结果
	 */
	public String save()
	{
		String str=null;
		try
		{
			// Returns null without sending anything when not connected. The retry below sits
			// outside any try, so a second failure propagates to the caller.
			if(! memorydb.isConnected()) return null;
			str= memorydb.save();
		}catch(Exception e)
		{
			logger.warn("内存数据库保存记录异常："+e.getMessage());
			reconnectMDB();
			if( memorydb.isConnected())
			{str= memorydb.save();
			}else
			{logger.warn("内存数据库保存记录异常重连失败，保存记录失败");
			str=null;
			}
		}
		return str;
	}
	
	/**
	 * 内存数据库更新记录
	 * @param key　key值
	 * @param value value值
	 * @return 操作结果
	 */
	public String update(String key,String value)
	{
		String str=null;
		try
		{
			// Delete then set are two separate commands, not atomic; a failure between them leaves
			// the key absent until the retry runs.
			memorydb.del(key);
		    str= memorydb.set(key, value);
		}catch(Exception e)
		{   logger.debug("key="+key+";value="+value);
			logger.warn("内存数据库更新记录异常："+e.getMessage());
			reconnectMDB();
			try
			{
				memorydb.del(key);
			    str= memorydb.set(key, value);
			}catch(Exception e1)
			{
				logger.warn("内存数据库不能连接，更新记录失败："+e1.getMessage());
				str=null;
			}
		}
		return str;
	}
	
	/**
	 * 内存数据库根据key值增添数据值
	 * @param key  key值
	 * @param step 添加的数据值
	 * @return 操作结果
	 */
	public Long incrby(String key,int step)
	{   Long ret;
		try
		{
			// INCRBY treats a missing key as 0. For example, with the key absent and step 5, the
			// result is 5. The method returns -1 if the retry fails.
			ret=memorydb.incrBy(key, step);
		}catch(Exception e)
		{   logger.debug("key="+key+" : "+"step="+step);
			logger.warn("incrb操作异常："+e.getMessage());
			reconnectMDB();
			try
			{
				ret=memorydb.incrBy(key, step);
			}catch(Exception e1)
			{
				logger.warn("重连数据库后incrb操作异常："+e1.getMessage());
				ret=-1L;
			}
		}
		
		return ret;
	}
	
	/**
	 * 内存数据库返回当前系统时间，按yyyymmddhhmiss格式
	 * @return  时间
	 */
	public String currentTime()
	{   long timestamp=System.currentTimeMillis();
		Date date=new Date(timestamp);
		// Fourteen digits, matching the "yyyymmddhhmiss" input of getTime. For example, 14:05:09
		// gives the time part "140509".
		SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(date);
	}
	
	/**
	 * 内存数据库，设置指定key值的失效时间
	 * @param key  key值
	 * @param seconds 失效时间
	 * @return  Long 失效时间
	 */
	public long expire(String key,int seconds)
	{
		try
		{
			// Returns 1 when the timeout was set and 0 when the key does not exist.
			return memorydb.expire(key, seconds);
		}catch(Exception e)
		{
			logger.debug("key="+key+";seconds="+seconds);
			logger.warn("失效操作异常："+e.getMessage());
			reconnectMDB();
			try
			{
				return memorydb.expire(key, seconds);
			}catch(Exception e1)
			{
				logger.warn("重连内存数据库后失效操作异常："+e1.getMessage());
				return -1;
			}
		}
	
	}
	
	/**
	 * 重连当前内存数据库，若不能重连就切换至另一台数据库
	 * @return  操作结果
	 */
  public boolean reconnectMDB()
  {   logger.warn("内存数据库"+hostip+"连接正常，操作异常，需切换内存数据库！");
	  // The current database index is captured so that the new connection selects the same
	  // database through setDb before it connects.
	  long dbid=memorydb.getDB();//切换后仍使用原来选择的库
	  // The link looks up but a command failed, so this host is treated as faulty and the
	  // connection switches to the other one.
	  if(memorydb.isConnected())//当前反映为已连接
	  {
		  logger.debug("1");
		  logger.warn("内存数据库"+hostip+"连接正常，操作异常，需切换内存数据库！");
		  try
		  { try{
		       memorydb.quit();//尝试退出
		       }catch(Exception e1)
		       {
		       		logger.warn("memorydb退出异常"+e1.getMessage());
		       }
			   memorydb.disconnect();//强制断开
		  }catch (Exception e2)
		  {
			logger.warn("内存数据库disconnect异常"+e2.getMessage());
		  }
	  logger.info("开始切换内存数据库...");
	  // The primary is tested first. If hostip matches neither address, no new object is made, and
	  // the old client is reconnected to the same host.
	  if(hostip.indexOf(memorydbhostipm)>=0)
		  {
		    memorydb=new Jedis(memorydbhostips,memorydbports);
		    hostip=memorydbhostips;
		  }
	  else if(hostip.indexOf(memorydbhostips)>=0)
		  {
			memorydb=new Jedis(memorydbhostipm,memorydbportm);
		    hostip=memorydbhostipm;
		  }
	  
	  try
	  {
		  memorydb.getClient().setDb(dbid);
		  memorydb.connect();
		  logger.info("切换内存数据库"+hostip+"成功");
		  return true;
	  }catch (Exception e)
	  {
		  logger.warn("切换内存数据库"+hostip+"异常"+e.getMessage());
		  return false;
	  }
	  
	  }else//当前反映为未连接
	  {
		  logger.debug("2");
		  try
		  { 
		    // When the link is already down, a plain reconnect to the same host is tried first;
		    // the hosts are switched only if it fails.
		    memorydb.connect();//尝试重连
		    logger.info("重连内存数据库"+hostip+"成功");
		    return true;
		  }catch(Exception e)
		  {
			  logger.warn("重连内存数据库"+hostip+"失败"+e.getMessage());
			  //尝试切换内存数据库
			  logger.info("开始切换内存数据库...");
			  try
			  {
				  try{
				     memorydb.quit();//尝试退出
				  }catch(Exception e1)
				  {
				     logger.warn("memorydb退出异常"+e1.getMessage());
				  }
                  memorydb.disconnect();//强制断开
			  }catch (Exception e2)
			  {
			    logger.warn("内存数据库disconnect异常"+e2.getMessage());
			  }
			  
			  if(hostip.indexOf(memorydbhostipm)>=0)
			  {
				  memorydb=new Jedis(memorydbhostips,memorydbports);
				  hostip=memorydbhostips;
			  }
			  else if(hostip.indexOf(memorydbhostips)>=0)
			  {
				  memorydb=new Jedis(memorydbhostipm,memorydbportm);
				  hostip=memorydbhostipm;
			  }
		    
			  try
			  {memorydb.getClient().setDb(dbid);
			   memorydb.connect();
			   logger.info("切换内存数据库"+hostip+"成功");
			   return true;
			  }catch(Exception e1)
			  {   logger.warn("切换内存数据库"+hostip+"异常"+e1.getMessage());
			      return false;
			  }
		  }
		 
	  }  
  }
	
	/**
	 * 内存数据库设置指定key值的再指定时间的失效时间
	 * @param key  key值
	 * @param expiretime 失效时间
	 * @return 操作结果
	 */
	public long expireAt(String key,long expiretime)
	{
		try
		{
		     // Redis reads expiretime as Unix time in seconds, while getTime returns milliseconds.
		     return memorydb.expireAt(key, expiretime);
		}catch(Exception e)
		{
			logger.debug("设置指定失效时间："+key+":" +expiretime);
			logger.warn("设置指定失效时间操作失败："+e.getMessage());
			reconnectMDB();
			try
			{
			   return  memorydb.expireAt(key, expiretime);
			}catch(Exception e1)
			{
				logger.warn("设置指定失效时间操作失败："+e1.getMessage());
				return -1;
		    }
		}
	}
	/**
	 * 返回当前内存数据库的连接状态
	 * @return  操作结果
	 */
	public boolean isConnected()
	{
		// Reports the local socket state of the Jedis client; no command is sent to the server.
		return memorydb.isConnected();
	}

	/**
	 * 按指定的类型或格式，把字符串转换成long类型的毫秒时间
	 * @param datetime　需要转换的时间
	 * @param type 需要转换的时间的类型或格式
	 * @return  操作结果
	 */
	public long getTime(String datetime,String type)
	{
		
		int year=0;
		int month=0;
		int day=0;
		int hour=0;
		int minute=0;
		int second=0;
		long ll = 0;
		//按时间表达式输入
		if(type.equals("yyyy-mm-dd hh:mi:ss"))
		{
		    String[] str1=datetime.split(" ");
		    String[] str2=str1[0].split("-");
		    year=Integer.parseInt(str2[0]);
		    month=Integer.parseInt(str2[1]);
		    day=Integer.parseInt(str2[2]);
		    String[] str3=str1[1].split(":");
		    hour=Integer.parseInt(str3[0]);
		    minute=Integer.parseInt(str3[1]);
		    second=Integer.parseInt(str3[2]);
		    
		 }
		//按时间缩写输入
		if(type.equals("yyyymmddhhmiss"))
		{
			// Fixed offsets assume at least 14 digits; shorter input throws
			// StringIndexOutOfBoundsException.
			year=Integer.parseInt(datetime.substring(0, 4));
		    month=Integer.parseInt(datetime.substring(4, 6));
		    day=Integer.parseInt(datetime.substring(6, 8));
		    hour=Integer.parseInt(datetime.substring(8, 10));
		    minute=Integer.parseInt(datetime.substring(10, 12));
		    second=Integer.parseInt(datetime.substring(12, 14));
		}
		
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so a parsed "07" becomes 6. The default time zone
		// applies, and clearing milliseconds makes the result a whole second.
		calendar.set(year,month-1,day,hour,minute,second);
		calendar.set(Calendar.MILLISECOND, 0);
		ll= calendar.getTimeInMillis();
		
		return ll;
	}
	
	public Set<String> keys(String prefix){
		try{
    		// KEYS with prefix plus "*" scans the whole keyspace, and glob characters in prefix
    		// are not escaped. On failure it reconnects but returns null without retrying.
    		Set<String> keys =  memorydb.keys(prefix+"*");
    		return keys;
    	}catch(Exception e){
    		logger.warn("内存数据库模糊查询异常："+e.getMessage());
    		reconnectMDB();
    		return null;

    	}
	}
    

}
