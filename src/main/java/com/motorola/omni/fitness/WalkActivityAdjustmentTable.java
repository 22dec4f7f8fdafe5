/*
 * Formats the inherited 400-entry walk adjustment data as debug text: a title line, then 40 rows
 * of ten values each to three decimals, labelled 100, 110, and so on in steps of 10.
 */
package com.motorola.omni.fitness;

import java.util.ArrayList;

public class WalkActivityAdjustmentTable extends AdjustmentFactorTable {

    @Override
    public ArrayList<String> print() {
        ArrayList<String> debugOutput = new ArrayList<>();
        debugOutput.add("Walk Adjustment Table");
        int freq = 100;

        String freqString = String.format("%3d", freq)+":\t";
        for (int i = 0; i < 400; ++i) {
            // Formatted to have 3 digits after decimal place
            freqString += String.format("%.3f", mData[i])+"\t";
            if ((i+1) % 10 == 0) { // new line every 10 elements
                debugOutput.add(freqString);
                freq += 10;
                freqString = String.format("%3d", freq)+":\t";
            }
        }
        // The label built after the last row is never added, so the list holds 41 lines.
        return debugOutput;
    }
}
