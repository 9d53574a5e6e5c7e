/*
 * PDF output and input. pdf_merge places JPEG, G4, G3 and uncompressed pages N to a sheet on
 * the given paper; the images go in as they are (DCTDecode, CCITTFaxDecode, plain samples).
 * pdf_ccitt_to_bmps takes the CCITT images back out of a PDF as BMP files.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "SharpDeskMobileUtility.h"

/* Paper sizes in points, portrait, in the order of ImageProcessing.paperSize. */
static const int PAPER[][2] = {
    { 864, 1296 }, /* A3 wide (12 x 18 in) */
    { 842, 1191 }, /* A3 */
    { 595, 842 },  /* A4 */
    { 420, 595 },  /* A5 */
    { 729, 1032 }, /* B4 */
    { 516, 729 },  /* B5 */
    { 792, 1224 }, /* Ledger */
    { 612, 792 },  /* Letter */
    { 612, 1008 }, /* Legal */
    { 522, 756 },  /* Executive */
    { 396, 612 },  /* Invoice */
    { 612, 936 },  /* Foolscap */
    { 765, 1106 }, /* 8K */
    { 553, 765 },  /* 16K */
    { 312, 624 },  /* DL */
    { 459, 649 },  /* C5 */
    { 297, 684 },  /* Com10 */
    { 279, 540 },  /* Monarch */
    { 283, 420 },  /* Japanese postcard */
    { 680, 941 },  /* Kaku 2 */
    { 340, 666 },  /* Choukei 3 */
    { 323, 459 },  /* You 2 */
    { 298, 666 },  /* You 4 */
};
#define PAPER_COUNT ((int) (sizeof PAPER / sizeof PAPER[0]))
#define PAPER_A4 2

/* Page orders of ImageProcessing.nupOrder. */
enum { LEFT_TO_RIGHT, RIGHT_TO_LEFT, UPPERLEFT_TO_RIGHT, UPPERLEFT_TO_BOTTOM,
    UPPERRIGHT_TO_LEFT, UPPERRIGHT_TO_BOTTOM };

typedef struct {
    FILE *f;
    long pos;
    long *offsets; /* byte offset of each object, by object number */
    int count;     /* object numbers used so far, 0 included */
    int cap;
    int failed;
} pdf_out;

static void out_write(pdf_out *o, const void *data, size_t len)
{
    if (fwrite(data, 1, len, o->f) != len) {
        o->failed = 1;
    }
    o->pos += (long) len;
}

static void out_printf(pdf_out *o, const char *fmt, ...)
{
    char buf[512];
    int n;
    va_list ap;
    va_start(ap, fmt);
    n = vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (n < 0 || n >= (int) sizeof buf) {
        o->failed = 1;
        return;
    }
    out_write(o, buf, (size_t) n);
}

static int out_new_object(pdf_out *o)
{
    if (o->count == o->cap) {
        long *grown = realloc(o->offsets, sizeof(long) * (size_t) (o->cap * 2));
        if (grown == NULL) {
            return SDM_ERR_MEMORY;
        }
        o->offsets = grown;
        o->cap *= 2;
    }
    o->offsets[o->count] = 0;
    return o->count++;
}

static void out_begin(pdf_out *o, int num)
{
    o->offsets[num] = o->pos;
    out_printf(o, "%d 0 obj\n", num);
}

static void out_stream(pdf_out *o, int num, const char *dict, const void *data, size_t len)
{
    out_begin(o, num);
    out_printf(o, "<< %s /Length %lu >>\nstream\n", dict, (unsigned long) len);
    out_write(o, data, len);
    out_printf(o, "\nendstream\nendobj\n");
}

/* Formats v with two decimals, whatever the process locale is. */
static const char *num(char *buf, double v)
{
    long c = (long) (v * 100 + (v < 0 ? -0.5 : 0.5));
    sprintf(buf, "%s%ld.%02ld", c < 0 ? "-" : "", labs(c) / 100, labs(c) % 100);
    return buf;
}

