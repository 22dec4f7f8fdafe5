/*
 * Accumulates integer step counts for each frequency bin from 100 to 499, at index frequency minus
 * 100. Steps added through addData also go into a running total, while setup and append change the
 * bins without touching that total. Bins out of range are ignored by addData and read as 0.
 */
package com.motorola.omni.fitness;

import java.util.ArrayList;

public class FreqCountTable {
    private int mTotalFreqCount;
    int[] mData = new int[400];

    public FreqCountTable() {
        clear();
    }

    public void clear() {
        for (int i = 0; i < 400; i++) {
            this.mData[i] = 0;
        }
        this.mTotalFreqCount = 0;
    }

    /**
     * Returns 0 for an empty table, and Calibration.process stops in that case before using the
     * value as a divisor.
     */
    public int getMaxCount() {
        int maxCount = 0;
        for (int i = 0; i < 400; i++) {
            if (this.mData[i] > maxCount) {
                maxCount = this.mData[i];
            }
        }
        return maxCount;
    }

    /**
     * For example, addData(150, 12) adds 12 to index 50 and to the total; bin 500 changes nothing.
     */
    public void addData(int bin, int stepCount) {
        int i = getFreqIndex(bin);
        if (i >= 0) {
            int[] iArr = this.mData;
            iArr[i] = iArr[i] + stepCount;
            this.mTotalFreqCount += stepCount;
        }
    }

    private int getFreqIndex(int bin) {
        if (bin < 100 || bin >= 500) {
            return -1;
        }
        return bin - 100;
    }

    /**
     * Uses the same layout as the adjustment table's dump, with rows of ten integer counts
     * labelled by their first frequency.
     */
    public ArrayList<String> print() {
        ArrayList<String> debugOutput = new ArrayList();
        debugOutput.add("Frequency Count Table");
        int value = 100;
        String line = new StringBuilder(String.valueOf(String.format("%3d", new Object[]{Integer.valueOf(value)}))).append(":\t").toString();
        int i = 0;
        while (i < 400) {
            int i2 = i + 1;
            line = new StringBuilder(String.valueOf(line)).append(this.mData[i]).append("\t").toString();
            if (i2 % 10 == 0) {
                debugOutput.add(line);
                value += 10;
                line = new StringBuilder(String.valueOf(String.format("%3d", new Object[]{Integer.valueOf(value)}))).append(":\t").toString();
            }
            i = i2;
        }
        return debugOutput;
    }

    public int getTotalFreqCount() {
        return this.mTotalFreqCount;
    }

    public int getFreqCount(int bin) {
        int i = getFreqIndex(bin);
        return i >= 0 ? this.mData[i] : 0;
    }

    /**
     * Overwrites all 400 bins from data, which must hold at least 400 entries.
     */
    public void setup(int[] data) {
        for (int i = 0; i < 400; i++) {
            this.mData[i] = data[i];
        }
    }

    /**
     * Adds data to the bins element by element; Calibration passes a buffer table's live array
     * here before clearing that buffer.
     */
    public void append(int[] data) {
        for (int i = 0; i < 400; i++) {
            this.mData[i] = this.mData[i] + data[i];
        }
    }

    /**
     * Returns the live array, not a copy.
     */
    public int[] getData() {
        return this.mData;
    }
}
