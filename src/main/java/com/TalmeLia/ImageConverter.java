/*
 * Schedules page rendering for one document, with at most one CreateImage task running at a time.
 * Requested pages go on pageStack. ConvertPageImage pops the next page, or a page from
 * reCreateStack when pageStack is empty, and starts a task. When the task ends it calls
 * CompleteCerateImage. That method re-queues failed pages, reports results to PdfConverter, and
 * starts the next page. The font file passed to every native call is copied out of the app assets
 * into the files directory on first use.
 */
package com.TalmeLia;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class ImageConverter {

	private CBridge libcb;
	private CreateImage createImg;
	private Integer orgDocPages;
	private String outputImgFilePath;
	private String orgDocFileName;
	/**
	 * Works last-in first-out, so the page pushed most recently runs next.
	 */
	private Stack<Integer> pageStack;
	/**
	 * Holds pages that failed; it is used only once pageStack is empty. It is capped at
	 * maxReCreateStackSize entries.
	 */
	private Stack<Integer> reCreateStack ;
	private Context context;
	private int outputResolution;
	private int outputFunction = PdfConverter.FUNC_CREATE_PNG;
	private String ginga;

	/**
	 * 0 means no out-of-memory retry is in progress, since page numbers here start at 1.
	 */
	private int reTryPageNo = 0;
	private int reTryCount = 0;
	private PdfConverter pdfConverter;

	// リトライ処理用ページスタックの上限
	private int maxReCreateStackSize;
	// 最後に作成途中かつ失敗したページ(連続で2回以上同じページが失敗する場合がある)
	private int lastReCreatepage;

	public CBridge getLibcb() {
		return libcb;
	}
	public  ImageConverter(PdfConverter pdfConverter,Context context, String orgDocFileName,String outputImgFilePath,int outputResolution, int outputFunction ){
		this.orgDocFileName = orgDocFileName;
		this.outputImgFilePath = outputImgFilePath;
		this.context = context;
		this.libcb = CBridge.getInstance();
		this.ginga =  getGingaFontPath();
		// Queries the native page count at once, so the document path and output path must already
		// be valid here.
		this.orgDocPages =  libcb.getPageNum(this.orgDocFileName,this.ginga,this.outputImgFilePath);
		this.createImg = null;
		this.pageStack   = new Stack<Integer>();
		this.reCreateStack = new Stack<Integer>();
		this.maxReCreateStackSize = 3;
		this.lastReCreatepage = 0;
		this.outputResolution = outputResolution;
		this.outputFunction   = outputFunction;
		this.pdfConverter = pdfConverter;
	}

	/**
	 * Leaves the document and output paths unset, so setOrgDocFileName, setOutputImgFilePath and
	 * then init must be called before pages are requested.
	 */
	public ImageConverter( Context context ) {
		this.context = context;
		this.libcb = CBridge.getInstance();
		this.createImg = null;
		this.ginga =  getGingaFontPath();
		this.pageStack   = new Stack<Integer>();
		this.reCreateStack = new Stack<Integer>();
		this.maxReCreateStackSize = 3;
		this.lastReCreatepage = 0;
	}

	public void init(){
		this.orgDocPages =  libcb.getPageNum(this.orgDocFileName,this.ginga,this.outputImgFilePath);
	}
	public void setOrgDocFileName( String orgDocFileName ){
		this.orgDocFileName = orgDocFileName;
	}

	public void setOutputImgFilePath( String outputImgFilePath ){
		this.outputImgFilePath = outputImgFilePath;
	}

	public int GetImagePages( String orgDocName, String outputpath  )
	{
		return libcb.getPageNum(orgDocName,this.ginga,outputpath);
	}

	public void RequestCreatePage( Integer pageNo ){
		// Pushing while a task runs only queues the page, because ConvertPageImage returns early
		// while createImg is set.
		pageStack.push(pageNo);
		System.out.println("Stack push." + String.valueOf(pageStack.size()));
		this.ConvertPageImage();
		return ;
	}

	public void StopCreatePage() throws InterruptedException{

		// The stacks are cleared first so that no completion arriving now can start another page.
		pageStack.clear();
		reCreateStack.clear();

		if( createImg != null ){
			// Blocks until the running task's background work has released its permit, then
			// cancels it so it does not report.
			createImg.waitConvert();
			createImg.cancel(true);
		}
		createImg = null;
		return ;
	}

	//変換タスクからコールされるコールバック
	public void CompleteCerateImage( int pageNo,String fileName, int isFailed ){

		boolean isRetry = false;

		// A null task means StopCreatePage has run, so late results are ignored.
		if (createImg == null) {

			return;
		}

		// 変換に失敗したら再生成
		if( isFailed < 0 ){

			// 作成途中のところか失敗したら。2回以上になるかもしれないので
			// 同じページがリトライしないように、Recreateスタックに追加しない
			if( pageNo != lastReCreatepage ){

				lastReCreatepage = 0;

				this.reCreateStack.push(pageNo);
				isRetry = true;
				System.out.println("Pushing ReCreateStack. ReCreat PageNo : " + pageNo);

				// スタック上限を超えたら古い物から消す
				if( this.reCreateStack.size() > this.maxReCreateStackSize ){
					// remove(0) drops the bottom entry, which is the oldest failure. With a cap of
					// 3, a fourth failure pushes out the first.
					this.reCreateStack.remove(0);
				}

			}

			// メモリ不足の場合はリトライ
			if (isFailed == -3) {

				int reTryLimit  = 3 ;
				// Out-of-memory retries go to the bottom of pageStack, so other queued pages run
				// first; a page is tried at most 3 more times, then its failure is reported and all
				// pending work is dropped.
				if (reTryPageNo == 0 && reTryCount <= 0) {

					reTryPageNo = pageNo;
					reTryCount = 1;
					pageStack.add(0, reTryPageNo);
					isRetry = true;

				} else if (reTryPageNo == pageNo && reTryCount < reTryLimit) {

					pageStack.add(0, reTryPageNo);
					reTryCount ++;
					isRetry = true;

				} else if (reTryPageNo == pageNo && reTryCount == reTryLimit) {

					pageStack.clear();
					reCreateStack.clear();
					reTryCount = 0;
					reTryPageNo = 0;
					isRetry = false;
				}

			}else{
				// Any failure other than out-of-memory ends the current out-of-memory retry
				// sequence.
				reTryCount = 0;
				reTryPageNo = 0;
			}

		}

		//完了したので、タスクを開放
		createImg = null;

		// Successes are always reported. A failure is reported only when the page was not
		// re-queued, for example a second failure of the page just taken from reCreateStack.
		if( !isRetry ) {
			this.pdfConverter.callback(isFailed,pageNo,this.outputImgFilePath + File.separator + fileName);
		}

		//ここでメモリ解放する
		System.out.println("GC Running.");
		// Only a request to the garbage collector; the JVM may ignore it.
		System.gc();

		//次のページの変換を開始
		ConvertPageImage();
	}

	//----------------------------------------------------------------------------------
	//	スタックから取り出し、変換タスクを生成
	// 	ためたデータが全て取り出されるまで実施する
	//----------------------------------------------------------------------------------
	private synchronized void ConvertPageImage(){

		//現在動いているタスクがあれば一旦終了
		if( createImg != null ){
			System.out.println("Running thread.");
			return ;
		}

		// synchronized, together with the createImg check, keeps a second task from starting while
		// one is running.
		Integer pageNo = 0;
		//スタックが空になるまで取り出し変換
		//それでも空ならば
		if( pageStack.empty() ){

			//recreateスタックが入っていればやり直し
			if( reCreateStack.empty() == false ){
				pageNo = reCreateStack.pop();

				// 作成途中に失敗したページを保持
				this.lastReCreatepage = pageNo;
				System.out.println("ReCreate Image. PagaNo [" + pageNo + "]");

			}else{

				System.out.println("Empty stack.");
				//どちらも空なので終了
				return;

			}

		}else{
			pageNo = pageStack.pop();
		}

		createImg = new CreateImage(this,this.orgDocFileName,this.outputImgFilePath,this.ginga,this.outputResolution,this.outputFunction );
		System.out.println("Create Image.");

		//変換開始
		createImg.execute(pageNo);
	}
	// Gingaフォントの場所のパスを返す(無ければアセットからコピーする)
	public String getGingaFontPath(){
		// The font file lives under the app's private files directory. An existing copy is reused
		// without checking its contents.
		File ginga = new File(context.getFilesDir() + "/lib/" + "GingaFont");
		if( ginga.exists() ){
			return ginga.getPath();
		}

		InputStream inp = null;
		FileOutputStream out = null;

		try {
			AssetManager am =  this.context.getAssets();
			inp = am.open("GingaFont");
			File parent = ginga.getParentFile();
			if (parent.exists() == false) {
				this.mkdir( parent.getPath() );
			}

			out = new FileOutputStream( ginga );
			byte[] buffer = new byte[16384];
			int sz = 0;
			// Copies in 16 KB chunks until read returns -1 at the end of the asset.
			while( ( sz = inp.read(buffer, 0, buffer.length) ) > 0 ) {
				out.write(buffer, 0, sz);
			}

			out.close();
		} catch (IOException e) {

			// On a copy failure the path is null, and that null is passed to every native call.
			return null;
		}finally {
			try {
				if( inp != null ){
					inp.close();
				}
				if( out != null ){
					out.close();
					out = null;
				}
			} catch (IOException e) {
				out = null;
				return null;
			}finally {
				out = null;
			}
		}
		return ginga.getPath();

	}

	// ##########################################
	// フォルダ作成
	// ##########################################
	private boolean mkdir(String path)
	{

	    // If the parent is missing, it tries to create the parent, recursing upward when that
	    // fails, then creates this directory. The result reflects only this last mkdir.
	    boolean result = false;
	    File newFile = new File(path);
	    File parent = newFile.getParentFile();
	    if (parent.exists() == false)
	    {
	        if( parent.mkdir() == false ){
	        	mkdir(parent.getPath());
	        }
	        result = newFile.mkdir();
	    }else{
	    	result = newFile.mkdir();

	    }

	    return result;
	}



}
