package com.fenrevia.storypad.gui;

import java.awt.GridBagConstraints;

/**
 * Constraints for a component filling one row of a single-column GridBagLayout.
 */
public class GridBagHelper {

    /** fills row row of the column, with a vertical share of weight */
    public static GridBagConstraints getGridBag(int weight, int row) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 1;
        // A weight of 0 keeps the preferred height; spare height is shared in proportion to
        // weight.
        c.weighty = weight;
        c.fill = GridBagConstraints.BOTH;
        return c;
    }
}