typedef struct {
    unsigned char *data;
    size_t len;
    char dict[320];
} pdf_image;

/* Reads one page's file and describes it as an image XObject. */
static int load_image(const pdf_page *p, pdf_image *img, int *w, int *h)
{
    int ret = sdm_read_file(p->path, 0, &img->data, &img->len);
    if (ret != SDM_OK) {
        return ret;
    }
    *w = p->width;
    *h = p->height;
    if (p->kind == SDM_JPEG) {
        int comps, adobe, hs, vs;
        const char *space;
        if (jpeg_info(img->data, img->len, w, h, &comps, &adobe, &hs, &vs) != SDM_OK) {
            return SDM_ERR_OTHER;
        }
        space = comps == 1 ? "/DeviceGray" : comps == 4 ? "/DeviceCMYK" : "/DeviceRGB";
        snprintf(img->dict, sizeof img->dict,
            "/Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace %s"
            " /BitsPerComponent 8%s /Filter /DCTDecode", *w, *h, space,
            comps == 4 && adobe ? " /Decode [1 0 1 0 1 0 1 0]" : "");
        return SDM_OK;
    }
    if (*w <= 0 || *h <= 0) {
        return SDM_ERR_OTHER;
    }
    if (p->kind == SDM_G4 || p->kind == SDM_G3) {
        /* CCITT white runs are white here (BlackIs1 false), as in TIFF and in the PDF filter. */
        int k = -1;
        if (p->kind == SDM_G3) {
            k = fax_g3_is_2d(img->data, img->len, *w, *h) ? *h : 0;
        }
        snprintf(img->dict, sizeof img->dict,
            "/Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceGray"
            " /BitsPerComponent 1 /Filter /CCITTFaxDecode /DecodeParms << /K %d /Columns %d"
            " /Rows %d /BlackIs1 false%s >>", *w, *h, k, *w, *h,
            k >= 0 ? " /EndOfLine true" : "");
        return SDM_OK;
    }
    {
        /*
         * Uncompressed samples in the PDF sense (0 = black for 1 bit). The depth follows from
         * the data size: 3 bytes a pixel is RGB, 1 byte gray, else 1 bit with rows padded to
         * whole bytes.
         */
        size_t pixels = (size_t) *w * (size_t) *h;
        int bits = img->len >= pixels * 3 ? 24 : img->len >= pixels ? 8 : 1;
        size_t need = bits == 1 ? ((size_t) *w + 7) / 8 * (size_t) *h : pixels * (size_t) (bits / 8);
        if (img->len < need) {
            return SDM_ERR_OTHER;
        }
        img->len = need;
        snprintf(img->dict, sizeof img->dict,
            "/Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace %s"
            " /BitsPerComponent %d", *w, *h, bits == 24 ? "/DeviceRGB" : "/DeviceGray",
            bits == 1 ? 1 : 8);
        return SDM_OK;
    }
}

/* Column and row of the cell that takes the k-th page of a sheet. */
static void cell_of(int k, int cols, int rows, int order, int *col, int *row)
{
    switch (order) {
    case RIGHT_TO_LEFT:
    case UPPERRIGHT_TO_LEFT:
        *col = cols - 1 - k % cols;
        *row = k / cols;
        break;
    case UPPERLEFT_TO_BOTTOM:
        *col = k / rows;
        *row = k % rows;
        break;
    case UPPERRIGHT_TO_BOTTOM:
        *col = cols - 1 - k / rows;
        *row = k % rows;
        break;
    default:
        *col = k % cols;
        *row = k / cols;
        break;
    }
}

/*
 * Appends the drawing of one image, scaled to fit and centred in the cell (x, y, cw, ch),
 * turned clockwise by rotation and mirrored left to right when flip is set.
 */
