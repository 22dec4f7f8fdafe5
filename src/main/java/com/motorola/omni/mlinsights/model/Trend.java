/*
 * Base for streak and frequency insights: holds a name, an insight value and start and end
 * timestamps, with an integer type set by the subclass and a varType derived from the name's
 * suffix. getDuration turns the two dates into an inclusive day count that Streak uses as its
 * length. equals and hashCode cover the same fields, so trends behave consistently as map keys and
 * in comparisons.
 */
package com.motorola.omni.mlinsights.model;

import com.motorola.omni.mlinsights.InsightConstants;

import java.util.concurrent.TimeUnit;

public abstract class Trend {

    private String name;
    private String insightValue;
    private long startDate;
    private long endDate;

    /**
     * 0 for Streak and 1 for Frequency, as set in their constructors; stays 0 if a subclass never
     * calls setType.
     */
    private int type;
    private int varType;
    /**
     * Free text settable after construction; copied by the copy constructor but ignored by equals
     * and hashCode.
     */
    private String string;

    public Trend(String name, String value, long startDate, long endDate) {
        this.name = name;
        this.insightValue = value;
        this.startDate = startDate;
        this.endDate = endDate;

        // Suffixes are tested in order against the enum constant names, so a name ending in STEPS
        // gives 0 and one matching none gives -1; name must be non-null here.
        if (name.endsWith(InsightConstants.SensorFeature.STEPS.name())) {
            this.varType = 0;
        } else if (name.endsWith(InsightConstants.SensorFeature.CAL.name())) {
            this.varType = 1;
        } else if (name.endsWith(InsightConstants.SensorFeature.HM.name())) {
            this.varType = 2;
        } else {
            this.varType = -1;
        }
    }

    public Trend(Trend that) {
        this.name = that.getName();
        this.insightValue = that.getInsightValue();
        this.startDate = that.getStartDate();
        this.endDate = that.getEndDate();
        this.varType = that.getVarType();
        this.type = that.getType();
        this.string = that.getString();
    }

    public String getName() {
        return name;
    }

    public String getInsightValue() {
        return insightValue;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    /**
     * Inclusive day count, or 0 if either date is 0. Days are truncated after adding an hour, so a
     * 23-hour daylight saving day still counts: end 36 hours after start gives 1 + 1 = 2, and the
     * same instant gives 1.
     */
    public int getDuration() {
        int duration = 0;
        if (endDate != 0 && startDate != 0) {
            long diff = endDate - startDate;
            duration = (int) TimeUnit.DAYS.convert(diff + TimeUnit.HOURS.toMillis(1), TimeUnit.MILLISECONDS) + 1;
        }
        return duration;
    }

    public int getType() {
        return type;
    }

    protected void setType(int type) {
        this.type = type;
    }

    public int getVarType() {
        return varType;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Trend)) {
            return false;
        }

        Trend trend = (Trend) o;

        if (type != trend.type) {
            return false;
        }
        if (varType != trend.varType) {
            return false;
        }
        if (startDate != trend.startDate) {
            return false;
        }
        if (endDate != trend.endDate) {
            return false;
        }
        // Null-safe comparison of name and, below, insightValue; two nulls count as equal.
        if (name != null ? !name.equals(trend.name) : trend.name != null) {
            return false;
        }
        return insightValue != null ? insightValue.equals(trend.insightValue) : trend.insightValue == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (insightValue != null ? insightValue.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + varType;
        // Folds each long's high and low 32 bits into the int hash, matching the fields compared
        // in equals.
        result = 31 * result + (int) (startDate ^ (startDate >>> 32));
        result = 31 * result + (int) (endDate ^ (endDate >>> 32));
        return result;
    }
}
