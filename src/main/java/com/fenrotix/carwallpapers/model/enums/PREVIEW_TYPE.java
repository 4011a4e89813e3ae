/*
 * Four constants naming preview types, used exactly as declared.
 */
package com.fenrotix.carwallpapers.model.enums;

public enum PREVIEW_TYPE {
    ICO_V,
    ICO_H,
    PIC_V,
    orsrc
}
