// Stand-in for MPAndroidChart's Legend (refused by every registry here): whether the chart draws its data set labels.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
