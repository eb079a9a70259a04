/*
 * Supplies a BasicSliderUI in which a click in the track moves the slider by a fixed step. The
 * one-argument factory uses a step of 1.
 */
package edu.garsalio.ric.mango;

import javax.swing.plaf.basic.BasicSliderUI;

import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;

public class WindowsSliderPlusUI {
    public static SliderUI getWindowsSliderUI(JSlider aSlider) {
        return new WindowsSliderPlusUIOb(aSlider, 1);
    }

    public static SliderUI getWindowsSliderUI(JSlider aSlider, int val) {
        return new WindowsSliderPlusUIOb(aSlider, val);
    }

    static class WindowsSliderPlusUIOb extends BasicSliderUI {
        private final int inc;

        public WindowsSliderPlusUIOb(JSlider aSlider, int val) {
            super(aSlider);
            inc = val;
        }

        @Override
        public void scrollDueToClickInTrack(int dir) {
            // dir gives the direction of the move. For example, with a step of 5 and value 20, a
            // click toward lower values sets 15.
            slider.setValue(slider.getValue() + dir * inc);
        }
    }
}
