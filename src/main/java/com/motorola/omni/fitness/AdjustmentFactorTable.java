/*
 * Stores one float factor for each step-frequency bin from 100 to 499, at index frequency minus
 * 100, and every bin starts at 1. Reads outside that range return 1.0 and writes outside it are
 * ignored. setup and getData expose the raw 400-entry array for loading and saving.
 */
package com.motorola.omni.fitness;

import java.util.ArrayList;

public class AdjustmentFactorTable {

    float[] mData = new float[400];
    int mDefaultFactor = 1;

    public AdjustmentFactorTable() {
        for (int i = 0; i < 400; i++) {
            this.mData[i] = this.mDefaultFactor;
        }
    }

    /**
     * Overwrites all 400 bins, so storedData must hold at least 400 entries or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void setup(float[] storedData) {
        for (int i = 0; i < 400; i++) {
            this.mData[i] = storedData[i];
        }
    }

    public void clear() {
        for (int i = 0; i < 400; i++) {
            this.mData[i] = this.mDefaultFactor;
        }
    }

    public float getAdjFactor(int freq) {
        int freqIndex = getFreqIndex(freq);
        return freqIndex >= 0 ? this.mData[freqIndex] : 1.0f;
    }

    public void setAdjFactor(int freq, float factor) {
        int freqIndex = getFreqIndex(freq);
        if (freqIndex >= 0) {
            this.mData[freqIndex] = factor;
        }
    }

    /**
     * For example, 250 maps to index 150, while 99 and 500 both map to -1.
     */
    private int getFreqIndex(int freq) {
        if (freq < 100 || freq >= 500) {
            return -1;
        }
        return freq - 100;
    }

    /**
     * Returns the live array, so writes through it change the table.
     */
    public float[] getData() {
        return this.mData;
    }

    /**
     * Produces a title line followed by rows of ten factors at three decimals, each prefixed with
     * its first frequency, so row "100:" holds bins 100 to 109.
     */
    public ArrayList<String> print() {
        ArrayList<String> debugOutput = new ArrayList();
        debugOutput.add("Adjustment Factor Table");
        int value = 100;
        String line = new StringBuilder(String.valueOf(String.format("%3d", new Object[]{Integer.valueOf(value)}))).append(":\t").toString();
        int i = 0;
        while (i < 400) {
            Object[] objArr = new Object[1];
            int i2 = i + 1;
            objArr[0] = Float.valueOf(this.mData[i]);
            line = new StringBuilder(String.valueOf(line)).append(String.format("%.3f", objArr)).append("\t").toString();
            // i2 counts the values written so far, so after every tenth value the row is stored
            // and the label moves up by 10.
            if (i2 % 10 == 0) {
                debugOutput.add(line);
                value += 10;
                line = new StringBuilder(String.valueOf(String.format("%3d", new Object[]{Integer.valueOf(value)}))).append(":\t").toString();
            }
            i = i2;
        }
        return debugOutput;
    }
}
