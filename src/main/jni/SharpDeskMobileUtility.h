/*
 * Native imaging library loaded by imageprocessing/ImageProcessing.java.
 * Shared declarations of its parts: CCITT decoding (fax.c), BMP and JPEG (bmp.c),
 * PDF writing and reading (pdf.c), multi-page TIFF (tiff.c) and the JNI entry points (jni.c).
 */
#ifndef SHARPDESKMOBILEUTILITY_H
#define SHARPDESKMOBILEUTILITY_H

#include <stddef.h>

/* Return codes, as ImageProcessing documents them. */
#define SDM_OK 1
#define SDM_ERR_MEMORY (-2)
#define SDM_ERR_IO (-3)
#define SDM_ERR_PATH (-4)
#define SDM_ERR_OTHER (-9999)

/* TIFF compression values, also used for the page kinds of the PDF merge. */
#define SDM_NONE 1
#define SDM_G3 3
#define SDM_G4 4
#define SDM_JPEG 7

/* Reads a whole file, or its first limit bytes when 0 < limit < size. */
int sdm_read_file(const char *path, long limit, unsigned char **data, size_t *len);

/*
 * Decodes CCITT data (compression SDM_G3 or SDM_G4) of w x h pixels into rows of (w + 7) / 8
 * bytes, most significant bit first, 1 = black. For G3, twoD selects 2-D (MR) coding.
 */
int fax_decode(const unsigned char *data, size_t len, int w, int h, int compression, int twoD,
    unsigned char **rows);

/* Tells whether G3 data is 2-D coded (1) or 1-D coded (0), by decoding it both ways. */
int fax_g3_is_2d(const unsigned char *data, size_t len, int w, int h);

/* Decodes CCITT data, trying both G3 codings when compression is SDM_G3. */
int fax_decode_any(const unsigned char *data, size_t len, int w, int h, int compression,
    unsigned char **rows);

/*
 * Writes 1-bit rows (stride bytes each, most significant bit first) as a 24-bit top-down BMP.
 * blackBit is the bit value that means black. xRes and yRes are stored as dots per inch.
 */
int bmp_write_1bit(const char *path, const unsigned char *rows, int w, int h, size_t stride,
    int blackBit, int xRes, int yRes);

/* Converts an uncompressed BMP (1, 8, 24 or 32 bits) into a JPEG of the same size. */
int bmp_to_jpeg(const char *bmpPath, const char *jpegPath);

/* Reads the size and component count of a JPEG held in memory. */
int jpeg_info(const unsigned char *data, size_t len, int *w, int *h, int *components,
    int *adobe, int *hSamp, int *vSamp);

/* One source page of a PDF merge. */
typedef struct {
    const char *path;
    int kind;       /* SDM_JPEG, SDM_G4, SDM_G3 or SDM_NONE */
    int width;      /* image pixels; read from the file for JPEG */
    int height;
    int boxWidth;   /* the source page's size, which sets its shape on the sheet; 0 = the image's */
    int boxHeight;
    int rotation;   /* clockwise degrees, a multiple of 90 */
} pdf_page;

int pdf_merge(const pdf_page *pages, int count, const char *outPath, int paper, int nup,
    int order, int flip);

/* Extracts each CCITT image of a PDF into <pdf name>_NNN.bmp; returns the count or an error. */
int pdf_ccitt_to_bmps(const char *pdfPath, char **bmpPaths, int maxPaths);

/* One page of a multi-page TIFF merge. */
typedef struct {
    const char *path;
    int resolution; /* dots per inch, both axes; 0 = not written */
    int width;
    int height;
    int orientation;
    long length;    /* bytes of image data at the start of the file; 0 = the whole file */
} tiff_page;

int tiff_merge(const tiff_page *pages, int count, int compression, const char *outPath);

#endif
