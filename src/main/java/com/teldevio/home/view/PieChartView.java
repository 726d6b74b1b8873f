/*
 * Sets up and fills a ring-shaped MPAndroidChart pie chart in which each slice stands for one
 * SensorData reading, shaded by how high that reading is. initView applies the look to the chart
 * it is given and keeps that chart in a field: a see-through hole, a white translucent ring, fixed
 * rotation, no tap highlight, no legend and a one-second animation. setData builds entries, labels
 * and colours for the chart passed to it, which need not be that field. Its colour argument picks
 * which reading is shown and which unit appears in the centre. Every slice gets the same value, so
 * slices are equal in size and only their alpha differs.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.teldevio.home.spriteData.SensorData;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.UnitManager;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends PieChart {

    /**
     * Set only by initView; setData works on its own parameter rather than this field.
     */
    PieChart pieChart;

    public PieChartView(Context context) {
        super(context);
    }

    public void initView(PieChart pie) {
        pieChart = pie;
        pieChart.setUsePercentValues(false);
        pieChart.setDescription("");
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setDrawHoleEnabled(true);
        // Alpha is 0, so the hole is see-through and shows whatever lies behind the chart.
        pieChart.setHoleColor(0x00FFFFFF);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setTransparentCircleRadius(64f);
        pieChart.setHoleRadius(53f);
        pieChart.setTransparentCircleRadius(60f);
        pieChart.setDrawCenterText(true);
        // 270 degrees starts the first slice at the top, and locking rotation keeps it there.
        pieChart.setRotationAngle(270);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);
        pieChart.animateXY(1000, 1000);
        Legend l = pieChart.getLegend();
        l.setEnabled(false);
    }

    /**
     * color must equal Color.YELLOW, Color.RED or Color.BLUE to pick illumination, temperature or
     * moisture. A null list gives twelve grey blank slices, and a list shorter than twelve is
     * padded with 12 minus its size grey blanks.
     */
    public void setData(PieChart pieChart, List<SensorData> plants, int color) {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Integer> colors = new ArrayList<>();
        Integer deficiency = Color.GRAY;

        // Holds the reading as a whole number, which then becomes the slice's x label.
        int temp = 0;

        if (plants != null) {
            for (int i = 0; i < plants.size(); i++) {
                if (plants.get(i) != null) {
                    if (color == Color.YELLOW) {
                        temp = (int) plants.get(i).illumination;
                        // A reading of 20 or less gets a floor alpha of 50; above that, alpha is
                        // 2.5 times the reading capped at 255, so 40 gives 100 and 120 gives 300,
                        // which is capped to 255.
                        int ill = temp <= 20 ? 50 : (int) (temp * 2.5);
                        ill = ill > 255 ? 255 : ill;
                        colors.add(Color.argb(ill, 250, 203, 15));

                        // This runs on every pass with the same text, so the centre label is just
                        // the unit for the chosen reading.
                        pieChart.setCenterText(UnitManager.getIllumination());

                    } else if (color == Color.RED) {
                        temp = (int) plants.get(i).temperature;
                        int tem = temp <= 20 ? 50 : (int) (temp * 2.5);
                        colors.add(Color.argb(tem > 255 ? 255 : tem, 217, 30, 38));

                        pieChart.setCenterText(UnitManager.getTemperature(User.get().unit));

                    } else if (color == Color.BLUE) {
                        // Moisture is a fraction scaled to percent, so 0.6 becomes 60, and 60 *
                        // 2.55 gives an alpha of 153.
                        temp = (int) (plants.get(i).moisture * 100.0);
                        int mois = temp <= 20 ? 50 : (int) (temp * 2.55);
                        mois = mois > 255 ? 255 : mois;
                        colors.add(Color.argb(mois, 41, 187, 255));

                        pieChart.setCenterText(UnitManager.getPercentage());
                    }

                    xVals.add(temp + "");
                    // Every slice has value 8, so slices come out equal, and the entry index stays
                    // tied to the position in the list.
                    yVals1.add(new Entry(8, i));
                }
            }

        } else {
            for (int i = 0; i < 12; i++) {
                xVals.add("");
                yVals1.add(new Entry(8, i));
                colors.add(deficiency);
            }
        }

        if (plants != null && plants.size() < 12) {
            int defSize = 12 - plants.size();
            for (int i = 0; i < defSize; i++) {
                xVals.add("");
                // Each padding entry takes the index of the label just added, so padding continues
                // after the real readings.
                yVals1.add(new Entry(8, xVals.size() - 1));
                colors.add(deficiency);
            }
        }

        Log.e("PieChartView", "xVals:" + xVals);
        pieChart.setUsePercentValues(false);
        PieDataSet dataSet = new PieDataSet(yVals1, "");

        dataSet.setSliceSpace(1f);
        dataSet.setValueTextSize(15);
        dataSet.setValueTextColor(Color.BLACK);

        dataSet.setValueLineColor(Color.TRANSPARENT);

        dataSet.setSliceSpace(2f);
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);
        dataSet.setXValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);

        PieData data = new PieData(xVals, dataSet);

        // Clears any old highlight before the new data replaces the old data.
        pieChart.highlightValues(null);
        pieChart.setData(data);
        // Percent mode is switched on only after the data is set; drawing values is already off in
        // the data set.
        pieChart.setUsePercentValues(true);
        pieChart.setCenterTextColor(Color.GRAY);
    }

}
