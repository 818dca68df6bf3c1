package com.welvotor.phoenix.common.ui.filters;

import javax.swing.JComponent;

/**
 * Base for objects that change how a component accepts input once they are applied to it.
 */
public abstract class ComponentFilter {

    /**
     * Applies a filter to a component
     * @param component A component to be filtered
     */
    public abstract void applyFilter(JComponent component);
}
