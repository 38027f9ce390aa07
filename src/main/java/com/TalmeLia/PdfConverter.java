/*
 * Public entry point. It checks the document path, builds an ImageConverter, and turns page-range
 * requests into page pushes. The constructor must succeed first: if it returned early, imgConv
 * stays null and every later call reports RESULT_NOT_INITIALIZED through the callback. Results
 * reach the caller through callback. That method receives both the RESULT_ codes and the per-page
 * native status, so Result can also be a negative native code.
 */
package com.TalmeLia;

import android.content.Context;

import java.io.File;

public class PdfConverter {
	
	private String orgDocFileName;
	private String outFileName;
	private Context context;
	private int outputResolution = 300;
	private int outputFunction   = FUNC_CREATE_PNG;
	private ImageConverter imgConv =null;
	public PdfConverterCallback convCallback;
	/**
	 * Incremented on every callback, including error reports, not only on converted pages.
	 */
	private int ConvertedPageNum = 0;
	private int ConvertPageNum = 0 ; 
	
	/*
	 * ファンクション
	 */
	static public int FUNC_CREATE_PNG 			= 0	;	//1ページ PNG生成
	/**
	 * These function codes select both the native render call and the file extension in
	 * CreateImage.
	 */
	static public int FUNC_CREATE_PNG_HIGH_RESO	= 1	;	//1ページ 高解像度で PNG生成
	static public int FUNC_CREATE_JPG 			= 2	;	//1ページ JPG生成
	static public int FUNC_CREATE_JPG_HIGH_RESO	= 3	;	//1ページ 高解像度で JPG生成
	
	/*
	 * Result
	 */
	static public int RESULT_SUCCESS = 0;
	static public int RESULT_INVALID_ARG = 1;
	static public int RESULT_SUCCESS_AND_LAST_PAGE = 2;	
	static public int RESULT_NOT_INITIALIZED = 3;	
	
	
	/*
	 * コンストラクタ
	 */
	public PdfConverter(	PdfConverterCallback callback,	Context _context,	String orgDocFileName ,	String outputImgFilePath,
							int outputResolution,			int outputFunction) {
		this.convCallback = callback;
		// With a null argument the converter stays uninitialized without any report, because
		// imgConv remains null.
		if( callback == null ||  orgDocFileName == null || outputImgFilePath == null ){
			return ;
		}
		
		File pdf = new File(orgDocFileName);		
		this.context = _context;
        this.orgDocFileName = orgDocFileName;
        this.outFileName = outputImgFilePath;
        this.outputResolution = outputResolution;
        this.outputFunction   = outputFunction  ; 
        
        if( !pdf.exists() ){
        	// An invalid path is reported from inside the constructor, before the caller has a
        	// reference to this object.
        	callback(RESULT_INVALID_ARG,0,null);
        	return;
        }
        
        imgConv = new ImageConverter( this, this.context,this.orgDocFileName,outputImgFilePath, 
        							 this.outputResolution,this.outputFunction    ); 
        
    }
    
	/*
	 * 画像生成開始
	 * 引数：開始ページ、終了ページ ※開始と終了が共に0のときは最初から終わりまで実行
	 */
	public void convert(int StartPage, int EndPage) {
		
		if( imgConv == null ) {
			callback(RESULT_NOT_INITIALIZED,0,null);
			return;
		}
		
		// The page count is read only for the whole-document case below.
		int PageNum = imgConv.GetImagePages( this.orgDocFileName, this.outFileName );
		
		// StartPage is pushed first and EndPage down to StartPage+1 after; because it is a stack,
		// pages run StartPage, StartPage+1, ..., EndPage. With StartPage greater than EndPage only
		// StartPage is pushed.
		if ( StartPage != EndPage ) {
			imgConv.RequestCreatePage(StartPage);
			for( int Counter = EndPage; Counter > StartPage; Counter-- ) {
				ConvertPageNum ++;
				imgConv.RequestCreatePage(Counter);
			}
		}else{			
			// Both values at 0 mean the whole document. Page 1 starts right away, then pages from
			// the count down to 2 are pushed, so 4 pages run in the order 1, 2, 3, 4.
			if( StartPage  == 0 ) { // 最初から終わりまで渡す場合は上記逆転ループで実行させるための処理
				imgConv.RequestCreatePage(1);
				for( int Counter = PageNum; Counter > 1; Counter-- ) {
					ConvertPageNum ++;
					imgConv.RequestCreatePage(Counter);
				}
			}else{
				this.ConvertPageNum ++ ;
				imgConv.RequestCreatePage(StartPage);
			}
		}
	}
	
	/**
	 * Queues pages the same way as convert, but only when StartPage equals EndPage; unequal
	 * arguments queue nothing. It returns as soon as the pages are queued.
	 */
	public void convertSync(int StartPage, int EndPage) {
		
		if( imgConv == null ) {
			callback(RESULT_NOT_INITIALIZED,0,null);
			return;
		}
				
		int PageNum = imgConv.GetImagePages(this.orgDocFileName, this.outFileName);
		if (StartPage == EndPage) {
			if (StartPage == 0) {
				imgConv.RequestCreatePage(1);
				for (int Counter = PageNum; Counter > 1; Counter--) {
					ConvertPageNum++;
					imgConv.RequestCreatePage(Counter);
				}
			} else {
				ConvertPageNum++;
				imgConv.RequestCreatePage(StartPage);
			}
		}
	}
	
	/*
	 * 画像生成終了
	 * 引数：無し
	 */
	public void stopConvert() throws InterruptedException {
		
		if( imgConv == null ){
			callback(RESULT_NOT_INITIALIZED,0,null);
			return;
		}
		
		imgConv.StopCreatePage();
	}
	
	/*
	 * ページ数取得
	 * 引数：無し
	 * 返値：PageNum
	 */
	public int  getPageNum() {
		
		if( imgConv == null ) {
			callback(RESULT_NOT_INITIALIZED,0,null);
			return 0;
		}
		
		// getGingaFontPath copies the font out of the assets again if the file has been deleted.
		return imgConv.getLibcb().getPageNum( this.orgDocFileName ,imgConv.getGingaFontPath()  , this.outFileName );
	}

	/*
	 * コールバック
	 */

	public void callback(int Result, int PageNum, String FilePath) {	// 引数：リザルト、ページ番号、ファイル名
		
		// The counter is updated whether or not a callback object is set.
		this.ConvertedPageNum ++ ;
		if( this.convCallback != null )
			this.convCallback.pdfConverterCallback(this.context,Result, PageNum, FilePath);	
		
	}


}
