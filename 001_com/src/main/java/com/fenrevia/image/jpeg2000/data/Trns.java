/*
 * Computes a multi-level two-dimensional wavelet transform of a float image and its inverse, using
 * integer 5/3 lifting when reversible is true and a six-constant float lifting otherwise. The
 * forward path lifts the current band in place, columns first and then rows. It then copies out
 * four quarter bands by row and column parity and feeds the low band to the next level. Each
 * one-dimensional pass works on a buffer with four mirrored samples on each side. The inverse
 * folds a list of coefficient buffers: it spreads the running low band into the even grid
 * positions of the next buffer, then undoes the lifting along rows and then columns.
 */
package com.fenrevia.image.jpeg2000.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Trns {

    /**
     * ALPHA to DELTA weight the four lifting passes in forward order; ZETA scales odd positions
     * and ZETA_ even ones, and since their product is about 1 the inverse swaps them to undo the
     * scaling.
     */
    private static final float ALPHA = -1.5861343F,
            BETA = -0.052980117F,
            GAMMA = 0.8829111F,
            DELTA = 0.44350687F,
            ZETA = 1.2301741F,
            ZETA_ = 0.8128931F;

    /**
     * Returns the bands coarsest first. With NL = 2, level 1 appends HH1, LH1, HL1, level 2
     * appends HH2, LH2, HL2, and LL2 is added last, so the reversal gives LL2, HL2, LH2, HH2, HL1,
     * LH1, HH1. With NL = 0 the list holds only the input band. Level 1 lifts the pixels array in
     * place.
     */
    public static List<Subband> getForward(float[] pixels, int iw, int ih, int NL, boolean reversible) {
        Subband cur = new Subband();
        List<Subband> result = new ArrayList<>();
        cur.width = iw;
        cur.height = ih;
        cur.floats = pixels;
        Subband[] coefs;
        for (int lev = 1; lev <= NL; lev++) {
            // Sizes come from the original iw and ih and the level number; ceil(ceil(x / 2) / 2)
            // equals ceil(x / 4), so this matches halving cur with rounding up.
            coefs = twoDSD(cur, iw, ih, lev, reversible);
            cur = coefs[0];
            // Detail bands go in as HH, LH, HL so the final reversal leaves them in HL, LH, HH
            // order.
            for (int i = 3; i > 0; i--) {
                result.add(coefs[i]);
            }
        }
        result.add(cur);
        Collections.reverse(result);
        return result;
    }

    /**
     * Example with iw = 5, ih = 3, lev = 1: LL is 3x2, HL 2x2, LH 3x1 and HH 2x1, which is 15
     * samples, matching the 5x3 input. An odd side length gives its extra sample to the low half.
     */
    private static Subband[] twoDSD(Subband band, int iw, int ih, int lev, boolean reversible) {

        verSD(band, band.x, band.x + band.width, band.y, band.y + band.height, reversible);
        horSD(band, band.x, band.x + band.width, band.y, band.y + band.height, reversible);
        Subband ll = new Subband();
        // powN is the total downsampling at this level; subtracting powM before dividing counts
        // only positions that were odd at the previous level.
        int powN = 1 << (lev), powM = 1 << (lev - 1);

        ll.width = (int) Math.abs(Math.ceil(1.0 * iw / powN));
        ll.height = (int) Math.abs(Math.ceil(1.0 * ih / powN));
        ll.floats = new float[ll.width * ll.height];
        interleaveLL(band, ll, band.x, band.x + band.width, band.y, band.y + band.height);
        ll.type = 0; // LL

        Subband hl = new Subband();
        hl.width = (int) Math.abs(Math.ceil((1.0 * iw - powM * 1) / powN));
        hl.height = (int) Math.abs(Math.ceil((1.0 * ih - powM * 0) / powN));
        hl.floats = new float[hl.width * hl.height];
        interleaveHL(band, hl, band.x, band.x + band.width, band.y, band.y + band.height);
        hl.type = 2; // HL

        Subband lh = new Subband();
        lh.width = (int) Math.abs(Math.ceil((1.0 * iw - powM * 0) / powN));
        lh.height = (int) Math.abs(Math.ceil((1.0 * ih - powM * 1) / powN));
        lh.floats = new float[lh.width * lh.height];
        interleaveLH(band, lh, band.x, band.x + band.width, band.y, band.y + band.height);
        lh.type = 1; // LH

        Subband hh = new Subband();
        hh.width = (int) Math.abs(Math.ceil((1.0 * iw - powM * 1) / powN));
        hh.height = (int) Math.abs(Math.ceil((1.0 * ih - powM * 1) / powN));
        hh.floats = new float[hh.width * hh.height];
        interleaveHH(band, hh, band.x, band.x + band.width, band.y, band.y + band.height);
        hh.type = 3; // HH

        return new Subband[]{ll, hl, lh, hh};
    }

    /**
     * Filters one line in place. items is copied to ext at offset 4, padded, lifted and copied
     * back, so ext must be eight samples longer than items. Afterwards even positions of items
     * hold low-pass values and odd positions high-pass values, still interleaved.
     */
    private static void oneDSD(float[] items, float[] ext, boolean reversible) {
        System.arraycopy(items, 0, ext, 4, items.length);
        int start, end = items.length;
        // Mirror without repeating the edge sample: ext[3..0] gets items[1..4], and the right side
        // items[end-2] downward. Both sides are filled in turn from ext, as the inverse does, so
        // fewer than five samples mirror again off the other side's padding.
        for (int i = 0; i < 4; i++) {
            ext[3 - i] = ext[5 + i];
            ext[end + 4 + i] = ext[end + 2 - i];
        }
        start = 4;
        end = end + 4;
        if (reversible) {
            filterReversible(start, end, ext);
        } else {
            filterIrreversible(start, end, ext);
        }
        System.arraycopy(ext, 4, items, 0, items.length);
    }

    /**
     * 5/3 lifting: first predicts odd samples from their even neighbours, then updates even
     * samples with rounding; floors, as the inverse takes them, keep the transform exactly reversible.
     */
    private static void filterReversible(int start, int end, float[] ext) {
        // Predict pass over odd positions 3 through end. It starts one slot left of the first
        // sample so the update at position 4 finds an already predicted neighbour at 3.
        int k = (start - 3 + 1) >> 1;
        int idx = k << 1;
        int bound = end + 1;
        while (idx + 1 < bound) {
            ext[idx + 1] = ext[idx + 1] - (float) Math.floor((ext[idx] + ext[idx + 2]) / 2.0f);
            idx = idx + 2;
        }
        // Update pass over even positions from 4 up to end. With five samples, end is 9: odds 3,
        // 5, 7, 9 are predicted, then evens 4, 6, 8 are updated, and the update at 8 reads the
        // predicted 7 and 9.
        k = start >> 1;
        idx = k << 1;
        bound = end;
        while (idx < bound) {
            ext[idx] = ext[idx] + (float) Math.floor((ext[idx - 1] + ext[idx + 1] + 2.0f) / 4.0f);
            idx = idx + 2;
        }
    }

    /**
     * Four lifting passes followed by two scalings. Each pass reaches one position further out on
     * each side than the next pass reads: ALPHA covers odd positions 1 to end + 2, BETA even
     * positions from 2 below end + 2, GAMMA odd 3 to end, and DELTA even from 4 below end. The
     * four padding slots per side are therefore used up exactly, and the highest read, end + 3, is
     * the last slot of ext.
     */
    private static void filterIrreversible(int start, int end, float[] ext) {
        int k = (start - 5 + 1) >> 1;
        int bound = end + 3;
        int idx = k << 1;
        while (idx + 1 < bound) {
            ext[idx + 1] = ext[idx + 1] + ALPHA * (ext[idx] + ext[idx + 2]);
            idx = idx + 2;
        }
        k = (start - 2) >> 1;
        bound = end + 2;
        idx = k << 1;
        while (idx < bound) {
            ext[idx] = ext[idx] + BETA * (ext[idx - 1] + ext[idx + 1]);
            idx = idx + 2;
        }
        k = (start - 3 + 1) >> 1;
        bound = end + 1;
        idx = k << 1;
        while (idx + 1 < bound) {
            ext[idx + 1] = ext[idx + 1] + (GAMMA * (ext[idx] + ext[idx + 2]));
            idx = idx + 2;
        }
        k = start >> 1;
        bound = end;
        idx = k << 1;
        while (idx < bound) {
            ext[idx] = ext[idx] + (DELTA * (ext[idx - 1] + ext[idx + 1]));
            idx = idx + 2;
        }
        // The odd scaling starts at slot 3, which is padding; it is dropped when ext is copied
        // back.
        k = (start - 1) >> 1;
        bound = end;
        idx = k << 1;
        while (idx + 1 < bound) {
            ext[idx + 1] = ZETA * ext[idx + 1];
            idx = idx + 2;
        }
        k = start >> 1;
        bound = end;
        idx = k << 1;
        while (idx < bound) {
            ext[idx] = ZETA_ * ext[idx];
            idx = idx + 2;
        }
    }

    /**
     * Filters every column from u0 to u1 in turn, reusing one items and ext pair; getVerData
     * gathers the column's strided samples and setVerData writes them back.
     */
    private static void verSD(Subband band, int u0, int u1, int v0, int v1, boolean reversible) {
        float[] items = new float[v1 - v0];
        float[] ext = new float[items.length + 8];
        for (int u = u0; u < u1; u++) {
            getVerData(band, items, u, v0, v1);
            oneDSD(items, ext, reversible);
            setVerData(band, items, u, v0, v1);
        }
    }

    /**
     * Rows are contiguous, so each one is copied straight out of band.floats at v times the band
     * width and back again.
     */
    private static void horSD(Subband band, int u0, int u1, int v0, int v1, boolean reversible) {
        float[] items = new float[u1 - u0];
        float[] ext = new float[items.length + 8];
        for (int v = v0; v < v1; v++) {
            System.arraycopy(band.floats, v * band.width, items, 0, u1 - u0);
            oneDSD(items, ext, reversible);
            System.arraycopy(items, 0, band.floats, v * band.width, u1 - u0);
        }
    }

    /**
     * Sample x of column u sits at x * band.width + u in the row-major array.
     */
    private static void getVerData(Subband band, float[] items, int u, int v0, int v1) {
        for (int x = v0; x < v1; x++) {
            items[x] = band.floats[x * band.width + u];
        }
    }

    private static void setVerData(Subband band, float[] items, int u, int v0, int v1) {
        for (int x = v0; x < v1; x++) {
            band.floats[x * band.width + u] = items[x];
        }
    }

    /**
     * Copies the even-row, even-column samples, which are low-pass in both directions. The loop
     * writes before it tests its bounds, so each range must hold at least one sample. With u0 = 0
     * and u1 = 5, uend is 3 and source columns 0, 2, 4 are read.
     */
    private static void interleaveLL(Subband src, Subband dst, int u0, int u1, int v0, int v1) {
        int dstU = (int) Math.ceil(u0 / 2.f), dstV = (int) Math.ceil(v0 / 2.f);

        int srcWidth = src.width;
        int dstWidth = dst.width;
        float[] srcData = src.floats;
        float[] dstData = dst.floats;

        int uend = (u1 + 1) >> 1;
        int vend = (v1 + 1) >> 1;

        while (true) {
            dstData[dstV * dstWidth + dstU] = srcData[2 * dstV * srcWidth + 2 * dstU];
            if (++dstU >= uend) {
                if (++dstV >= vend) {
                    break;
                }
                dstU = (u0 + 1) >> 1;
            }
        }
    }

    /**
     * Even rows and odd columns. With u1 = 5, uend is 2, so source columns 1 and 3 are read.
     */
    private static void interleaveHL(Subband src, Subband dst, int u0, int u1, int v0, int v1) {
        int srcWidth = src.width;
        int dstWidth = dst.width;
        float[] srcData = src.floats;
        float[] dstData = dst.floats;

        int dstU = u0 >> 1, dstV = (v0 + 1) >> 1;
        int uend = u1 >> 1;
        int vend = (v1 + 1) >> 1;
        while (true) {
            dstData[dstV * dstWidth + dstU] = srcData[2 * dstV * srcWidth + 2 * dstU + 1];
            if (++dstU >= uend) {
                if (++dstV >= vend) {
                    break;
                }
                dstU = u0 >> 1;
            }
        }
    }

    /**
     * Odd rows and even columns. With v1 = 3, vend is 1, so only source row 1 is read.
     */
    private static void interleaveLH(Subband src, Subband dst, int u0, int u1, int v0, int v1) {
        int srcWidth = src.width;
        int dstWidth = dst.width;
        float[] srcData = src.floats;
        float[] dstData = dst.floats;

        int dstU = (u0 + 1) >> 1, dstV = v0 >> 1;
        int uend = (u1 + 1) >> 1;
        int vend = v1 >> 1;
        while (true) {
            dstData[dstV * dstWidth + dstU] = srcData[(2 * dstV + 1) * srcWidth + 2 * dstU];
            if (++dstU >= uend) {
                if (++dstV >= vend) {
                    break;
                }
                dstU = (u0 + 1) >> 1;
            }
        }
    }

    /**
     * Odd rows and odd columns, which are high-pass in both directions.
     */
    private static void interleaveHH(Subband src, Subband dst, int u0, int u1, int v0, int v1) {
        int srcWidth = src.width;
        int dstWidth = dst.width;
        float[] srcData = src.floats;
        float[] dstData = dst.floats;

        int dstU = u0 >> 1, dstV = v0 >> 1;
        int uend = u1 >> 1;
        int vend = v1 >> 1;
        while (true) {
            dstData[dstV * dstWidth + dstU] = srcData[(2 * dstV + 1) * srcWidth + 2 * dstU + 1];
            if (++dstU >= uend) {
                if (++dstV >= vend) {
                    break;
                }
                dstU = u0 >> 1;
            }
        }
    }

    /**
     * The first element is the coarsest band. Each later element is the next finer buffer, into
     * which the running result is spread as its low band. Only the parity of u0 and v0 is used,
     * and the same values apply at every level. A list with one element is returned as it is.
     */
    public static SubbandCoefficient getInversed(List<SubbandCoefficient> subCos, int u0, int v0, boolean reversible) {
        SubbandCoefficient sc;
        SubbandCoefficient sb = subCos.get(0);
        for (int i = 1; i < subCos.size(); i++) {
            sc = subCos.get(i);
            sb = getNext(sb, sc, u0, v0, reversible);
        }
        return sb;
    }

    /**
     * The line sits at data[4] through data[3 + size], and data has four free slots on each side
     * for initData to fill. len is size halved and rounded down: 2 for both 4 and 5.
     */
    private static void applyFilter(float[] data, int size, boolean reversible) {
        initData(data, size);
        int len = size >> 1;
        if (reversible) {
            inverseReversible(data, len);
        } else {
            inverseIrreversible(data, len);
        }
    }

    /**
     * Undoes the forward steps in reverse order, with the even rescaling by ZETA folded into the
     * DELTA pass. Each pass covers one slot fewer on each side than the one before, narrowing from
     * the padding toward the signal: len + 4 odd slots from 1, then len + 3 even from 2, len + 2
     * odd from 3, len + 1 even from 4 and len odd from 5.
     */
    private static void inverseIrreversible(float[] data, int len) {
        float lval;
        float rval;
        int j = 1;
        int count = len + 4;
        while (count > 0) {
            data[j] = data[j] * ZETA_;
            count--;
            j += 2;
        }
        // each pass below handles two samples per iteration, so the counter drops twice
        j = 2;
        // lval and rval swap roles, so each odd neighbour's product is computed once and serves
        // both even positions beside it.
        lval = DELTA * data[j - 1];
        count = len + 2;
        while (count >= 0) {
            rval = DELTA * data[j + 1];
            data[j] = data[j] * ZETA - lval - rval;
            count--;
            if (count < 0) {
                break;
            }
            j += 2;
            lval = DELTA * data[j + 1];
            data[j] = data[j] * ZETA - lval - rval;
            j += 2;
            count--;
        }
        j = 3;
        lval = GAMMA * data[j - 1];
        count = len + 1;
        while (count >= 0) {
            rval = GAMMA * data[j + 1];
            data[j] = data[j] - (lval + rval);
            count--;
            if (count < 0) {
                break;
            }
            j += 2;
            lval = GAMMA * data[j + 1];
            data[j] = data[j] - (lval + rval);
            j += 2;
            count--;
        }

        j = 4;
        lval = BETA * data[j - 1];
        count = len;
        while (count >= 0) {
            rval = BETA * data[j + 1];
            data[j] = data[j] - (lval + rval);
            count--;
            if (count < 0) {
                break;
            }
            j += 2;
            lval = BETA * data[j + 1];
            data[j] = data[j] - (lval + rval);
            j += 2;
            count--;
        }

        // With len zero there is no odd sample to restore, so the ALPHA pass is skipped.
        if (len == 0) {
            return;
        }
        j = 5;
        lval = ALPHA * data[j - 1];
        count = len - 1;
        while (count >= 0) {
            rval = ALPHA * data[j + 1];
            data[j] = data[j] - (lval + rval);
            count--;
            if (count < 0) {
                return;
            }
            j += 2;
            lval = ALPHA * data[j + 1];
            data[j] = data[j] - (lval + rval);
            j += 2;
            count--;
        }
    }

    /**
     * Mirrors four samples onto each side without repeating the edge: data[3] gets data[5], and
     * data[4 + size] gets data[2 + size]. Left and right writes alternate so that on short lines a
     * read finds a slot the other side has just filled. With size 2, data[6] is written from
     * data[4], and data[2] then takes data[6].
     */
    private static void initData(float[] data, int size) {
        int leftDst = 3;
        int leftSrc = 5;
        int rightSrc = 4 + size - 2;
        int rightDst = 4 + size;
        data[leftDst--] = data[leftSrc++];
        data[rightDst++] = data[rightSrc--];
        data[leftDst--] = data[leftSrc++];
        data[rightDst++] = data[rightSrc--];
        data[leftDst--] = data[leftSrc++];
        data[rightDst++] = data[rightSrc--];
        data[leftDst] = data[leftSrc];
        data[rightDst] = data[rightSrc];
    }

    /**
     * Undoes the update first, on len + 1 even slots from 4, then the prediction, on len odd slots
     * from 5. The int cast and shift give the same floor as the forward pass while the sums are
     * whole numbers. With size 4, evens 4, 6, 8 are restored, 8 being mirrored padding, so the odd
     * pass at 7 reads a restored right neighbour.
     */
    private static void inverseReversible(float[] data, int len) {
        int count = len;
        int j = 4;
        while (count >= 0) {
            data[j] = data[j] - ((int) (data[j - 1] + data[j + 1] + 2f) >> 2);
            count--;
            j += 2;
        }
        count = len - 1;
        j = 5;
        while (count >= 0) {
            data[j] = data[j] + ((int) (data[j - 1] + data[j + 1]) >> 1);
            count--;
            j += 2;
        }
    }

    /**
     * Builds the finer level in other's array. The low band goes into even rows and even columns,
     * the other positions are used as they stand, and then rows and columns are inverted. The
     * result shares other's array. A 3x2 low band in a 5x3 buffer fills columns 0, 2, 4 of rows 0
     * and 2.
     */
    private static SubbandCoefficient getNext(SubbandCoefficient ll, SubbandCoefficient other, int u0, int v0, boolean reversible) {
        int widthLL = ll.width;
        int heightLL = ll.height;
        int width = other.width;
        int height = other.height;
        int w2 = width << 1;
        float[][] colBuffers;
        int numBuffers, currentBuffer, stop;

        spreadLL(ll, other, widthLL, heightLL, w2);

        filterRows(other, u0, width, height, reversible);

        // Columns are filtered in batches of up to 16 buffers, each with four spare slots at both
        // ends.
        numBuffers = 16;
        colBuffers = new float[numBuffers][height + 8];
        currentBuffer = 0;
        stop = 4 + height;

        // A single row cannot be lifted vertically, so columns are filtered only when height is at
        // least two.
        if (height == 1) {
            handleSinglePixelHeight(other, v0, width);
        } else {
            filterColumns(other, width, height, numBuffers, colBuffers, currentBuffer, stop, reversible);
        }

        SubbandCoefficient sc = new SubbandCoefficient();
        sc.width = width;
        sc.height = height;
        sc.floatItems = other.floatItems;

        return sc;
    }

    /**
     * Loads a batch of columns in one walk over the rows, filters each buffer, and writes the
     * batch back after its last buffer. With width 20, u = 0 loads columns 0 to 15, buffers 15
     * down to 0 are filtered over u = 0 to 15, and at u = 15 the batch goes back from k = 0. At u
     * = 16 numBuffers drops to 4, and that last batch goes back from k = 16 at u = 19.
     */
    private static void filterColumns(SubbandCoefficient other, int width, int height, int numBuffers, float[][] colBuffers, int currentBuffer, int stop, boolean reversible) {
        int k;
        for (int u = 0; u < width; u++) {
            if (currentBuffer == 0) {
                numBuffers = Math.min(width - u, numBuffers);
                k = u;
                for (int row = 4; row < stop; row++) {
                    for (int buf = 0; buf < numBuffers; buf++) {
                        colBuffers[buf][row] = other.floatItems[k + buf];
                    }
                    k += width;
                }
                currentBuffer = numBuffers;
            }

            currentBuffer--;
            float[] buffer = colBuffers[currentBuffer];
            applyFilter(buffer, height, reversible);

            if (currentBuffer == 0) {
                k = u - numBuffers + 1;
                for (int row = 4; row < stop; row++) {
                    for (int buf = 0; buf < numBuffers; buf++) {
                        other.floatItems[k + buf] = colBuffers[buf][row];
                    }
                    k += width;
                }
            }
        }
    }

    /**
     * A one-row level keeps its samples, except that an odd v0 halves each one.
     */
    private static void handleSinglePixelHeight(SubbandCoefficient other, int v0, int width) {
        if ((v0 & 1) != 0) {
            for (int u = 0; u < width; u++) {
                other.floatItems[u] *= 0.5;
            }
        }
    }

    /**
     * Each row is copied to offset 4 of one reused buffer, inverted and copied back; initData
     * rewrites the padding for every row. A one-column level is not filtered and is halved only
     * when u0 is odd.
     */
    private static void filterRows(SubbandCoefficient other, int u0, int width, int height, boolean reversible) {
        int k;
        float[] rowBuffer = new float[width + 8];
        if (width == 1) {
            if ((u0 & 1) != 0) {
                k = 0;
                for (int v = 0; v < height; v++) {
                    other.floatItems[k] *= 0.5f;
                    k++;
                }
            }
        } else {
            k = 0;
            for (int v = 0; v < height; v++) {
                System.arraycopy(other.floatItems, k, rowBuffer, 4, width);
                applyFilter(rowBuffer, width, reversible);
                System.arraycopy(rowBuffer, 4, other.floatItems, k, width);
                k += width;
            }
        }
    }

    /**
     * Writes ll row i, column j to row 2i, column 2j of other. w2 is twice other's width, so dst
     * starts every second row.
     */
    private static void spreadLL(SubbandCoefficient ll, SubbandCoefficient other, int widthLL, int heightLL, int w2) {
        int k = 0, dst;
        for (int i = 0; i < heightLL; i++) {
            dst = i * w2;
            for (int j = 0; j < widthLL; j++) {
                other.floatItems[dst] = ll.floatItems[k++];
                dst += 2;
            }
        }
    }
}
