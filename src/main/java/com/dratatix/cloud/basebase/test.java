/*
 * Prints two values read through staticparameter, each falling back to "1", then a start marker;
 * main never calls testtest.
 */
package com.dratatix.cloud.basebase;

public class test {
	public static void main(String[] args) {
		
		
		String process = staticparameter.getValue("processname", "1");
		System.out.println(process);
		String process1 = staticparameter.getValue("process", "1");
		System.out.println(process1);
		testlog();
	}
	public static void testlog(){
		System.out.println("start testlog");
	}
	public static void testtest(){
		int j = 0;
		int[] ii = new int[100];
		for(int i = 0;i<100;i++){
			ii[i] = 0;
		}
	
		for(int i = 0;i<100;i++){
			if(i%2==0){
				ii[i]=1;
			}
		}
		
		for(int i = 0;i<100;i++){
			if(i%3==0){
				ii[i]=1-ii[i];
			}
		}
		
		// Evens are set to 1 and multiples of 3 then flip, so zeros are odd non-multiples of 3
		// (33) plus multiples of 6 (17), and 50 is printed.
		for(int i = 0;i<100;i++){
			if(ii[i]==0){
				j++;
			}
		}
		System.out.println(j);
		
	}
	
}
