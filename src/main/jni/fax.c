/*
 * CCITT G3/G4 decoding. The raw strip is wrapped in a one-strip TIFF held in memory, and
 * libtiff's fax codec decodes it.
 */
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <tiffio.h>

#include "SharpDeskMobileUtility.h"

/* libtiff reports through global handlers; these count per thread what the decoder reported. */
static _Thread_local int faxErrors;
static _Thread_local int faxWarnings;

static void count_error(const char *module, const char *fmt, va_list ap)
{
    (void) module; (void) fmt; (void) ap;
    faxErrors++;
}

static void count_warning(const char *module, const char *fmt, va_list ap)
{
    (void) module; (void) fmt; (void) ap;
    faxWarnings++;
}

typedef struct {
    unsigned char *data;
    toff_t size;
    toff_t pos;
} mem_file;

static tmsize_t mem_read(thandle_t h, void *buf, tmsize_t n)
{
    mem_file *m = (mem_file *) h;
    if (m->pos >= m->size) {
        return 0;
    }
    if ((toff_t) n > m->size - m->pos) {
        n = (tmsize_t) (m->size - m->pos);
    }
    memcpy(buf, m->data + m->pos, (size_t) n);
    m->pos += (toff_t) n;
    return n;
}

static tmsize_t mem_write(thandle_t h, void *buf, tmsize_t n)
{
    (void) h; (void) buf; (void) n;
    return 0;
}

static toff_t mem_seek(thandle_t h, toff_t off, int whence)
{
    mem_file *m = (mem_file *) h;
    if (whence == SEEK_CUR) {
        off += m->pos;
    } else if (whence == SEEK_END) {
        off += m->size;
    }
    m->pos = off;
    return off;
}

static int mem_close(thandle_t h)
{
    (void) h;
    return 0;
}

static toff_t mem_size(thandle_t h)
{
    return ((mem_file *) h)->size;
}

static int mem_map(thandle_t h, void **base, toff_t *size)
{
    (void) h; (void) base; (void) size;
    return 0;
}

static void mem_unmap(thandle_t h, void *base, toff_t size)
{
    (void) h; (void) base; (void) size;
}

static void put16(unsigned char *p, unsigned v)
{
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
}

static void put32(unsigned char *p, unsigned long v)
{
    put16(p, (unsigned) (v & 0xffff));
    put16(p + 2, (unsigned) (v >> 16));
}

static unsigned char *put_entry(unsigned char *p, unsigned tag, unsigned type, unsigned long v)
{
    put16(p, tag);
    put16(p + 2, type);
    put32(p + 4, 1);
    if (type == 3) {
        put16(p + 8, (unsigned) v);
        put16(p + 10, 0);
    } else {
        put32(p + 8, v);
    }
    return p + 12;
}

int fax_decode(const unsigned char *data, size_t len, int w, int h, int compression, int twoD,
    unsigned char **rows)
{
    enum { ENTRIES = 10, HEAD = 8 + 2 + ENTRIES * 12 + 4 };
    size_t stride = ((size_t) w + 7) / 8;
    mem_file m;
    unsigned char *p;
    TIFF *tif;
    int y;
    int ret = SDM_OK;

    *rows = NULL;
    if (data == NULL || w <= 0 || h <= 0) {
        return SDM_ERR_OTHER;
    }
    m.size = HEAD + len;
    m.pos = 0;
    m.data = malloc(HEAD + len);
    *rows = calloc((size_t) h, stride);
    if (m.data == NULL || *rows == NULL) {
        free(m.data);
        free(*rows);
        *rows = NULL;
        return SDM_ERR_MEMORY;
    }
    memcpy(m.data, "II*\0", 4);
    put32(m.data + 4, 8);
    put16(m.data + 8, ENTRIES);
    p = m.data + 10;
    p = put_entry(p, TIFFTAG_IMAGEWIDTH, 4, (unsigned long) w);
    p = put_entry(p, TIFFTAG_IMAGELENGTH, 4, (unsigned long) h);
    p = put_entry(p, TIFFTAG_BITSPERSAMPLE, 3, 1);
    p = put_entry(p, TIFFTAG_COMPRESSION, 3, (unsigned long) compression);
    p = put_entry(p, TIFFTAG_PHOTOMETRIC, 3, PHOTOMETRIC_MINISWHITE);
    p = put_entry(p, TIFFTAG_STRIPOFFSETS, 4, HEAD);
    p = put_entry(p, TIFFTAG_SAMPLESPERPIXEL, 3, 1);
    p = put_entry(p, TIFFTAG_ROWSPERSTRIP, 4, (unsigned long) h);
    p = put_entry(p, TIFFTAG_STRIPBYTECOUNTS, 4, (unsigned long) len);
    if (compression == SDM_G3) {
        p = put_entry(p, TIFFTAG_GROUP3OPTIONS, 4, twoD ? GROUP3OPT_2DENCODING : 0);
    } else {
        p = put_entry(p, TIFFTAG_GROUP4OPTIONS, 4, 0);
    }
    put32(p, 0);
    memcpy(m.data + HEAD, data, len);

    TIFFSetErrorHandler(count_error);
    TIFFSetWarningHandler(count_warning);
    tif = TIFFClientOpen("fax", "rm", (thandle_t) &m, mem_read, mem_write, mem_seek, mem_close,
        mem_size, mem_map, mem_unmap);
    if (tif == NULL) {
        ret = SDM_ERR_OTHER;
    } else {
        for (y = 0; y < h; y++) {
            if (TIFFReadScanline(tif, *rows + (size_t) y * stride, (uint32_t) y, 0) < 0) {
                ret = SDM_ERR_OTHER;
                break;
            }
        }
        TIFFClose(tif);
    }
    free(m.data);
    if (ret != SDM_OK) {
        free(*rows);
        *rows = NULL;
    }
    return ret;
}

/* Decodes once and scores the result: errors weigh more than warnings, a failure most. */
static long fax_score(const unsigned char *data, size_t len, int w, int h, int twoD)
{
    unsigned char *rows;
    int ret;
    faxErrors = 0;
    faxWarnings = 0;
    ret = fax_decode(data, len, w, h, SDM_G3, twoD, &rows);
    free(rows);
    if (ret != SDM_OK) {
        return 1L << 30;
    }
    return faxErrors * 1000L + faxWarnings;
}

int fax_g3_is_2d(const unsigned char *data, size_t len, int w, int h)
{
    long oneD = fax_score(data, len, w, h, 0);
    if (oneD == 0) {
        return 0;
    }
    return fax_score(data, len, w, h, 1) < oneD;
}

int fax_decode_any(const unsigned char *data, size_t len, int w, int h, int compression,
    unsigned char **rows)
{
    int twoD = 0;
    if (compression == SDM_G3) {
        twoD = fax_g3_is_2d(data, len, w, h);
    }
    return fax_decode(data, len, w, h, compression, twoD, rows);
}
