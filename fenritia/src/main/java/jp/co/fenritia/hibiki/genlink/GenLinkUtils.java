package jp.co.fenritia.hibiki.genlink;

/**
 * utility class with a few static utility methods 
 * for now it makes it easy to use MyMap with 
 * fluent api
 */
public class GenLinkUtils {

	 /**
	  * create a new Map that simplifies adding further items and 
	  * adds these items with a fluid api.
	  * 
	  * @return  a new MyMap containing no items
	  */
	 public static MyMap Attribs () {
		 // Each call returns a new, empty MyMap.
		 return new MyMap () ; 
	}
	

	
}
