package com.fenrevia.image.jpeg2000.data;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.Test;

public class TrnsTest {

    /** Forward transform, then the subbands interleaved back per level as a decoder hands them in. */
    private static float[] roundTrip(float[] pixels, int w, int h, int levels, boolean reversible) {
        // The clone keeps pixels as they were for the comparison, whatever getForward does with
        // its input.
        List<Subband> bands = Trns.getForward(pixels.clone(), w, h, levels, reversible);
        // One low band plus three per level, so two levels give 7 bands.
        assertEquals(1 + 3 * levels, bands.size());
        List<SubbandCoefficient> coefs = new ArrayList<>();
        SubbandCoefficient ll = new SubbandCoefficient();
        ll.width = bands.get(0).width;
        ll.height = bands.get(0).height;
        ll.floatItems = bands.get(0).floats;
        coefs.add(ll);
        // Coarsest level first. With 2 levels, level 2's bands start at index 1 and level 1's at
        // index 4.
        for (int lev = levels; lev >= 1; lev--) {
            int first = 1 + 3 * (levels - lev);
            SubbandCoefficient c = new SubbandCoefficient();
            // The image size at this level: ceil(w / 2^(lev-1)). For 16 wide at level 2, that is
            // 8.
            c.width = (int) Math.ceil(w / (double) (1 << (lev - 1)));
            c.height = (int) Math.ceil(h / (double) (1 << (lev - 1)));
            c.floatItems = new float[c.width * c.height];
            for (int b = 0; b < 3; b++) {
                Subband s = bands.get(first + b);
                // Band sample x, y goes to 2x+dx, 2y+dy. Type 1 fills even columns of odd rows,
                // type 2 odd columns of even rows, and the rest odd columns of odd rows.
                int dx = s.type == 1 ? 0 : 1, dy = s.type == 2 ? 0 : 1;
                for (int y = 0; y < s.height; y++)
                    for (int x = 0; x < s.width; x++)
                        c.floatItems[(2 * y + dy) * c.width + 2 * x + dx] = s.floats[y * s.width + x];
            }
            coefs.add(c);
        }
        return Trns.getInversed(coefs, 0, 0, reversible).floatItems;
    }

    @Test
    public void forwardThenInverseGivesTheInputBack() {
        float[] pixels = new float[16 * 16];
        Random r = new Random(7);
        for (int i = 0; i < pixels.length; i++) pixels[i] = r.nextInt(256);
        // The reversible transform must give the input back exactly. The irreversible one must
        // come within 0.01.
        assertArrayEquals(pixels, roundTrip(pixels, 16, 16, 2, true), 0f);
        assertArrayEquals(pixels, roundTrip(pixels, 16, 16, 2, false), 0.01f);
        // four levels leave bands of four and two samples
        assertArrayEquals(pixels, roundTrip(pixels, 16, 16, 4, true), 0f);
        assertArrayEquals(pixels, roundTrip(pixels, 16, 16, 4, false), 0.01f);
    }
}
