/*
 * Carries one page's result from the background task to its completion handler: page number,
 * output file name and native status, where a negative status means failure.
 */
package com.TalmeLia;

public class PageImageInfo {
	private Integer pageNo;
	private String pageFileName;
	private int isFailed;
	
	public Integer getPageNo() {
		return pageNo;
	}
	public void setPageNo(Integer pageNo) {
		this.pageNo = pageNo;
	}
	public String getPageFileName() {
		return pageFileName;
	}
	public void setPageFileName(String pageFileName) {
		this.pageFileName = pageFileName;
	}
	public int getFailed() {
		return isFailed;
	}
	public void setFailed(int isFailed) {
		this.isFailed = isFailed;
	}
	

}