static void place(char *content, int index, double x, double y, double cw, double ch,
    double bw, double bh, int rotation, int flip)
{
    char n[6][32];
    double rw = (rotation % 180) ? bh : bw;
    double rh = (rotation % 180) ? bw : bh;
    double s = cw / rw < ch / rh ? cw / rw : ch / rh;
    double dw = rw * s, dh = rh * s;
    double x0 = x + (cw - dw) / 2, y0 = y + (ch - dh) / 2;
    double a, b, c, d, e, f;

    switch (rotation) {
    case 90:
        a = 0; b = -dh; c = dw; d = 0; e = x0; f = y0 + dh;
        break;
    case 180:
        a = -dw; b = 0; c = 0; d = -dh; e = x0 + dw; f = y0 + dh;
        break;
    case 270:
        a = 0; b = dh; c = -dw; d = 0; e = x0 + dw; f = y0;
        break;
    default:
        a = dw; b = 0; c = 0; d = dh; e = x0; f = y0;
        break;
    }
    if (flip) {
        a = -a;
        c = -c;
        e = 2 * x0 + dw - e;
    }
    sprintf(content + strlen(content), "q %s %s %s %s %s %s cm /Im%d Do Q\n", num(n[0], a),
        num(n[1], b), num(n[2], c), num(n[3], d), num(n[4], e), num(n[5], f), index);
}

static int pdf_sheets(pdf_out *o, const pdf_page *pages, int count, int paper, int nup,
    int order, int flip, int *kids)
{
    int cols = 1, rows, sheet = 0, first;

    while (cols * cols < nup) {
        cols++;
    }
    rows = (nup + cols - 1) / cols;
    for (first = 0; first < count; first += nup, sheet++) {
        int n = count - first < nup ? count - first : nup;
        int images[64];
        int c, r, i, ret, contents;
        double fw = 0, fh = 0, sw = 0, sh = 0;
        char *content = malloc((size_t) n * 160 + 1);
        char resources[64 * 24 + 1] = "";

        if (content == NULL) {
            return SDM_ERR_MEMORY;
        }
        content[0] = '\0';
        for (i = 0; i < n; i++) {
            const pdf_page *p = &pages[first + i];
            pdf_image img = { NULL, 0, "" };
            int w, h;
            double bw, bh;
            ret = load_image(p, &img, &w, &h);
            if (ret == SDM_OK) {
                ret = images[i] = out_new_object(o);
            }
            if (ret < 0) {
                free(img.data);
                free(content);
                return ret;
            }
            out_stream(o, images[i], img.dict, img.data, img.len);
            free(img.data);
            bw = p->boxWidth > 0 && p->boxHeight > 0 ? p->boxWidth : w;
            bh = p->boxWidth > 0 && p->boxHeight > 0 ? p->boxHeight : h;
            if (i == 0) {
                /*
                 * The first page sets the sheet: portrait pages go on a landscape sheet when
                 * the grid is wider than tall (2-up), and landscape pages turn the grid.
                 */
                int landscape;
                fw = (p->rotation % 180) ? bh : bw;
                fh = (p->rotation % 180) ? bw : bh;
                landscape = (fw > fh) != (cols != rows);
                sw = landscape ? PAPER[paper][1] : PAPER[paper][0];
                sh = landscape ? PAPER[paper][0] : PAPER[paper][1];
                if (fw > fh && cols != rows) {
                    c = cols;
                    cols = rows;
                    rows = c;
                }
            }
            cell_of(i, cols, rows, order, &c, &r);
            place(content, i, c * sw / cols, sh - (r + 1) * sh / rows, sw / cols, sh / rows,
                bw, bh, p->rotation, flip);
            sprintf(resources + strlen(resources), " /Im%d %d 0 R", i, images[i]);
        }
        /* The next sheet starts again from the grid as nup gives it. */
        if (rows > cols) {
            c = cols;
            cols = rows;
            rows = c;
        }
        contents = out_new_object(o);
        kids[sheet] = out_new_object(o);
        if (contents < 0 || kids[sheet] < 0) {
            free(content);
            return SDM_ERR_MEMORY;
        }
        out_stream(o, contents, "", content, strlen(content));
        free(content);
        out_begin(o, kids[sheet]);
        out_printf(o, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << "
            "/XObject <<%s >> /ProcSet [/PDF /ImageB /ImageC] >> /Contents %d 0 R >>\nendobj\n",
            (int) sw, (int) sh, resources, contents);
        if (o->failed) {
            return SDM_ERR_IO;
        }
    }
    return sheet;
}

