/*
 * Keeps up to 400 recent values and offers two ways to derive getAverage from them. addSample
 * gives a plain mean of the newest values, and updateTrend gives an exponentially smoothed running
 * change. Both write the same sample list and average, so mixing them on one instance mixes their
 * results.
 */
package com.velrazo.croberts.mantis.util;

import java.util.ArrayList;

public class Smoother {
    private double trend;
    private double average = 0.0;

    private int windowSize = 400;

    private ArrayList<Double> samples = new ArrayList<Double>();
    private double smoothingFactor = 0.05;

    public void addSample(double sample) {
        samples.add(sample);

        // Once the list is full, each new value drops the oldest, so the list stays at 400.
        if (samples.size() > windowSize) samples.remove(0);

        double numberToAverage = 20.0;
        double sum = 0.0, count = 0.0;
        for (int i = samples.size() - 1; i >= 0; i--) {
            sum += samples.get(i);
            count += 1.0;
            // Breaks only after count reaches 21, so up to the 21 newest samples are averaged;
            // with the values 1 to 30 stored, 10 through 30 are averaged, giving 20.
            if (count > numberToAverage) break;
        }
        average = sum / (count != 0 ? count : 1);
    }

    public void updateTrend(double value, double adjustToValue) {
        samples.add(value);

        if (samples.size() > windowSize) samples.remove(0);

        if (samples.size() > 1) {
            average = adjustToValue;

            // Blend the accumulated change with the given value; the result becomes the new trend too
            trend = trend + (samples.get(samples.size() - 1) - samples.get(samples.size() - 2));
            // Example: with trend 0, last two samples 10 then 12, and adjustToValue 50, trend
            // becomes 2, then 2 × 0.95 + 50 × 0.05 = 4.4, which is stored as both trend and
            // average.
            average = trend = (trend * (1.0 - smoothingFactor)) + (average * smoothingFactor);
        }
    }

    public double getAverage() {
        return average;
    }
}
