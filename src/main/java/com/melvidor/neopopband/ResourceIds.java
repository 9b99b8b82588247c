package com.melvidor.neopopband;

import com.melvidor.noepopband_20180706.R;

/**
 * Attribute arrays read by index. Each array keeps the order its reader's indexes expect, which
 * is also the order the attributes are declared in res/values/attrs.xml.
 */
public final class ResourceIds {

    public static final class Styleable {
        /** LocationView.setTypeArray: 0 text size ... 11 show cross. */
        public static final int[] LocationView = {
                R.attr.locationTextSize, R.attr.locationTextColor, R.attr.locationMarker,
                R.attr.locationShowLabels, R.attr.locationFillColor, R.attr.locationBorderColor,
                R.attr.locationRingColor, R.attr.locationCrossColor, R.attr.locationRingCount,
                R.attr.locationDistance, R.attr.locationMaxDistance, R.attr.locationShowCross
        };
    }
}