int pdf_merge(const pdf_page *pages, int count, const char *outPath, int paper, int nup,
    int order, int flip)
{
    pdf_out o;
    int *kids;
    int sheets, i, ret = SDM_OK;
    long xref;

    if (pages == NULL || count <= 0) {
        return SDM_ERR_OTHER;
    }
    for (i = 0; i < count; i++) {
        FILE *f = pages[i].path != NULL ? fopen(pages[i].path, "rb") : NULL;
        if (f == NULL) {
            return SDM_ERR_PATH;
        }
        fclose(f);
    }
    if (paper < 0 || paper >= PAPER_COUNT) {
        paper = PAPER_A4;
    }
    nup = nup < 1 ? 1 : nup > 64 ? 64 : nup;

    memset(&o, 0, sizeof o);
    o.cap = 64;
    o.count = 3; /* 0 is the free head, 1 the catalog, 2 the page tree */
    o.offsets = calloc((size_t) o.cap, sizeof(long));
    kids = malloc(sizeof(int) * (size_t) count);
    if (o.offsets == NULL || kids == NULL) {
        free(o.offsets);
        free(kids);
        return SDM_ERR_MEMORY;
    }
    o.f = fopen(outPath, "wb");
    if (o.f == NULL) {
        free(o.offsets);
        free(kids);
        return SDM_ERR_PATH;
    }
    out_printf(&o, "%%PDF-1.4\n%%\xE2\xE3\xCF\xD3\n");
    sheets = pdf_sheets(&o, pages, count, paper, nup, order, flip, kids);
    if (sheets < 0) {
        ret = sheets;
    } else {
        out_begin(&o, 1);
        out_printf(&o, "<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        out_begin(&o, 2);
        out_printf(&o, "<< /Type /Pages /Count %d /Kids [", sheets);
        for (i = 0; i < sheets; i++) {
            out_printf(&o, " %d 0 R", kids[i]);
        }
        out_printf(&o, " ] >>\nendobj\n");
        xref = o.pos;
        out_printf(&o, "xref\n0 %d\n0000000000 65535 f\r\n", o.count);
        for (i = 1; i < o.count; i++) {
            out_printf(&o, "%010ld 00000 n\r\n", o.offsets[i]);
        }
        out_printf(&o, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n",
            o.count, xref);
        if (o.failed) {
            ret = SDM_ERR_IO;
        }
    }
    if (fclose(o.f) != 0 && ret == SDM_OK) {
        ret = SDM_ERR_IO;
    }
    if (ret != SDM_OK) {
        remove(outPath);
    }
    free(o.offsets);
    free(kids);
    return ret;
}

/* ---- Reading CCITT images back out of a PDF ---- */

static const unsigned char *find(const unsigned char *from, const unsigned char *end,
    const char *what)
{
    size_t n = strlen(what);
    for (; from + n <= end; from++) {
        if (memcmp(from, what, n) == 0) {
            return from;
        }
    }
    return NULL;
}

static int is_delimiter(int ch)
{
    return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == '\0'
        || strchr("()<>[]{}/%", ch) != NULL;
}

/* The value after the name key in [from, end), or NULL when the key isn't there. */
static const unsigned char *key_value(const unsigned char *from, const unsigned char *end,
    const char *key)
{
    const unsigned char *p = from;
    size_t n = strlen(key);
    while ((p = find(p, end, key)) != NULL) {
        p += n;
        if (p < end && is_delimiter(*p)) {
            while (p < end && (*p == ' ' || *p == '\r' || *p == '\n' || *p == '\t')) {
                p++;
            }
            return p;
        }
    }
    return NULL;
}

static long key_int(const unsigned char *from, const unsigned char *end, const char *key,
    long fallback)
{
    const unsigned char *p = key_value(from, end, key);
    return p != NULL ? strtol((const char *) p, NULL, 10) : fallback;
}

/* The integer value of object num, for a stream /Length given as a reference. */
static long object_int(const unsigned char *data, const unsigned char *end, long num)
{
    char head[32];
    const unsigned char *p = data;
    sprintf(head, "%ld 0 obj", num);
    while ((p = find(p, end, head)) != NULL) {
        if (p == data || is_delimiter(p[-1])) {
            return strtol((const char *) p + strlen(head), NULL, 10);
        }
        p++;
    }
    return -1;
}

int pdf_ccitt_to_bmps(const char *pdfPath, char **bmpPaths, int maxPaths)
{
    unsigned char *data;
    size_t len;
    const unsigned char *end, *p;
    int count = 0;
    int ret = sdm_read_file(pdfPath, 0, &data, &len);
    size_t baseLen = strlen(pdfPath);
    const char *dot = strrchr(pdfPath, '.');
    const char *slash = strrchr(pdfPath, '/');

    if (ret != SDM_OK) {
        return ret;
    }
    if (dot != NULL && (slash == NULL || dot > slash)) {
        baseLen = (size_t) (dot - pdfPath);
    }
    end = data + len;
    p = data;
    while (count < maxPaths && (p = find(p, end, "/CCITTFaxDecode")) != NULL) {
        const unsigned char *dict = p, *stream, *body;
        long w, h, k, length;
        int black = 1;
        unsigned char *rows;

        /* The image dictionary runs from its "obj" to its "stream". */
        while (dict > data && !(memcmp(dict, "obj", 3) == 0 && is_delimiter(dict[3]))) {
            dict--;
        }
        stream = find(p, end, "stream");
        p += 15;
        if (stream == NULL) {
            break;
        }
        w = key_int(dict, stream, "/Width", key_int(dict, stream, "/Columns", 1728));
        h = key_int(dict, stream, "/Height", key_int(dict, stream, "/Rows", 0));
        k = key_int(dict, stream, "/K", 0);
        {
            const unsigned char *v = key_value(dict, stream, "/BlackIs1");
            const unsigned char *decode = key_value(dict, stream, "/Decode");
            /* Either one turns the meaning of the decoded bits around. */
            if (v != NULL && *v == 't') {
                black ^= 1;
            }
            if (decode != NULL && *decode == '[' && strtol((const char *) decode + 1, NULL, 10) == 1) {
                black ^= 1;
            }
        }
        length = key_int(dict, stream, "/Length", -1);
        {
            const unsigned char *v = key_value(dict, stream, "/Length");
            char *after;
            if (v != NULL) {
                strtol((const char *) v, &after, 10);
                strtol(after, &after, 10);
                while (*after == ' ') {
                    after++;
                }
                if (*after == 'R') {
                    length = object_int(data, end, length);
                }
            }
        }
        body = stream + 6;
        if (body < end && *body == '\r') {
            body++;
        }
        if (body < end && *body == '\n') {
            body++;
        }
        if (length < 0 || length > end - body) {
            const unsigned char *stop = find(body, end, "endstream");
            length = (stop != NULL ? stop : end) - body;
        }
        ret = fax_decode(body, (size_t) length, (int) w, (int) h, k < 0 ? SDM_G4 : SDM_G3,
            k > 0, &rows);
        if (ret == SDM_OK) {
            bmpPaths[count] = malloc(baseLen + 16);
            if (bmpPaths[count] == NULL) {
                ret = SDM_ERR_MEMORY;
            } else {
                sprintf(bmpPaths[count], "%.*s_%03d.bmp", (int) baseLen, pdfPath, count + 1);
                ret = bmp_write_1bit(bmpPaths[count], rows, (int) w, (int) h,
                    ((size_t) w + 7) / 8, black, 0, 0);
                count++;
            }
            free(rows);
        }
        if (ret != SDM_OK) {
            break;
        }
        p = body + length;
    }
    free(data);
    return ret == SDM_OK ? count : ret;
}
