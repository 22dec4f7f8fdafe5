// Stand-in for MPAndroidChart 2.x's Legend (not served here): only its enabled flag; this plain renderer draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
