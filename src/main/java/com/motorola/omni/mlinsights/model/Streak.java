/*
 * A Trend scored by its inclusive day count, with an optional brokenBy value, copyable and
 * sortable by length, then by name and insight value.
 */
package com.motorola.omni.mlinsights.model;

public class Streak extends Trend implements Comparable<Streak>{

    private Integer brokenBy;

    public Streak(String name, String value, long startDate, long endDate) {
        super(name, value, startDate, endDate);
        // Type 0 marks a streak and takes part in Trend.equals.
        setType(0);
    }

    public Streak(Streak that) {
        super(that);
        this.brokenBy = that.getBrokenBy();
    }

    /**
     * Uses Trend.getDuration, so a streak with either date 0 has length 0.
     */
    public int getStreak() {
        return getDuration();
    }

    public Integer getBrokenBy() {
        return brokenBy;
    }

    public void setBrokenBy(Integer brokenBy) {
        this.brokenBy = brokenBy;
    }

    @Override
    public int compareTo(Streak streak) {
        if (streak == null) {
            //Streak non-null objects are "more than" null streak objects.
            return 1;
        }

        if (equals(streak)) {
            return 0;
        }

        // A longer streak ranks higher; equal lengths fall through to a case-insensitive
        // comparison of name, then insight value.
        int thisStreak = this.getStreak();
        int thatStreak = streak.getStreak();
        if (thisStreak > thatStreak) {
            return 1;
        } else if (thisStreak < thatStreak) {
            return -1;
        }

        int comp = this.getName().compareToIgnoreCase(streak.getName());
        if (comp > 0) {
            return 1;
        } else if (comp < 0) {
            return -1;
        }
        comp = this.getInsightValue().compareToIgnoreCase(streak.getInsightValue());
        return comp;
    }
}
