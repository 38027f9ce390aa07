package com.TalmeLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives PdfConverter as an app does; each AsyncTask runs at once, and idling the main looper
 * carries a whole conversion through.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfConverterTest {

	private static final String PDF = "src/test/resources/three-pages.pdf";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private String out;
	private final List<String> reports = new ArrayList<String>();
	private final PdfConverterCallback callback = (context, result, pageNum, outputPath) ->
			reports.add(result + " " + pageNum + " " + outputPath);

	@Before
	public void setUp() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context = RuntimeEnvironment.getApplication();
		out = tmp.newFolder().getPath();
	}

	private PdfConverter converter(String pdf, int resolution, int function) {
		return new PdfConverter(callback, context, pdf, out, resolution, function);
	}

	private void finish() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	// convert only queues pages, so it comes back at once; a caller kept busy fails here.
	private void request(Runnable convert) throws InterruptedException {
		Thread caller = new Thread(convert);
		caller.setDaemon(true);
		caller.start();
		caller.join(10000);
		assertFalse("convert does not come back", caller.isAlive());
	}

	private String success(int page, String ext) {
		return PdfConverter.RESULT_SUCCESS + " " + page + " " + out + File.separator + page + "." + ext;
	}

	private byte[] head(String name) throws IOException {
		return Arrays.copyOf(Files.readAllBytes(Paths.get(out, name)), 3);
	}

	@Test
	public void open_reportsMissingFileAndNullName() {
		converter(out + "/missing.pdf", 72, PdfConverter.FUNC_CREATE_PNG);
		assertEquals(Arrays.asList(PdfConverter.RESULT_INVALID_ARG + " 0 null"), reports);

		reports.clear();
		converter(null, 72, PdfConverter.FUNC_CREATE_PNG).convert(0, 0);
		assertEquals(Arrays.asList(PdfConverter.RESULT_NOT_INITIALIZED + " 0 null"), reports);
	}

	@Test
	public void pageCount() {
		assertEquals(3, converter(PDF, 72, PdfConverter.FUNC_CREATE_PNG).getPageNum());

		ImageConverter imgConv = new ImageConverter(context);
		imgConv.setOrgDocFileName(PDF);
		imgConv.setOutputImgFilePath(out);
		imgConv.init();
		assertEquals(3, imgConv.GetImagePages(PDF, out));
	}

	@Test
	public void convertAll_reportsEachPageInOrder() throws IOException, InterruptedException {
		converter(PDF, 144, PdfConverter.FUNC_CREATE_PNG).convert(0, 0);
		finish();

		assertEquals(Arrays.asList(success(1, "png"), success(2, "png"), success(3, "png")), reports);
		for (int page = 1; page <= 3; page++) {
			// 200 x 100 points at 144 dpi
			BufferedImage img = ImageIO.read(new File(out, page + ".png"));
			assertEquals(400, img.getWidth());
			assertEquals(200, img.getHeight());
		}

		// A file that is no PDF has no page count: page 1 is tried and its failure reported.
		reports.clear();
		out = tmp.newFolder().getPath();
		File notPdf = tmp.newFile("notes.pdf");
		Files.write(notPdf.toPath(), "not a pdf".getBytes());
		PdfConverter conv = converter(notPdf.getPath(), 72, PdfConverter.FUNC_CREATE_PNG);
		request(() -> conv.convert(0, 0));
		finish();
		assertEquals(1, reports.size());
		assertTrue(reports.get(0).matches("-\\d+ 1 .*"));
	}

	@Test
	public void convertPart() throws InterruptedException {
		PdfConverter conv = converter(PDF, 72, PdfConverter.FUNC_CREATE_PNG);
		conv.convert(2, 3);
		finish();
		assertEquals(Arrays.asList(success(2, "png"), success(3, "png")), reports);

		// A start after the end converts the start page alone.
		reports.clear();
		request(() -> conv.convert(3, 2));
		finish();
		assertEquals(Arrays.asList(success(3, "png")), reports);

		reports.clear();
		conv.convertSync(1, 1);
		finish();
		assertEquals(Arrays.asList(success(1, "png")), reports);

		reports.clear();
		conv.convertSync(1, 2);
		finish();
		assertEquals(Arrays.asList(), reports);
	}

	@Test
	public void outputKinds() throws IOException {
		converter(PDF, 72, PdfConverter.FUNC_CREATE_JPG).convertSync(1, 1);
		finish();
		converter(PDF, 72, PdfConverter.FUNC_CREATE_PNG_HIGH_RESO).convertSync(2, 2);
		finish();
		converter(PDF, 72, PdfConverter.FUNC_CREATE_JPG_HIGH_RESO).convertSync(3, 3);
		finish();

		assertEquals(Arrays.asList(success(1, "jpg"), success(2, "png"), success(3, "jpg")), reports);
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };
		assertArrayEquals(jpeg, head("1.jpg"));
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N' }, head("2.png"));
		assertArrayEquals(jpeg, head("3.jpg"));
	}

	@Test
	public void stopConvert_dropsTheRest() throws InterruptedException {
		PdfConverter conv = converter(PDF, 72, PdfConverter.FUNC_CREATE_PNG);
		conv.convert(0, 0);
		conv.stopConvert();
		finish();

		assertEquals(Arrays.asList(), reports);
		assertFalse(new File(out, "2.png").exists());
		assertFalse(new File(out, "3.png").exists());
	}

	@Test
	public void existingPageFile_isReusedAsItIs() throws IOException {
		byte[] old = { 1, 2, 3 };
		Files.write(Paths.get(out, "2.png"), old);

		converter(PDF, 72, PdfConverter.FUNC_CREATE_PNG).convertSync(2, 2);
		finish();

		assertEquals(Arrays.asList(success(2, "png")), reports);
		assertArrayEquals(old, Files.readAllBytes(Paths.get(out, "2.png")));
	}

	@Test
	public void failedPages_areRetriedThenReportedOrDropped() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			// Page 4 is not in the document: one more try, then a report.
			converter(PDF, 72, PdfConverter.FUNC_CREATE_PNG).convertSync(4, 4);
			finish();
			assertEquals(1, reports.size());
			assertTrue(reports.get(0).matches("-\\d+ 4 .*"));
			assertEquals(2, log.toString().split("creating\\.\\.\\. \\[4\\]", -1).length - 1);

			// No bitmap at this resolution (-3): three more tries, then page 1's failure is
			// reported and all pending pages go.
			reports.clear();
			converter(PDF, 1000000, PdfConverter.FUNC_CREATE_PNG).convert(0, 0);
			finish();
			assertEquals(Arrays.asList("-3 1 " + out + File.separator + "1.png"), reports);
			assertEquals(4, log.toString().split("creating\\.\\.\\. \\[1\\]", -1).length - 1);
		} finally {
			System.setOut(stdout);
		}
	}

	@Test
	public void gingaFont_isCopiedFromTheAssets() throws IOException {
		converter(PDF, 72, PdfConverter.FUNC_CREATE_PNG);

		File font = new File(context.getFilesDir(), "lib/GingaFont");
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/GingaFont")), Files.readAllBytes(font.toPath()));
	}
}
