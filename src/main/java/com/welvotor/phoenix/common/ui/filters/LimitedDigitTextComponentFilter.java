/*
 * Caps text length at maxChars regardless of which characters are typed; with maxChars 3 and "ab"
 * present, pasting "xyz" keeps only "x".
 */
package com.welvotor.phoenix.common.ui.filters;

public class LimitedDigitTextComponentFilter extends AbstractTextComponentFilter {

    private int maxChars;

    public LimitedDigitTextComponentFilter(int maxChars) {
        this.maxChars = maxChars;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValidInput(char input,
            String currentText,
            int caretPosition) {
        return (currentText.length() + 1) <= maxChars;
    }
}
