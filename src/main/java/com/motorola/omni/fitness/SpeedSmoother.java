/*
 * Smooths a stream of speed samples through a second-order IIR low-pass filter held in an inner
 * history class. addAndReport drops any sample above maxAllowedDeltaSpeed and returns the last
 * output instead. Other samples go into a short queue, and once three are present the filter
 * combines them with its two previous outputs. Three zero samples in a row clear the history, so
 * the output falls straight to 0.
 */
package com.motorola.omni.fitness;

import java.util.LinkedList;

public class SpeedSmoother {

    private DataHistory dataHistory;
    private double      restartTolerance;
    private double      outputTolerance;
    // previous running average
    private double      dataAverage;
    // the last reported average
    private double      dataReport;

    private double maxAllowedDeltaSpeed;

    private interface DataHistory {
        public double addAndReport(double val);
        public void reset();
    }

    private class WeightedAverageDataHistory implements DataHistory {
        /**
         * Raw inputs, newest last, trimmed to weights.length entries.
         */
        private final LinkedList<Double>   queue         = new LinkedList<Double>();
        private double[] weights;
        /**
         * y2 and y3 are the filter's two previous outputs, newest in y2, and both feed back into
         * each new output.
         */
        private double   y2           = 0.0;
        private double   y3           = 0.0;
        private boolean  crossover    = false;
        private boolean firstSample = true;
        private boolean secondSample = false;

        /**
         * Smooths samples with an IIR filter.
         * @param weights - only its length is used, as the size of the sample window.
         */
        public WeightedAverageDataHistory(double[] weights) {
            this.weights = weights;
        }

        @Override
        public double addAndReport(double val) {
            double value = 0.0;
            // reset if 0 m/s is reported for 3
            // consecutive calls
            if (val == 0.0
                    && queue.size() >= 2
                    && queue.get(queue.size()-1) == 0.0
                    && queue.get(queue.size()-2) == 0.0 ) {
                // After reset the queue is primed with two zeros, so any further zero input
                // triggers reset again and keeps returning 0.
                reset();
                return 0.0;
            }
            // Size 2 is the state reset leaves, so this call is the first real sample; size 3 with
            // a zero at the front and the flag still set marks the second.
            if (queue.size() == 2) {
                firstSample = true;
            } else if (queue.size() == 3 && queue.get(0) == 0.0 && firstSample){
                    firstSample = false;
                    secondSample = true;
            } else {
                firstSample = false;
                secondSample = false;
            }

            queue.add(val);
            if (queue.size() > weights.length) {
                queue.remove();
            }
            int currSize = queue.size();

            // With fewer than three entries the call returns 0, so a weights length below 3 keeps
            // the output at 0.
            if (currSize >= 3) {
                value = filter(queue.get(currSize-1), queue.get(currSize-2), queue.get(currSize-3));
            }
            // These run after filter has stored its own outputs and overwrite them with the raw
            // sample, seeding the feedback terms from the signal rather than from zero.
            if (firstSample) {
                y2 = val;
            } else if (secondSample) {
                // Propagate the 2nd value to initialize all y coefficients
                y3 = y2;
                y2 = val;
            }
            return value;
        }

        /**
         * IIR low-pass filter over the last three inputs and two outputs,
         * clamped at zero.
         */
        private double filter(double x1, double x2, double x3) {
            // The input coefficients sum to 0.8263 and the feedback ones to 0.1737, so a steady
            // input v settles where y = 0.8263v + 0.1737y, that is y = v.
            double val = (double)(.2066 * x1 + .4131 * x2 + .2066 * x3 + .3695 * y2 - .1958 * y3);
            val = val < 0.0 ? 0.0 : val;
            y3 = y2;
            y2 = val;
            return val;
        }

        @Override
        public void reset() {
            queue.clear();
            // Priming with two zeros lets the filter produce output from the first sample after a
            // reset.
            queue.add(0.0);
            queue.add(0.0);
            y2 = 0.0;
            y3 = 0.0;
            crossover = false;
        }
    }

    public SpeedSmoother(double restartTolerance, double outputTolerance, double[] weights, double maxAllowedDeltaSpeed) {
        this.restartTolerance = restartTolerance;
        this.outputTolerance = outputTolerance;
        dataHistory = new WeightedAverageDataHistory(weights);
        dataAverage = 0.0;
        dataReport = 0.0;
        this.maxAllowedDeltaSpeed = maxAllowedDeltaSpeed;
    }

    public void reset() {
        dataHistory.reset();
        dataAverage = 0.0;
        dataReport = 0.0;
    }

    public double addAndReport(double data) {
        // Rejected samples never enter the history, so they neither move the filter nor count
        // toward the three-zero reset.
        if (data > maxAllowedDeltaSpeed) {
            return dataAverage;
        } else {
            return dataAverage = dataHistory.addAndReport(data);
        }
    }

}
