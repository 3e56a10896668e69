/*
 * Read-only view of one generation of the organization accounts, giving its id, title, note, apply
 * date and status; Status maps each state to a stored integer code.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration;

import java.util.Date;

/**
 * 組織情報IseAccountの世代
 * 
 *
 */
public interface AccountGeneration {
	
	public static enum Status{
		
		NEW(0),
		//現在の組織
		ACTIVE(1),
		//公開準備中、公開中でない、これから使われる組織
		READY(2),
		//旧組織
		COLD(3),
		DISABLE(9);
		
		private int ord;
		
		private Status(int order){
			ord = order;
		}
		
		public int getOrd(){
			return ord;
		}
		
		/**
		 * Linear search by code: 3 gives COLD, and 5 throws IllegalArgumentException.
		 */
		public static Status fromInt(int ord){
			for(Status v : Status.values()){
				if(v.ord == ord) return v;
			}
			throw new IllegalArgumentException("Not valid ord number:"+ ord);
		}
	}
	
	public int getId();
	
	public String getTitle();
	
	public String getNote();
	
	public Date getApplyDate();
	
	public Status getStatus(); 
}
