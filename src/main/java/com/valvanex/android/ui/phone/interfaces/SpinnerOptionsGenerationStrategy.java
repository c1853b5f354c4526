/*
 * Strategy hook whose single method builds spinner options for implementers.
 */
package com.valvanex.android.ui.phone.interfaces;

public interface SpinnerOptionsGenerationStrategy {
    public void generateSpinnerOptionsThoughtLeadershipCategory();
}
