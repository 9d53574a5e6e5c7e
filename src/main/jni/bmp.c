/*
 * BMP files and JPEG through libjpeg: binary rows to a 24-bit BMP, a BMP to a JPEG, and the
 * header of a JPEG.
 */
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#include "SharpDeskMobileUtility.h"

/* JPEG quality of the BMP conversion, as ImageProcessing.writeJpg uses. */
#define JPEG_QUALITY 80

static void le16(unsigned char *p, unsigned v)
{
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
}

static void le32(unsigned char *p, unsigned long v)
{
    le16(p, (unsigned) (v & 0xffff));
    le16(p + 2, (unsigned) ((v >> 16) & 0xffff));
}

static long rd16(const unsigned char *p)
{
    return p[0] | (p[1] << 8);
}

static long rd32(const unsigned char *p)
{
    return (long) (int) ((unsigned long) p[0] | ((unsigned long) p[1] << 8)
        | ((unsigned long) p[2] << 16) | ((unsigned long) p[3] << 24));
}

int bmp_write_1bit(const char *path, const unsigned char *rows, int w, int h, size_t stride,
    int blackBit, int xRes, int yRes)
{
    /* A 54-byte header and 3 bytes a pixel, rows top-down, as ImageProcessing.writeJpg reads. */
    size_t bmpStride = ((size_t) w * 3 + 3) & ~(size_t) 3;
    unsigned char head[54];
    unsigned char *line;
    FILE *f;
    int x, y;
    int ret = SDM_OK;

    if (w <= 0 || h <= 0) {
        return SDM_ERR_OTHER;
    }
    memset(head, 0, sizeof head);
    head[0] = 'B';
    head[1] = 'M';
    le32(head + 2, 54 + bmpStride * (size_t) h);
    le32(head + 10, 54);
    le32(head + 14, 40);
    le32(head + 18, (unsigned long) w);
    le32(head + 22, (unsigned long) -h);
    le16(head + 26, 1);
    le16(head + 28, 24);
    le32(head + 34, bmpStride * (size_t) h);
    le32(head + 38, (unsigned long) (xRes * 10000L / 254));
    le32(head + 42, (unsigned long) (yRes * 10000L / 254));

    line = calloc(bmpStride, 1);
    if (line == NULL) {
        return SDM_ERR_MEMORY;
    }
    f = fopen(path, "wb");
    if (f == NULL) {
        free(line);
        return SDM_ERR_PATH;
    }
    if (fwrite(head, 1, sizeof head, f) != sizeof head) {
        ret = SDM_ERR_IO;
    }
    for (y = 0; y < h && ret == SDM_OK; y++) {
        const unsigned char *row = rows + (size_t) y * stride;
        for (x = 0; x < w; x++) {
            int bit = (row[x >> 3] >> (7 - (x & 7))) & 1;
            memset(line + (size_t) x * 3, bit == blackBit ? 0 : 255, 3);
        }
        if (fwrite(line, 1, bmpStride, f) != bmpStride) {
            ret = SDM_ERR_IO;
        }
    }
    if (fclose(f) != 0 && ret == SDM_OK) {
        ret = SDM_ERR_IO;
    }
    free(line);
    return ret;
}

typedef struct {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
} jpeg_err;

static void jpeg_fail(j_common_ptr cinfo)
{
    longjmp(((jpeg_err *) cinfo->err)->jump, 1);
}

