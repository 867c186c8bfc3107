package com.srbenoit.browser.enums;

/**
 * Units of length in CSS.
 */
public enum EnumCssUnit {

    /** Pixels. */
    px;
}
