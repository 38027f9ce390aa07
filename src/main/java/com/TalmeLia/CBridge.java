/*
 * Wraps a native rendering library behind one shared instance, which is built when the class
 * initializes and loads the library then. Callers get the instance from getInstance and use it to
 * count a document's pages or render one page to a PNG or JPEG file. Each public method passes its
 * arguments unchanged to the matching private native method and returns that method's integer
 * status.
 */
package com.TalmeLia;

public class CBridge {
    
    /**
     * Created eagerly, so the first use of CBridge runs the constructor and loads the native
     * library; if loading fails, it fails at that first use.
     */
    private static CBridge s_cbridge = new CBridge();
    
    public static CBridge getInstance(){
        return s_cbridge;
    }
    
    private CBridge() {
    	// System.loadLibrary throws UnsatisfiedLinkError if the library is not found, so that
    	// error comes out of class initialization.
    	System.loadLibrary("cbridge");
    }

    /**
     * Returns the native result as is; ImageConverter stores it as the document's page count.
     */
    public int getPageNum(String filePath , String gingaFontPath,String accessFolerPath){
    	return  GetPageNum(filePath,gingaFontPath,accessFolerPath);
    }
    
    public int createJpegHighResolution( String filePath, int page, int resolution,String gingaFontPath,String accessFolderPath){
    	return  CreateJpegHighResolution( filePath, page, resolution,gingaFontPath,accessFolderPath);
    }
    
    public int createJpeg( String filePath, int page, int resolution,String gingaFontPath,String accessFolderPath ){
    	return CreateJpeg( filePath, page, resolution,gingaFontPath,accessFolderPath );
    }

    public int createPngHighResolution( String filePath, int page, int resolution,String gingaFontPath,String accessFolderPath){
    	return  CreatePngHighResolution( filePath, page, resolution,gingaFontPath,accessFolderPath);
    }
    
    public int createPng   ( String filePath,int page, int resolution,String gingaFontPath,String accessFolderPath  ) {
    	return CreatePng( filePath,page, resolution,gingaFontPath,accessFolderPath  );
    }

    
    /*
     * ネイティブ用内部関数群
     */
    private native int GetPageNum( String filePath  ,String gingaFontPath,String accessFolderPath    );
    /**
     * ImageConverter treats a negative return as a failed render and -3 as running out of memory.
     */
    private native int CreateJpegHighResolution( String filePath, int page, int resolution,String gingaFontPath,String accessFolderPath);
    private native int CreateJpeg( String filePath, int page, int resolution,String gingaFontPath,String accessFolderPath );
    private native int CreatePngHighResolution( String filePath, int page, int resolution,String gingaFontPath,String accessFolderPath);
    private native int CreatePng( String filePath, int page, int resolution,String gingaFontPath,String accessFolderPath );
    
    
}