int bmp_to_jpeg(const char *bmpPath, const char *jpegPath)
{
    unsigned char head[54];
    unsigned char palette[256 * 4];
    struct jpeg_compress_struct cinfo;
    jpeg_err jerr;
    FILE *in;
    FILE *volatile out = NULL;
    unsigned char *volatile src = NULL;
    unsigned char *volatile rgb = NULL;
    long offset, dibSize, w, h, bpp, compression, colors, stride, y, x;
    int topDown;
    volatile int ret = SDM_OK;

    in = fopen(bmpPath, "rb");
    if (in == NULL) {
        return SDM_ERR_PATH;
    }
    if (fread(head, 1, sizeof head, in) != sizeof head || head[0] != 'B' || head[1] != 'M') {
        fclose(in);
        return SDM_ERR_OTHER;
    }
    offset = rd32(head + 10);
    dibSize = rd32(head + 14);
    w = rd32(head + 18);
    h = rd32(head + 22);
    bpp = rd16(head + 28);
    compression = rd32(head + 30);
    colors = rd32(head + 46);
    topDown = h < 0;
    if (topDown) {
        h = -h;
    }
    if (dibSize < 40 || w <= 0 || h <= 0 || (compression != 0 && compression != 3)
        || (bpp != 1 && bpp != 8 && bpp != 24 && bpp != 32)) {
        fclose(in);
        return SDM_ERR_OTHER;
    }
    if (bpp <= 8) {
        if (colors <= 0 || colors > (1L << bpp)) {
            colors = 1L << bpp;
        }
        memset(palette, 0, sizeof palette);
        if (fseek(in, 14 + dibSize, SEEK_SET) != 0
            || fread(palette, 4, (size_t) colors, in) != (size_t) colors) {
            fclose(in);
            return SDM_ERR_OTHER;
        }
    }
    stride = ((w * bpp + 31) / 32) * 4;
    src = malloc((size_t) stride);
    rgb = malloc((size_t) w * 3);
    if (src == NULL || rgb == NULL) {
        ret = SDM_ERR_MEMORY;
        goto done;
    }
    out = fopen(jpegPath, "wb");
    if (out == NULL) {
        ret = SDM_ERR_PATH;
        goto done;
    }

    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = jpeg_fail;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_compress(&cinfo);
        ret = SDM_ERR_OTHER;
        goto done;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, out);
    cinfo.image_width = (JDIMENSION) w;
    cinfo.image_height = (JDIMENSION) h;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, JPEG_QUALITY, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    for (y = 0; y < h; y++) {
        /* JPEG rows go top to bottom; a bottom-up BMP stores the top row last. */
        long fileRow = topDown ? y : h - 1 - y;
        JSAMPROW row = (JSAMPROW) rgb;
        if (fseek(in, offset + fileRow * stride, SEEK_SET) != 0
            || fread(src, 1, (size_t) stride, in) != (size_t) stride) {
            jpeg_abort_compress(&cinfo);
            jpeg_destroy_compress(&cinfo);
            ret = SDM_ERR_OTHER;
            goto done;
        }
        for (x = 0; x < w; x++) {
            const unsigned char *bgr;
            if (bpp == 1) {
                bgr = palette + 4 * ((src[x >> 3] >> (7 - (x & 7))) & 1);
            } else if (bpp == 8) {
                bgr = palette + 4 * src[x];
            } else {
                bgr = src + x * (bpp / 8);
            }
            rgb[x * 3] = bgr[2];
            rgb[x * 3 + 1] = bgr[1];
            rgb[x * 3 + 2] = bgr[0];
        }
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);

done:
    fclose(in);
    if (out != NULL && fclose(out) != 0 && ret == SDM_OK) {
        ret = SDM_ERR_IO;
    }
    free(src);
    free(rgb);
    return ret;
}

int jpeg_info(const unsigned char *data, size_t len, int *w, int *h, int *components,
    int *adobe, int *hSamp, int *vSamp)
{
    struct jpeg_decompress_struct cinfo;
    jpeg_err jerr;

    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = jpeg_fail;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_decompress(&cinfo);
        return SDM_ERR_OTHER;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, (unsigned char *) data, (unsigned long) len);
    jpeg_read_header(&cinfo, TRUE);
    *w = (int) cinfo.image_width;
    *h = (int) cinfo.image_height;
    *components = cinfo.num_components;
    *adobe = cinfo.saw_Adobe_marker;
    *hSamp = cinfo.comp_info[0].h_samp_factor;
    *vSamp = cinfo.comp_info[0].v_samp_factor;
    jpeg_destroy_decompress(&cinfo);
    return SDM_OK;
}
