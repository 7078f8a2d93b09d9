package com.sollania.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Card number checks: scheme patterns, lengths and the Luhn check; in test mode only the test
 * card numbers pass.
 */
public final class CardValidator {
    public static final CardPattern VISA = new CardPattern(
            new int[][] {{4, 4}}, new int[] {16}, new int[] {4, 4, 4, 4});
    public static final CardPattern MASTERCARD = new CardPattern(
            new int[][] {{51, 55}, {2221, 2720}}, new int[] {16}, new int[] {4, 4, 4, 4});
    public static final CardPattern AMEX = new CardPattern(
            new int[][] {{34, 34}, {37, 37}}, new int[] {15}, new int[] {4, 6, 5});
    public static final CardPattern OTHER = new CardPattern(
            new int[0][], new int[] {19}, new int[] {4, 4, 4, 4, 3});

    private static final List<String> TEST_CARD_NUMBERS = Arrays.asList(
            "4111111111111111", "4242424242424242", "5555555555554444",
            "5105105105105100", "378282246310005", "371449635398431");

    private final CardPattern[] cardPatterns;

    public CardValidator(CardPattern[] cardPatterns) {
        this.cardPatterns = cardPatterns;
    }

    /**
     * True when the number's first digits fall in one of the pattern's prefix ranges; a number
     * shorter than a prefix matches when it can still grow into it.
     */
    public static boolean matchesPattern(CharSequence number, CardPattern pattern) {
        String digits = CardUtils.digitsOnly(number.toString());
        if (digits.isEmpty()) return false;
        if (pattern.prefixRanges.length == 0) return true;
        for (int[] range : pattern.prefixRanges) {
            int prefixLength = String.valueOf(range[0]).length();
            String head = digits.substring(0, Math.min(prefixLength, digits.length()));
            int divisor = (int) Math.pow(10, prefixLength - head.length());
            int value = Integer.parseInt(head);
            if (value >= range[0] / divisor && value <= range[1] / divisor) return true;
        }
        return false;
    }

    public static String normalize(String number) {
        return number.replaceAll("\\s", "");
    }

    /** The first pattern the number matches, else the last one. */
    CardPattern patternOf(CharSequence number) {
        for (CardPattern pattern : cardPatterns) {
            if (matchesPattern(number, pattern)) return pattern;
        }
        return cardPatterns[cardPatterns.length - 1];
    }

    /** The number's digits grouped by its pattern, no longer than its longest length. */
    public String format(CharSequence number) {
        CardPattern pattern = patternOf(number);
        String digits = CardUtils.digitsOnly(number.toString());
        digits = digits.substring(0, Math.min(pattern.maxLength(), digits.length()));
        StringBuilder formatted = new StringBuilder();
        int start = 0;
        for (int group : pattern.groups) {
            if (start >= digits.length()) break;
            if (start > 0) formatted.append(' ');
            formatted.append(digits, start, Math.min(start + group, digits.length()));
            start += group;
        }
        return formatted.toString();
    }

    public boolean isValid(CharSequence number, boolean testMode) {
        String digits = normalize(number.toString());
        if (testMode) return TEST_CARD_NUMBERS.contains(digits);
        for (int length : patternOf(digits).lengths) {
            if (digits.length() == length) return passesLuhn(digits);
        }
        return false;
    }

    /** An error is worth showing once the number has its scheme's full length. */
    public boolean showError(CharSequence number) {
        return normalize(number.toString()).length() >= patternOf(number).maxLength();
    }

    static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (digit < 0 || digit > 9) return false;
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
