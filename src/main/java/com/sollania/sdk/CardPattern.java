package com.sollania.sdk;

/**
 * A card scheme's number pattern: its prefix ranges (an empty list matches any number), its
 * lengths and the groups it is shown in.
 */
public final class CardPattern {
    final int[][] prefixRanges;
    final int[] lengths;
    final int[] groups;

    CardPattern(int[][] prefixRanges, int[] lengths, int[] groups) {
        this.prefixRanges = prefixRanges;
        this.lengths = lengths;
        this.groups = groups;
    }

    int maxLength() {
        int max = 0;
        for (int length : lengths) {
            max = Math.max(max, length);
        }
        return max;
    }
}
