// Stand-in for MPAndroidChart's CombinedChart (a chart renderer, not served by any registry): it
// takes the data and settings the energy screen gives it, keeps what it draws and draws plainly:
// the no-data text, or the stacked bars with the line over them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineDataSet;

public class CombinedChart extends View {
    private final Description mDescription = new Description();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CombinedData mData;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.BLACK;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() { return mDescription; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public XAxis getXAxis() { return mXAxis; }
    public Legend getLegend() { return mLegend; }
    public CombinedData getData() { return mData; }
    public String getNoDataText() { return mNoDataText; }

    public void setData(CombinedData data) { mData = data; }
    public void setNoDataText(String text) { mNoDataText = text; }
    public void setNoDataTextColor(int color) { mNoDataTextColor = color; }
    public void setNoDataTextTypeface(Typeface typeface) { mPaint.setTypeface(typeface); }
    /**
     * Ignored in this stub; in MPAndroidChart this count caps how many values get value labels
     * drawn.
     */
    public void setMaxVisibleValueCount(int count) { }

    public void notifyDataSetChanged() {
        if (mData != null)
            mData.notifyDataChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the first bar data set is drawn as stacks and the first line data set over it, each
        // scaled to its own maximum, with no axes, legend, description or value labels, unlike
        // MPAndroidChart, which renders all of those.
        BarDataSet bars = mData == null || mData.getBarData() == null ? null : (BarDataSet) mData.getBarData().getDataSetByIndex(0);
        if (bars == null || bars.getEntryCount() == 0) {
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float max = 0;
        for (int i = 0; i < bars.getEntryCount(); i++)
            max = Math.max(max, bars.getEntryForIndex(i).getY());
        float slot = (float) getWidth() / bars.getEntryCount();
        float scale = max > 0 ? getHeight() * 0.9f / max : 0;
        for (int i = 0; i < bars.getEntryCount(); i++) {
            BarEntry entry = bars.getEntryForIndex(i);
            float bottom = getHeight();
            float[] stack = entry.getYVals();
            for (int s = 0; s < stack.length; s++) {
                mPaint.setColor(bars.getColor(s));
                canvas.drawRect(i * slot + slot * 0.1f, bottom - stack[s] * scale, (i + 1) * slot - slot * 0.1f, bottom, mPaint);
                bottom -= stack[s] * scale;
            }
        }
        if (mData.getLineData() == null)
            return;
        LineDataSet line = (LineDataSet) mData.getLineData().getDataSetByIndex(0);
        float lineMax = 0;
        for (int i = 0; i < line.getEntryCount(); i++)
            lineMax = Math.max(lineMax, line.getEntryForIndex(i).getY());
        mPaint.setColor(line.getColor(0));
        mPaint.setStrokeWidth(3);
        for (int i = 1; i < line.getEntryCount() && lineMax > 0; i++) {
            float y0 = getHeight() - line.getEntryForIndex(i - 1).getY() / lineMax * getHeight() * 0.9f;
            float y1 = getHeight() - line.getEntryForIndex(i).getY() / lineMax * getHeight() * 0.9f;
            canvas.drawLine((i - 0.5f) * slot, y0, (i + 0.5f) * slot, y1, mPaint);
        }
    }
}
