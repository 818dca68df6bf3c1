/*
 * Admits only the ASCII digits 0 to 9 into a text component, so pasting "1a2" inserts "12".
 */
package com.welvotor.phoenix.common.ui.filters;

public class NumberTextComponentFilter extends AbstractTextComponentFilter {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValidInput(char input,
            String currentText,
            int caretPosition) {
        return input >= '0' && input <= '9';
    }
}
