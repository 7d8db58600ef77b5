/*
 * Holds manual checks run from main, which calls only testdata1, a file comparison that needs no
 * Redis. The other methods drive client classes from this package against a live server and print
 * what they read. getvalue is a standalone string parser.
 */
package com.dratatix.cloud.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class testMDB {
	
	
	
	public static void main(String [] args){
		testdata1();
	}
	
	public static void tt(){
		
		memoryDB m = new memoryDB();
		
		// These keys contain non-ASCII characters, so the lookup depends on how the client encodes
		// strings.
		System.out.println(m.get("CJG:2青B63706"));
		System.out.println(m.get("GJ:2鲁AT1234"));
		System.out.println(m.get("GJ:2陕AT4050"));
		
		
		m.finalize();
		
	}
	
	
	public static void testlist(){
		memoryDB1 m = new memoryDB1();
		m.memorydb[0].rpush("list","1");
		m.memorydb[0].rpush("list","2");
		System.out.println(m.memorydb[0].llen("list"));
		m.finalize();
	}
	
	
	/**
	 * Waits ten seconds, then runs ten million add/get pairs, printing the wall-clock milliseconds
	 * before and after as a crude timing.
	 */
	public static void testdata(){
		
		System.out.println(System.currentTimeMillis());
		try{
			Thread.sleep(10000);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		memoryDBc m = new memoryDBc();
		for(int i=0;i<10000000;i++){
			System.out.println();
			m.add("key"+String.valueOf(i),String.valueOf(i));
			m.get("key"+String.valueOf(i));
			
			
		}
		m.finalize();
		System.out.println(System.currentTimeMillis());
	}
	
	public static void testpassword(){
		
		System.out.println("test password");
		
		memoryDB memorydb = new memoryDB();
		System.out.println(memorydb.get("key1"));
		
	}
	public static void testredis(String redishost , String key ,String value){
		
		System.out.println("Second ,connect by Self-define-redis-class");
		memoryDB memorydb = new memoryDB();
		String added = memorydb.add("104,266863,201306142154,A,11865229", "D,D,S,E,G,113,cbecb,1,266863,gdebfebfde");
		String fetched = memorydb.get("104,266863,201306142154,A,11865229");
		System.out.println(added+fetched);
		memorydb.add(key+"2", value+" connect by self-define-redis-class");
		
	}
    /**
     * Prints the key right after setting a one-second expiry, then after 0.5 s and 1.5 s, to show
     * the value disappearing.
     */
    public static void expiretest(){
        memoryDB memorydb = new memoryDB();
        System.out.println("测试expire");
        memorydb.add("expiretest", "one second");
        memorydb.expire("expiretest", 1);
        System.out.println("expiretest:"+memorydb.get("expiretest"));
        try{
        	Thread.sleep(500);
            System.out.println("休眠500ms");
            System.out.println("expiretest:"+memorydb.get("expiretest"));
        }catch(Exception e){
        	e.printStackTrace();
        }
        try{
        	Thread.sleep(1000);
            System.out.println("再休眠500ms");
            System.out.println("expiretest:"+memorydb.get("expiretest"));
        }catch(Exception e){
        	e.printStackTrace();
        }
        System.out.println("测试expireAt");
        memorydb.add("expiretest", "At currenttime after 1 second");
        System.out.println("expiretest:"+memorydb.get("expiretest"));
        // expireAt takes Unix seconds, so milliseconds are divided by 1000; the key should outlive
        // the 0.5 s check but not the later 2.5 s one.
        memorydb.expireAt("expiretest", System.currentTimeMillis()/1000+2);
        try{
        Thread.sleep(500);
        System.out.println("休眠500ms");
        System.out.println("expiretest:"+memorydb.get("expiretest"));
        }catch(Exception e){
        	e.printStackTrace();
        }
        try{
        Thread.sleep(2000);
        System.out.println("再休眠2000ms");
        System.out.println("expiretest:"+memorydb.get("expiretest"));
    }catch(Exception e){
    	e.printStackTrace();
    }
    try{
    	Thread.sleep(1000);
        System.out.println("再休眠1000ms");
        System.out.println("expiretest:"+memorydb.get("expiretest"));
    }catch(Exception e){
    	e.printStackTrace();
    }
    }
    
    
 

 /**
  * Returns the text between tag1 and tag2, both searched from the start of tag; the text runs to
  * the end of msg when tag2 is absent. Example: msg "A:=5;B", tag "A", tag1 "=", tag2 ";" gives
  * pos0 0, pos1 2, pos2 4, value "5".
  */
 public static String getvalue(String msg,String tag, String tag1 ,String tag2){
 	String strnull = "";
 	if(msg == null) return strnull;
 	if(tag == null) return strnull;
 	if(tag1 == null) return strnull;
 	if(tag2 == null) return strnull;
 	int pos0 = msg.indexOf(tag);
 	int pos1 = msg.indexOf(tag1,pos0);
 	
 	
 	// pos1 of 0 is also rejected; it can only occur when tag itself starts at 0 and tag1 matches
 	// there.
 	if(pos0 < 0 || pos1 <= 0)
 		return strnull;
 	int pos2 = msg.indexOf(tag2,pos0);
 	if(pos2 >= 0 && pos2 < pos1)//tag1不在tag与tag2之间
 		return strnull;
 	String akey = null;
 	String value = null;
 	if(pos2<0) 
 	{
 		pos2 = msg.length();
 		akey =  msg.substring(pos0,pos2); 
 		// Skips exactly one character after tag1's start, so tag1 is assumed to be a single
 		// character.
 		value = msg.substring(pos1+1,pos2);
 	}
 	else
 	{
 		akey =  msg.substring(pos0,pos2+tag2.length());
 		if((pos1+1) == pos2)  //号码为空
 			value = msg.substring(pos1+1,pos2);
 		else
 			value = msg.substring(pos1+1,pos2);
 	}
 	return value;
 }
 
 /**
  * Prints each line of file1 that does not appear as a substring of any line of file2. file2 is
  * reopened and read in full for every file1 line.
  */
 public static void testdata1(){
	 File file1 = new File("d:\\2");
	 File file2 = new File("d:\\1");
     
	     BufferedReader reader = null;
	     try {
	         System.out.println("以行为单位读取文件内容，一次读一整行：");
	         reader = new BufferedReader(new FileReader(file1));
	         String tempString = null;
	         // 一次读入一行，直到读入null为文件结束
	         while ((tempString = reader.readLine()) != null) {
	        	 String tempString1 = null;
	        	 boolean state = false;
	        	 BufferedReader reader1 = new BufferedReader(new FileReader(file2));
	        	 while ((tempString1 = reader1.readLine()) != null) {
	        	 // An empty line from file1 matches at index 0, so it is never printed while file2
	        	 // has at least one line.
	        	 if(tempString1.indexOf(tempString)>=0)
	        	 {
	        		 state = true;
	        	 }
	        	 } 
	        	 reader1.close();
        		 if(!state)
        		 {
        			 System.out.println(tempString); 
	        		 
        		 }
	             
	         }
	         reader.close();
	     } catch (IOException e) {
	         e.printStackTrace();
	     } finally {
	         if (reader != null) {
	             try {
	                 reader.close();
	             } catch (IOException e1) {
	             }
	         }
	     }
 }
}
