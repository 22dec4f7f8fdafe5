/*
 * A Trend whose score is the ratio of observed days to checked-in days, copyable and sortable by
 * that ratio with name and insight value as tie-breakers.
 */
package com.motorola.omni.mlinsights.model;

public class Frequency extends Trend implements Comparable<Frequency>{

    private int numDaysObserved;
    private int numDaysCheckedIn;

    public Frequency(String name, String value, long startDate, long endDate) {
        super(name, value, startDate, endDate);
        // Type 1 marks a frequency, and Trend.equals compares it, so a frequency never equals a
        // streak with the same other fields.
        setType(1);
        numDaysObserved = 0;
        numDaysCheckedIn = 0;
    }

    public Frequency(Frequency that) {
        super(that);
        this.numDaysCheckedIn = that.getNumDaysCheckedIn();
        this.numDaysObserved = that.getNumDaysObserved();
    }

    public int getNumDaysObserved() {
        return numDaysObserved;
    }

    public void setNumDaysObserved(int numDaysObserved) {
        this.numDaysObserved = numDaysObserved;
    }

    public int getNumDaysCheckedIn() {
        return numDaysCheckedIn;
    }

    public void setNumDaysCheckedIn(int numDaysCheckedIn) {
        this.numDaysCheckedIn = numDaysCheckedIn;
    }

    /**
     * Observed over checked-in days, for example 3 of 4 gives 0.75; zero check-ins return 0
     * instead of dividing by zero.
     */
    public double getFrequency() {
        return numDaysCheckedIn == 0 ? 0 : ((double) numDaysObserved) / numDaysCheckedIn;
    }

    @Override
    public int compareTo(Frequency freq) {
        if (freq == null) {
            //Frequency non-null objects are "more than" null frequency objects.
            return 1;
        }

        // Equal trends short-circuit to 0; others are ranked by ratio, then by name and insight
        // value ignoring case, so two objects that are not equal can still compare as 0.
        if (equals(freq)) {
            return 0;
        }

        double thisFreq = this.getFrequency();
        double thatFreq = freq.getFrequency();
        if (thisFreq > thatFreq) {
            return 1;
        } else if (thisFreq < thatFreq) {
            return -1;
        }

        int comp = this.getName().compareToIgnoreCase(freq.getName());
        if (comp > 0) {
            return 1;
        } else if (comp < 0) {
            return -1;
        }

        comp = this.getInsightValue().compareToIgnoreCase(freq.getInsightValue());
        return comp;
    }
}
