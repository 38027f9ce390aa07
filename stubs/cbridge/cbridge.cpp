// Stand-in for the native renderer libcbridge, which can't be had here: it hands the work of
// CBridge's five native methods to Debian's poppler (poppler-cpp).
#include <jni.h>

#include <memory>
#include <string>

#include <poppler-document.h>
#include <poppler-image.h>
#include <poppler-page.h>
#include <poppler-page-renderer.h>

static std::string toString(JNIEnv *env, jstring str)
{
	if (str == nullptr) {
		return std::string();
	}
	const char *chars = env->GetStringUTFChars(str, nullptr);
	std::string result(chars);
	env->ReleaseStringUTFChars(str, chars);
	return result;
}

static poppler::document *openDocument(JNIEnv *env, jstring filePath)
{
	return poppler::document::load_from_file(toString(env, filePath));
}

// Renders page (1 is the first) at resolution dpi to folder/<page>.<ext>.
// 0: written; -1: no document, no such page or not written; -3: no bitmap at that resolution.
static jint createImage(JNIEnv *env, jstring filePath, jint page, jint resolution,
		jstring accessFolderPath, const char *format, const char *ext, bool highResolution)
{
	std::unique_ptr<poppler::document> doc(openDocument(env, filePath));
	if (!doc || page < 1 || page > doc->pages()) {
		return -1;
	}
	std::unique_ptr<poppler::page> pdfPage(doc->create_page(page - 1));
	if (!pdfPage) {
		return -1;
	}

	poppler::page_renderer renderer;
	if (highResolution) {
		renderer.set_render_hints(poppler::page_renderer::antialiasing | poppler::page_renderer::text_antialiasing);
	}
	poppler::image img = renderer.render_page(pdfPage.get(), resolution, resolution);
	// poppler hands back a 1x1 image when the page's bitmap can't be allocated: that is no page.
	if (!img.is_valid() || (img.width() <= 1 && img.height() <= 1)) {
		return -3;
	}

	std::string outPath = toString(env, accessFolderPath) + "/" + std::to_string(page) + "." + ext;
	return img.save(outPath, format, resolution) ? 0 : -1;
}

extern "C" {

JNIEXPORT jint JNICALL Java_com_TalmeLia_CBridge_GetPageNum(JNIEnv *env, jobject,
		jstring filePath, jstring, jstring)
{
	std::unique_ptr<poppler::document> doc(openDocument(env, filePath));
	return doc ? doc->pages() : -1;
}

JNIEXPORT jint JNICALL Java_com_TalmeLia_CBridge_CreatePng(JNIEnv *env, jobject,
		jstring filePath, jint page, jint resolution, jstring, jstring accessFolderPath)
{
	return createImage(env, filePath, page, resolution, accessFolderPath, "png", "png", false);
}

JNIEXPORT jint JNICALL Java_com_TalmeLia_CBridge_CreatePngHighResolution(JNIEnv *env, jobject,
		jstring filePath, jint page, jint resolution, jstring, jstring accessFolderPath)
{
	return createImage(env, filePath, page, resolution, accessFolderPath, "png", "png", true);
}

JNIEXPORT jint JNICALL Java_com_TalmeLia_CBridge_CreateJpeg(JNIEnv *env, jobject,
		jstring filePath, jint page, jint resolution, jstring, jstring accessFolderPath)
{
	return createImage(env, filePath, page, resolution, accessFolderPath, "jpeg", "jpg", false);
}

JNIEXPORT jint JNICALL Java_com_TalmeLia_CBridge_CreateJpegHighResolution(JNIEnv *env, jobject,
		jstring filePath, jint page, jint resolution, jstring, jstring accessFolderPath)
{
	return createImage(env, filePath, page, resolution, accessFolderPath, "jpeg", "jpg", true);
}

}
