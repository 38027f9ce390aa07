/*
 * Renders one page on an AsyncTask worker thread and hands the result back to its ImageConverter
 * on the main thread. The output format comes from the PdfConverter function code, and the file is
 * named after the page number. Rendering is skipped if that file already exists. waitConvert lets
 * a caller block until the worker has finished with the permit.
 */
package com.TalmeLia;

import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.Semaphore;

public class CreateImage extends AsyncTask<Integer, Void, PageImageInfo> {

	private ImageConverter imgConv;
	private String orgDocFileName;
	private String outputImgFilePath;
	private String ginga;
	private int outputFunction;
	private int outputResolution;
	private String outFileName;
	/**
	 * Each task has its own single permit. doInBackground holds it while it renders, so
	 * waitConvert can block on it.
	 */
	Semaphore semaphore = new Semaphore(1);

	CreateImage( ImageConverter ImgConv, String orgDocFileName,String outputImgFilePath , String ginga,int outputResolution, int outputFunction ) {
		this.orgDocFileName = orgDocFileName;
		this.outputImgFilePath = outputImgFilePath;
		this.imgConv = ImgConv;
		this.ginga =  ginga;
		this.outputResolution = outputResolution;
		this.outputFunction = outputFunction;
	}

	@Override
	protected PageImageInfo doInBackground(Integer... params) {

		// The extension follows the function code: for example page 5 with FUNC_CREATE_JPG gives
		// "5.jpg". An unknown code returns null before any work is done.
		if( this.outputFunction == PdfConverter.FUNC_CREATE_PNG ||
			this.outputFunction == PdfConverter.FUNC_CREATE_PNG_HIGH_RESO   ) {
			this.outFileName = params[0].toString() + ".png";
		}else if(this.outputFunction == PdfConverter.FUNC_CREATE_JPG ||
				 this.outputFunction == PdfConverter.FUNC_CREATE_JPG_HIGH_RESO ) {
			this.outFileName = params[0].toString() + ".jpg";
		}else {
			return null;
		}

		// Stays 0 when the page file already exists, so a page rendered earlier is reported as a
		// success.
		int ret = 0;
		try {
			semaphore.acquire();

			File pageFile = new File(outputImgFilePath + File.separator + this.outFileName);
			if (!pageFile.exists()) {

				System.out.printf("creating... [%d]\n", params[0]);
				try {

					if ( this.outputFunction == PdfConverter.FUNC_CREATE_PNG) {
						ret = imgConv.getLibcb().createPng(this.orgDocFileName, params[0], this.outputResolution, ginga,this.outputImgFilePath);
					}else if( this.outputFunction == PdfConverter.FUNC_CREATE_PNG_HIGH_RESO) {
						ret = imgConv.getLibcb().createPngHighResolution(this.orgDocFileName, params[0], this.outputResolution, ginga,this.outputImgFilePath);
					}else if( this.outputFunction == PdfConverter.FUNC_CREATE_JPG) {
						ret = imgConv.getLibcb().createJpeg(this.orgDocFileName, params[0], this.outputResolution, ginga,this.outputImgFilePath);
					}else if( this.outputFunction == PdfConverter.FUNC_CREATE_JPG_HIGH_RESO) {
						ret = imgConv.getLibcb().createJpegHighResolution(this.orgDocFileName, params[0], this.outputResolution, ginga,this.outputImgFilePath);
					}

				} catch (Exception e) {

					// An exception from the native call is reported the same way as a native
					// failure code.
					ret = -1;
				}

				// -3 is the native code for running out of memory. ImageConverter retries that
				// page instead of reporting it at once.
				if (ret == -3) {
					System.out.println("Failed create png image. Memory Over");
				} else if (ret < 0) {
					System.out.println("Failed create png image. PageNo[" + params[0] + "]res:" + ret);
				}

				if (isCancelled()) {
					return null;
				}
			}

			PageImageInfo pageImgInfo = new PageImageInfo();
			pageImgInfo.setPageNo(params[0]);
			pageImgInfo.setPageFileName(this.outFileName);
			// The raw status is passed on: 0 or above is success, and a negative value starts the
			// retry handling in ImageConverter.
			pageImgInfo.setFailed(ret);
			semaphore.release();

			return pageImgInfo;

		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Acquires and then releases the permit at once. The only effect is to wait until
	 * doInBackground has released it.
	 */
	public void waitConvert(){
		try {
			semaphore.acquire();
			semaphore.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onCancelled() {
		System.out.println( "failed" );

	}

	@Override
	protected void onPostExecute(PageImageInfo pageImgInfo) {

		// A cancelled task does not report back. StopCreatePage has already cleared the
		// converter's task reference in that case.
		if (isCancelled())
			return;

		System.out.println("Create Image complete.");
		// Runs on the main thread and passes control back to ImageConverter, which queues the next
		// page.
		imgConv.CompleteCerateImage(
				pageImgInfo.getPageNo(),
				pageImgInfo.getPageFileName(),
				pageImgInfo.getFailed());

	}

}
