/*
 * Keeps parsed items in one static list shared by the whole program, which callers fill with add,
 * read by index with get and reset with clear.
 */
package app.barcode;

import java.util.ArrayList;

public class ContentList {

	private static ArrayList<BarcodeContent> contents = new ArrayList<BarcodeContent>();
	
	public static int add(BarcodeContent item){
		contents.add(item);
		return contents.size();
	}
	
	public static void clear(){
		contents.clear();
	}
	
	/**
	 * 取条码内容，从0开始
	 */
	public static BarcodeContent get(int i){
		if(contents.size() == 0){
			return null;
		}
		// An index equal to the size returns null, for example i=2 with two items.
		if(i + 1 > contents.size()){
			return null;
		}
		return contents.get(i);
	}
	
	public static int size(){
		return contents.size();
	}
	
}
