/*
 * JNI entry points of the ten native methods of imageprocessing/ImageProcessing.java.
 *
 * The merge methods take their numbers in the positions that ImageProcessing's callers fill
 * (V2BasePrintPreviewActivity, SplitBasePrintPreviewActivity, TIFF.splitToRawImage,
 * ConvertJpeg.convertMonochromeToJpeg), whatever the Java parameter names say:
 *   mergeJpegToPdfImple(files, out, paper size, pages per sheet, page order, mirror, per-page
 *       rotation)
 *   mergeG4ToPdfImple / mergeG3ToPdfImple(files, out, paper size, pages per sheet, page order,
 *       mirror, image widths, image heights, source page widths, source page heights, per-page
 *       rotation)
 *   mergeNonCompToPdfImple(files, out, paper size, pages per sheet, page order, mirror, image
 *       widths, image heights, per-page rotation)
 *   mergeTiffBinalyToMultiPageTiffImple(files, compression, resolutions, widths, heights,
 *       orientations, data byte counts, out)
 * Paper sizes and page orders are the ordinals of ImageProcessing.paperSize and .nupOrder.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "SharpDeskMobileUtility.h"

#define JNI_NAME(name) Java_jp_co_welrirel_printsystem_sharpdeskmobile_imageprocessing_ImageProcessing_##name

int sdm_read_file(const char *path, long limit, unsigned char **data, size_t *len)
{
    FILE *f = fopen(path, "rb");
    long size;
    *data = NULL;
    *len = 0;
    if (f == NULL) {
        return SDM_ERR_PATH;
    }
    if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0) {
        fclose(f);
        return SDM_ERR_IO;
    }
    if (limit > 0 && limit < size) {
        size = limit;
    }
    *data = malloc(size > 0 ? (size_t) size : 1);
    if (*data == NULL) {
        fclose(f);
        return SDM_ERR_MEMORY;
    }
    if (fread(*data, 1, (size_t) size, f) != (size_t) size) {
        fclose(f);
        free(*data);
        *data = NULL;
        return SDM_ERR_IO;
    }
    fclose(f);
    *len = (size_t) size;
    return SDM_OK;
}

static char *dup_string(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;
    if (s == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        return NULL;
    }
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Copies a String[]; a null entry stays NULL. */
static char **dup_strings(JNIEnv *env, jobjectArray a, int *count)
{
    char **out;
    int i;
    *count = a != NULL ? (*env)->GetArrayLength(env, a) : 0;
    out = calloc((size_t) (*count > 0 ? *count : 1), sizeof(char *));
    for (i = 0; out != NULL && i < *count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        out[i] = dup_string(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_strings(char **s, int count)
{
    int i;
    for (i = 0; s != NULL && i < count; i++) {
        free(s[i]);
    }
    free(s);
}

/* Element i of an int[], or 0 when the array is null or shorter. */
static int int_at(JNIEnv *env, jintArray a, int i)
{
    jint v = 0;
    if (a != NULL && i < (*env)->GetArrayLength(env, a)) {
        (*env)->GetIntArrayRegion(env, a, i, 1, &v);
    }
    return (int) v;
}

static int rotation_of(int degrees)
{
    degrees %= 360;
    if (degrees < 0) {
        degrees += 360;
    }
    return degrees % 90 == 0 ? degrees : 0;
}

/* Decodes CCITT data from a Java byte[] and writes it as a BMP. */
static jint fax_to_bmp(JNIEnv *env, jbyteArray in, jint w, jint h, jstring dst, int compression,
    int xRes, int yRes)
{
    jsize len;
    jbyte *bytes;
    unsigned char *rows;
    char *path;
    int ret;

    if (in == NULL) {
        return SDM_ERR_OTHER;
    }
    path = dup_string(env, dst);
    if (path == NULL) {
        return SDM_ERR_PATH;
    }
    len = (*env)->GetArrayLength(env, in);
    bytes = (*env)->GetByteArrayElements(env, in, NULL);
    if (bytes == NULL) {
        free(path);
        return SDM_ERR_MEMORY;
    }
    ret = fax_decode_any((const unsigned char *) bytes, (size_t) len, w, h, compression, &rows);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    if (ret == SDM_OK) {
        ret = bmp_write_1bit(path, rows, w, h, ((size_t) w + 7) / 8, 1, xRes, yRes);
        free(rows);
    }
    free(path);
    return ret;
}

JNIEXPORT jint JNICALL JNI_NAME(cnvG4BMPFromData)(JNIEnv *env, jobject self, jbyteArray in,
    jint w, jint h, jstring dst, jint xRes, jint yRes)
{
    (void) self;
    return fax_to_bmp(env, in, w, h, dst, SDM_G4, xRes, yRes);
}

JNIEXPORT jint JNICALL JNI_NAME(cnvG3BMPFromData)(JNIEnv *env, jobject self, jbyteArray in,
    jint w, jint h, jstring dst)
{
    (void) self;
    return fax_to_bmp(env, in, w, h, dst, SDM_G3, 0, 0);
}

/* Uncompressed TIFF rows, bytePerLine bytes each, 1 = black. */
JNIEXPORT jint JNICALL JNI_NAME(cnvNoCompBMPFromData)(JNIEnv *env, jobject self, jbyteArray in,
    jint w, jint h, jint bytePerLine, jstring dst)
{
    jbyte *bytes;
    char *path;
    int ret;
    (void) self;

    if (in == NULL || w <= 0 || h <= 0 || bytePerLine < (w + 7) / 8
        || (*env)->GetArrayLength(env, in) < (jlong) bytePerLine * h) {
        return SDM_ERR_OTHER;
    }
    path = dup_string(env, dst);
    if (path == NULL) {
        return SDM_ERR_PATH;
    }
    bytes = (*env)->GetByteArrayElements(env, in, NULL);
    if (bytes == NULL) {
        free(path);
        return SDM_ERR_MEMORY;
    }
    ret = bmp_write_1bit(path, (const unsigned char *) bytes, w, h, (size_t) bytePerLine, 1, 0, 0);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    free(path);
    return ret;
}

/* Writes no temporary file, so it reports 0 paths in strOutJpeg. */
JNIEXPORT jint JNICALL JNI_NAME(cnvBMPJPEG)(JNIEnv *env, jobject self, jstring src, jstring dst,
    jobjectArray outPaths)
{
    char *in = dup_string(env, src);
    char *out = dup_string(env, dst);
    int ret = SDM_ERR_PATH;
    (void) self;
    (void) outPaths;

    if (in != NULL && out != NULL) {
        ret = bmp_to_jpeg(in, out);
    }
    free(in);
    free(out);
    return ret == SDM_OK ? 0 : ret;
}

/* One BMP per CCITT image of the PDF; their paths go into strDstBmps. */
JNIEXPORT jint JNICALL JNI_NAME(cnvG4BMP)(JNIEnv *env, jobject self, jstring src,
    jobjectArray outPaths)
{
    char *pdf = dup_string(env, src);
    int max = outPaths != NULL ? (*env)->GetArrayLength(env, outPaths) : 0;
    char **paths = calloc((size_t) (max > 0 ? max : 1), sizeof(char *));
    int ret, i;
    (void) self;

    if (pdf == NULL || paths == NULL) {
        ret = pdf == NULL ? SDM_ERR_PATH : SDM_ERR_MEMORY;
    } else {
        ret = pdf_ccitt_to_bmps(pdf, paths, max);
        for (i = 0; ret > 0 && i < ret; i++) {
            jstring s = (*env)->NewStringUTF(env, paths[i]);
            (*env)->SetObjectArrayElement(env, outPaths, i, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    free_strings(paths, max);
    free(pdf);
    return ret;
}

/* Builds the page list of a PDF merge and runs it. */
static jint merge_pdf(JNIEnv *env, jobjectArray files, jstring out, int kind, jint paper,
    jint nup, jint order, jboolean mirror, jintArray widths, jintArray heights,
    jintArray boxWidths, jintArray boxHeights, jintArray rotations)
{
    int count, i;
    char **paths = dup_strings(env, files, &count);
    char *outPath = dup_string(env, out);
    pdf_page *pages = calloc((size_t) (count > 0 ? count : 1), sizeof(pdf_page));
    int ret;

    if (paths == NULL || pages == NULL) {
        ret = SDM_ERR_MEMORY;
    } else if (outPath == NULL) {
        ret = SDM_ERR_PATH;
    } else {
        for (i = 0; i < count; i++) {
            pages[i].path = paths[i];
            pages[i].kind = kind;
            pages[i].width = int_at(env, widths, i);
            pages[i].height = int_at(env, heights, i);
            pages[i].boxWidth = int_at(env, boxWidths, i);
            pages[i].boxHeight = int_at(env, boxHeights, i);
            pages[i].rotation = rotation_of(int_at(env, rotations, i));
        }
        ret = pdf_merge(pages, count, outPath, paper, nup, order, mirror == JNI_TRUE);
    }
    free(pages);
    free(outPath);
    free_strings(paths, count);
    return ret;
}

JNIEXPORT jint JNICALL JNI_NAME(mergeJpegToPdfImple)(JNIEnv *env, jobject self,
    jobjectArray files, jstring out, jint paper, jint nup, jint order, jboolean mirror,
    jintArray rotations)
{
    (void) self;
    return merge_pdf(env, files, out, SDM_JPEG, paper, nup, order, mirror, NULL, NULL, NULL,
        NULL, rotations);
}

JNIEXPORT jint JNICALL JNI_NAME(mergeG4ToPdfImple)(JNIEnv *env, jobject self,
    jobjectArray files, jstring out, jint paper, jint nup, jint order, jboolean mirror,
    jintArray widths, jintArray heights, jintArray boxWidths, jintArray boxHeights,
    jintArray rotations)
{
    (void) self;
    return merge_pdf(env, files, out, SDM_G4, paper, nup, order, mirror, widths, heights,
        boxWidths, boxHeights, rotations);
}

JNIEXPORT jint JNICALL JNI_NAME(mergeG3ToPdfImple)(JNIEnv *env, jobject self,
    jobjectArray files, jstring out, jint paper, jint nup, jint order, jboolean mirror,
    jintArray widths, jintArray heights, jintArray boxWidths, jintArray boxHeights,
    jintArray rotations)
{
    (void) self;
    return merge_pdf(env, files, out, SDM_G3, paper, nup, order, mirror, widths, heights,
        boxWidths, boxHeights, rotations);
}

JNIEXPORT jint JNICALL JNI_NAME(mergeNonCompToPdfImple)(JNIEnv *env, jobject self,
    jobjectArray files, jstring out, jint paper, jint nup, jint order, jboolean mirror,
    jintArray widths, jintArray heights, jintArray rotations)
{
    (void) self;
    return merge_pdf(env, files, out, SDM_NONE, paper, nup, order, mirror, widths, heights,
        NULL, NULL, rotations);
}

JNIEXPORT jint JNICALL JNI_NAME(mergeTiffBinalyToMultiPageTiffImple)(JNIEnv *env, jobject self,
    jobjectArray files, jint compression, jintArray resolutions, jintArray widths,
    jintArray heights, jintArray orientations, jintArray lengths, jstring out)
{
    int count, i;
    char **paths = dup_strings(env, files, &count);
    char *outPath = dup_string(env, out);
    tiff_page *pages = calloc((size_t) (count > 0 ? count : 1), sizeof(tiff_page));
    int ret;
    (void) self;

    if (paths == NULL || pages == NULL) {
        ret = SDM_ERR_MEMORY;
    } else if (outPath == NULL) {
        ret = SDM_ERR_PATH;
    } else {
        for (i = 0; i < count; i++) {
            pages[i].path = paths[i];
            pages[i].resolution = int_at(env, resolutions, i);
            pages[i].width = int_at(env, widths, i);
            pages[i].height = int_at(env, heights, i);
            pages[i].orientation = int_at(env, orientations, i);
            pages[i].length = int_at(env, lengths, i);
        }
        ret = tiff_merge(pages, count, compression, outPath);
    }
    free(pages);
    free(outPath);
    free_strings(paths, count);
    return ret;
}
