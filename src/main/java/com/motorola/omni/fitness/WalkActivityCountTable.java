/*
 * Formats the inherited 400 walk counts as debug text: a title line, then 40 tab-separated rows of
 * ten raw values, labelled from 100 in steps of 10.
 */
package com.motorola.omni.fitness;

import java.util.ArrayList;

public class WalkActivityCountTable extends FreqCountTable {

    @Override
    public ArrayList<String> print() {
        ArrayList<String> debugOutput = new ArrayList<>();
        debugOutput.add("Walk Count Table");
        int freq = 100;

        String freqString = String.format("%3d", freq)+":\t";
        for (int i = 0; i < 400; ++i) {
            freqString += mData[i]+"\t";
            if ((i+1) % 10 == 0) { // new line every 10 elements
                debugOutput.add(freqString);
                freq += 10;
                freqString = String.format("%3d", freq)+":\t";
            }
        }
        return debugOutput;
    }

}
