/*
 * Multi-page TIFF through libtiff: each page's data (a G4, G3 or uncompressed strip, or a whole
 * JPEG file) goes in as the one raw strip of its own directory.
 */
#include <stdio.h>
#include <stdlib.h>
#include <tiffio.h>

#include "SharpDeskMobileUtility.h"

static int write_page(TIFF *tif, const tiff_page *p, int compression, int number, int total)
{
    unsigned char *data;
    size_t len;
    int w = p->width, h = p->height;
    int ret = sdm_read_file(p->path, p->length, &data, &len);

    if (ret != SDM_OK) {
        return ret;
    }
    /* The compression comes first: it decides which other tags libtiff takes. */
    TIFFSetField(tif, TIFFTAG_COMPRESSION, compression);
    if (compression == SDM_JPEG) {
        int jw, jh, comps, adobe, hs, vs;
        if (jpeg_info(data, len, &jw, &jh, &comps, &adobe, &hs, &vs) != SDM_OK) {
            free(data);
            return SDM_ERR_OTHER;
        }
        w = jw;
        h = jh;
        TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 8);
        TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, comps);
        if (comps == 3) {
            TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_YCBCR);
            TIFFSetField(tif, TIFFTAG_YCBCRSUBSAMPLING, hs, vs);
        } else {
            TIFFSetField(tif, TIFFTAG_PHOTOMETRIC,
                comps == 1 ? PHOTOMETRIC_MINISBLACK : PHOTOMETRIC_SEPARATED);
        }
    } else {
        if (w <= 0 || h <= 0) {
            free(data);
            return SDM_ERR_OTHER;
        }
        TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 1);
        TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
        TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISWHITE);
        TIFFSetField(tif, TIFFTAG_FILLORDER, FILLORDER_MSB2LSB);
        if (compression == SDM_G3) {
            TIFFSetField(tif, TIFFTAG_GROUP3OPTIONS,
                fax_g3_is_2d(data, len, w, h) ? GROUP3OPT_2DENCODING : 0);
        }
    }
    TIFFSetField(tif, TIFFTAG_SUBFILETYPE, FILETYPE_PAGE);
    TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, w);
    TIFFSetField(tif, TIFFTAG_IMAGELENGTH, h);
    TIFFSetField(tif, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
    TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, h);
    TIFFSetField(tif, TIFFTAG_ORIENTATION,
        p->orientation >= 1 && p->orientation <= 8 ? p->orientation : ORIENTATION_TOPLEFT);
    TIFFSetField(tif, TIFFTAG_PAGENUMBER, number, total);
    if (p->resolution > 0) {
        TIFFSetField(tif, TIFFTAG_XRESOLUTION, (float) p->resolution);
        TIFFSetField(tif, TIFFTAG_YRESOLUTION, (float) p->resolution);
        TIFFSetField(tif, TIFFTAG_RESOLUTIONUNIT, RESUNIT_INCH);
    }
    if (TIFFWriteRawStrip(tif, 0, data, (tmsize_t) len) < 0 || !TIFFWriteDirectory(tif)) {
        ret = SDM_ERR_IO;
    }
    free(data);
    return ret;
}

int tiff_merge(const tiff_page *pages, int count, int compression, const char *outPath)
{
    TIFF *tif;
    int i, ret = SDM_OK;

    if (pages == NULL || count <= 0 || (compression != SDM_NONE && compression != SDM_G3
        && compression != SDM_G4 && compression != SDM_JPEG)) {
        return SDM_ERR_OTHER;
    }
    for (i = 0; i < count; i++) {
        FILE *f = pages[i].path != NULL ? fopen(pages[i].path, "rb") : NULL;
        if (f == NULL) {
            return SDM_ERR_PATH;
        }
        fclose(f);
    }
    tif = TIFFOpen(outPath, "w");
    if (tif == NULL) {
        return SDM_ERR_PATH;
    }
    for (i = 0; i < count && ret == SDM_OK; i++) {
        ret = write_page(tif, &pages[i], compression, i, count);
    }
    TIFFClose(tif);
    if (ret != SDM_OK) {
        remove(outPath);
    }
    return ret;
}
