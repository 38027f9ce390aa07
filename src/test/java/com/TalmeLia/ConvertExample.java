package com.TalmeLia;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Example: converts a PDF of one's own as an app would, under Robolectric as the host.
 * mvn -q test -Dtest=ConvertExample -Dpdf=doc.pdf -Dout=pages [-Dfunction=0..3] [-Dresolution=dpi]
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertExample {

	@Test
	public void convert() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		String out = System.getProperty("out", "pages");
		new File(out).mkdirs();

		List<Integer> reported = new ArrayList<Integer>();
		PdfConverterCallback callback = (ctx, result, pageNum, outputPath) -> {
			System.out.println("report: result " + result + ", page " + pageNum + ", path " + outputPath);
			reported.add(pageNum);
		};
		PdfConverter conv = new PdfConverter(callback, context, System.getProperty("pdf"), out,
				Integer.getInteger("resolution", 72), Integer.getInteger("function", PdfConverter.FUNC_CREATE_PNG));
		// The constructor reports only when it can't take the file.
		if (!reported.isEmpty()) {
			return;
		}

		int pages = conv.getPageNum();
		System.out.println("pages: " + pages);
		conv.convert(0, 0);

		// onPostExecute runs, and starts the next page, when the main looper is idled.
		long deadline = System.currentTimeMillis() + 60000L * Math.max(pages, 1);
		while (reported.size() < pages && System.currentTimeMillis() < deadline) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
