// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components.Legend; the library is not served
// here). The app only turns it off; this stand-in draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
