/*
 * Builds one printable item from a JSON object. The constructor reads each field. For barcode
 * types it also turns the size and height codes into pixel values and writes the bitmap file at
 * once, keeping its path in url. Callers then read the item through getResult, getTypeCode,
 * getAlignment and getFontSize, which map the type and position strings to fixed integer codes.
 */
package app.barcode;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.bitmap.BitmapCodeWriter;
import app.config.TransConst;
import app.log.Logger;

public class BarcodeContent {

	private String contentType = "";//内容类型
	/**
	 * Holds the raw size code from JSON until the constructor runs; for one-dimension it becomes a
	 * pixel width, for two-dimension a pixel side, so later reads see pixels.
	 */
	private Integer size;//大小
	private String content;//内容
	private String position;//位置，居左（left）居中（center）居右（right）
	private int offset;//偏移位置
	private int bold;//加粗（1）还是不加粗(0)
	private int italic;//倾斜（1）还是不倾斜（0）
	/**
	 * For one-dimension the constructor replaces the 1 to 3 code with 70, 90 or 110 pixels.
	 */
	private int height;//高度，1、2、3
	private String url;//图片、一维码或二维码的文件路径

	/**
	 * Only exactly 1 counts as bold, so a value of 2 gives false.
	 */
	public boolean isBold(){
		return this.bold == 1 ? true : false;
	}

	public boolean isItalic(){
		return this.italic == 1 ? true : false;
	}

	/**
	 * Text items give their own text, while image and barcode items give the file path set in the
	 * constructor; an unknown type falls back to content.
	 */
	public String getResult(){
		if(this.contentType.equals("txt")){
			return this.content;
		} else if(this.contentType.equals("jpg")){
			return this.url;
		} else if(this.contentType.equals("one-dimension")){
			return this.url;
		} else if(this.contentType.equals("two-dimension")){
			return this.url;
		}
		return this.content;
	}

	/**
	 * Any type outside the four known strings, for example "png", gives 0.
	 */
	public int getTypeCode() {
		if(this.contentType.equals("txt")){
			return 1;
		} else if(this.contentType.equals("jpg")){
			return 2;
		} else if(this.contentType.equals("one-dimension")){
			return 3;
		} else if(this.contentType.equals("two-dimension")){
			return 4;
		}
		return 0;
	}

	/**
	 * 获取图片路径	目前是固定的	文件路径+指定文件名
	 */
	public String getJpgPath(String content){
		return TransConst.dirPath + "jpg.bmp";
	}
	
	/**
	 * 根据左右居中获取对齐类型代码	如果没有匹配到，则居左对齐
	 */
	public int getAlignment(){
		// Matching uses endsWith, so a value such as "align-center" also gives 6.
		if(this.position.endsWith("left")){
			return 5;
		} else if(this.position.endsWith("center")){
			return 6;
		} else if(this.position.endsWith("right")){
			return 7;
		}
		return 5;
	}

	/**
	 * 获取字体大小	1~3	小中大
	 * 只有文本才获取这个	其他类型的图片、二维码、一维码大小另计算
	 */
	public int getFontSize(){
		// Codes 1, 2 and 3 map to 16, 24 and 36; any other number, for example 20, passes through
		// unchanged.
		if(this.contentType.equals("txt")){
			if(this.size == 1){ return 16; }
			else if(this.size == 2){ return 24; }
			else if(this.size == 3){ return 36; }
			return this.size;	//其他自定义大小
		} else {	//一维码、二维码、图片
			// For barcodes this is the pixel value the constructor already stored, not the
			// original code.
			return this.size;
		}
	}


	public String writeOneDimension(String content,int width,int height){
		// Writes the barcode bitmap to ywm.bmp under TransConst.dirPath and returns that path; on
		// IOException the error is printed and an empty path is returned.
		String imageFile = TransConst.dirPath + "ywm.bmp";
		File file = new File(imageFile);
		try {
			BitmapCodeWriter.writeOneDimension(content, width, height, "ywm.bmp");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return imageFile;
	}

	public String writeTwoDimension(String content,int size){
		// Uses a fixed file name, so each new two-dimension item overwrites the bitmap of the
		// previous one.
		String imageFile = TransConst.dirPath + "ewm.bmp";
		File file = new File(imageFile);
		try {
			BitmapCodeWriter.writeTwoDimension(content, size, "ewm.bmp");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return imageFile;
	}

	public int heightFor(int s) {
		// Maps the height code to pixels, for example 2 gives 90; codes outside 1 to 3 fall back
		// to 70.
		switch (s) {
		case 1:
			return 70;
		case 2:
			return 90;
		case 3:
			return 110;
		default:
			return 70;

		}
	}

	public int widthFor(int s) {
		// Width grows by 112 per step, so 3 gives 336; other codes give 112.
		switch (s) {
		case 1:
		case 2:
		case 3:
			return 112 * s;

		default:
			return 112;
		}
	}

	public int twoDimensionSize(int s) {
		// Codes 1 to 8 step by 24 pixels from 120: 3 gives 120 + 2*24 = 168 and 8 gives 288;
		// anything else gives 120.
		switch (s) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return 120 + (s - 1) * 24;
		default:
			return 120;
		}
	}

	public BarcodeContent(JSONObject json){
		// Each key is read in its own try block, so a missing or mistyped key leaves only that
		// field at its default and the remaining keys still load.
		try {
			this.contentType = json.getString("content-type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.size = json.getInt("size");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.content = json.getString("content");
			Logger.logInfo(BarcodeContent.class,"获取的content为 = " + content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.position = json.getString("position");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.offset = json.getInt("offset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.bold = json.getInt("bold");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.italic = json.getInt("italic");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.height = json.getInt("height");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Starts empty so that txt items and unknown types have a non-null url.
		url = "";
		if (contentType.equals("jpg")) {
			url = getJpgPath(content);
		} else if (contentType.equals("one-dimension")) {
			// Order matters: size and height are converted to pixels before the bitmap is written,
			// and the converted values stay in the fields.
			size = widthFor(size == null ? 0 : size);
			height = heightFor(height);
			String w = String.valueOf(size);
			Logger.logInfo(BarcodeContent.class,"一维码长度为:" + w);
			Logger.logInfo(BarcodeContent.class,"一维码高度为:" + height);
			url = writeOneDimension(content, size, height);
		} else if (contentType.equals("two-dimension")) {
			// size now holds the side length in pixels, which is what the writer receives.
			size = twoDimensionSize(size == null ? 0 : size);
			url = writeTwoDimension(content, size);
		}

		Logger.logInfo(BarcodeContent.class,"content_type:" + contentType);
		String s = String.valueOf(size);
		Logger.logInfo(BarcodeContent.class,"size:" + s);
		Logger.logInfo(BarcodeContent.class,"content:" + content);
		Logger.logInfo(BarcodeContent.class,"position:" + position);
		Logger.logInfo(BarcodeContent.class,"offset:" + offset);
		Logger.logInfo(BarcodeContent.class,"bold:" + bold);
		Logger.logInfo(BarcodeContent.class,"height:" + height);
		Logger.logInfo(BarcodeContent.class,"url:" + url);
	}
	
	
}
