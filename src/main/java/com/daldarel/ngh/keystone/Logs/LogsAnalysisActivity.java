/*
 * Charts the energy use recorded in the newest log file in the NGH folder, skipping the debug log.
 * When permissions are already granted, onCreate starts a parsing worker through launchChart;
 * otherwise onResume shows a permission dialog and starts the waiting worker, which spins until OK
 * is pressed and permissions are granted. Both workers share the volatile flags mContinuepressed
 * and mDataParsed. parseLogData turns each JSON line into per-device power values stored in
 * points, and initializeChart, posted to the UI thread, plots stacked power bars with a cumulative
 * energy line on a second axis.
 */
package com.daldarel.ngh.keystone.Logs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.daldarel.ngh.keystone.PermissionsActivity;
import com.daldarel.ngh.keystone.R;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LogsAnalysisActivity extends PermissionsActivity {
	static final String TAG = "LogsAnalysisActivity";
	/**
	 * Set by the OK button or by the delayed task in onCreate; the workers spin until it is true,
	 * and volatile makes a write from the UI thread visible to them.
	 */
	private volatile Boolean mContinuepressed = false;
	/**
	 * Every return path of parseLogData sets it to true, so a worker that checks it afterwards
	 * does not parse again.
	 */
	private volatile Boolean mDataParsed = false;
	/**
	 * Kept so onResume can see whether the dialog is still showing and the OK handler can dismiss
	 * it.
	 */
	private AlertDialog mAlert;
	private Thread mWaitingThread;
	/**
	 * Rows from parseLogData, each {EUD, PAN1, PAN2, PAN3 total power, timestamp}; initializeChart
	 * reads them.
	 */
	private List<double[]> points;

	private CombinedChart chart;

	private ProgressBar loadingBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Open a layout.
		setContentView(R.layout.logs_analysis_activity);

		// Set the title
		setTitle("Energy Analysis");

		chart = findViewById(R.id.chart1);
		loadingBar = findViewById(R.id.progressBar);
		loadingBar.setVisibility(View.INVISIBLE);

		chart.getDescription().setEnabled(false);
		chart.setNoDataTextColor(getResources().getColor(R.color.dark_blue_600));
		chart.setNoDataTextTypeface(Typeface.SANS_SERIF);
		chart.setNoDataText("No Chart Data");
		// When more than 40 values are visible, the chart library stops drawing value labels.
		chart.setMaxVisibleValueCount(40);

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setValueFormatter(null);
		// Both axes start at zero.
		leftAxis.setAxisMinimum(0);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setValueFormatter(null);
		rightAxis.setAxisMinimum(0);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.TOP);

		Legend l = chart.getLegend();
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
		l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		l.setDirection(Legend.LegendDirection.RIGHT_TO_LEFT);
		l.setDrawInside(false);
		l.setFormSize(8f);
		l.setFormToTextSpace(4f);
		l.setXEntrySpace(6f);

		// With permissions already granted no dialog is shown, so the delayed task sets
		// mContinuepressed itself instead of the OK button.
		if(PermissionsGranted()) {
			chart.setNoDataText("Parsing Data. Please wait ...");
			Handler handler = new Handler(Looper.getMainLooper());

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mContinuepressed = true;
					launchChart();
				}
			}, 100);
		}
	}

	@Override
	protected void onResume(){
		Log.i(TAG,"onResume");
		super.onResume();
		if(!PermissionsGranted()) {
			Log.i(TAG, "waiting for permissions");
			// A dialog still open from an earlier resume is not shown a second time.
			if (mAlert == null || !mAlert.isShowing())
				showAlertToUser();
			// Returns at once if the worker from an earlier resume is still running.
			waiting();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, event.toString());
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The screen finishes on key release, and the event still goes on to super.
				if (KeyEvent.ACTION_UP == action)
					this.finish();
		}
		return super.dispatchKeyEvent(event);
	}

	private void showAlertToUser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("App needs few permissions to process logs. Please accept the following requests.")
				.setCancelable(true)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
						mAlert.dismiss();
						// Releases the waiting worker's first loop before permissions are
						// requested.
						mContinuepressed = true;
						publicCheckPermissions();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
			// Once the activity is destroyed, the waiting worker's loops end without parsing.
			finish();
		});
		mAlert = builder.show();
	}

	/**
	 * This worker busy-waits until continue is pressed and the permissions are granted, then
	 * parses once unless another thread already finished parsing. A resume while it still waits
	 * starts no second one, and it ends without parsing once the screen is destroyed.
	 */
	private void waiting() {
		if (mWaitingThread != null && mWaitingThread.isAlive())
			return;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mContinuepressed && !isDestroyed()) {
					// Don't do anything. Wait for user to press continue
				}
				while (!PermissionsGranted() && !isDestroyed()) {
					// Wait for permissions
				}
				if(!mDataParsed && !isDestroyed()) {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingBar.setVisibility(View.VISIBLE);
							chart.setNoDataText("Parsing Data. Please wait ...");
						}
					});
					// Parsing runs on this worker thread; the chart is built only when at least
					// one row came back.
					if(parseLogData().size() > 0)
						runOnUiThread(() -> initializeChart());
					else{
						runOnUiThread(new Runnable() {
							public void run() {
								chart.setNoDataText("Missing or empty log file to parse");
								loadingBar.setVisibility(View.INVISIBLE);
								chart.invalidate();
							}
						});
					}
				}
			}
		});
		mWaitingThread = thread;
		thread.start();
	}

	private void launchChart() {
		// Performs the same steps as the worker in waiting, but its loops do not test isDestroyed
		// and it is not stored in mWaitingThread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mContinuepressed) {
					// Don't do anything. Wait for user to press continue
				}
				while (!PermissionsGranted()) {
					// Wait for permissions
				}
				if(!mDataParsed) {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingBar.setVisibility(View.VISIBLE);
							chart.setNoDataText("Parsing Data. Please wait ...");
						}
					});
					if(parseLogData().size() > 0)
						runOnUiThread(() -> initializeChart());
					else{
						runOnUiThread(new Runnable() {
							public void run() {
								chart.setNoDataText("Missing or empty log file to parse");
								loadingBar.setVisibility(View.INVISIBLE);
								chart.invalidate();
							}
						});
					}
				}
			}
		});
		// 10 equals Thread.MAX_PRIORITY.
		thread.setPriority(10);
		thread.start();
	}

	public List<double[]> parseLogData(){
		Log.i(TAG,"parseLogData");
		File nghDirectory;

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q)
			nghDirectory =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +"/NGH");
		else
			nghDirectory =  new File(Environment.getExternalStorageDirectory() +"/NGH");

		String filename = getLastModified(nghDirectory.toString());
		// getLastModified returns "" when no file qualifies, which this check catches.
		if(filename == null || Objects.equals(filename, "")) {
			Logger.getInstance().logError(TAG,"parseLogData(): No file found !");
			mDataParsed = true;
			return new ArrayList<>();
		}

		String filePath = nghDirectory.toString() + '/' + filename;
		File fileToParse = new File(filePath);

		List<double[]> rave =  new LinkedList<>();
		// If the file is missing, the empty list is still stored in points and returned.
		if (fileToParse.exists()){
			try (FileInputStream is = new FileInputStream(fileToParse.getPath());
				 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
				// This first line is only tested for null; the loop reads the next line before
				// parsing, so the first line is never turned into a row.
				String line = reader.readLine();
				if(line==null) {
					Logger.getInstance().logError(TAG, "parseLogData(): Empty file found !");
					mDataParsed = true;
					return new ArrayList<>();
				}
				while (line != null) {
					line = reader.readLine();
					if (line == null)
						break;
					try {
						JSONObject obj = new JSONObject(line);
						// A line lacking any of EUD, PAN1, PAN2, PAN3 or TIMESTAMP throws
						// JSONException and adds no row.
						JSONObject nghDevice = obj.getJSONObject("EUD");
						JSONObject pDevice1 = obj.getJSONObject("PAN1");
						JSONObject pDevice2 = obj.getJSONObject("PAN2");
						JSONObject pDevice3 = obj.getJSONObject("PAN3");
						double timestamp = obj.getDouble("TIMESTAMP");
						// Each device's total is battery voltage times current plus 5V voltage
						// times current; for example 3.7 × 2 + 5 × 1 = 12.4.
						double batPowerNGH = nghDevice.getDouble("BATT VOLTAGE")*nghDevice.getDouble("BATT CURRENT");
						double chargePowerNGH = nghDevice.getDouble("5V VOLTAGE")*nghDevice.getDouble("5V CURRENT");
						double totalPowerNGH = batPowerNGH+chargePowerNGH;
						double batPowerPan1 = pDevice1.getDouble("BATT VOLTAGE")*pDevice1.getDouble("BATT CURRENT");
						double chargePowerPan1 = pDevice1.getDouble("5V VOLTAGE")*pDevice1.getDouble("5V CURRENT");
						double totalPowerPan1 = batPowerPan1+chargePowerPan1;
						double batPowerPan2 = pDevice2.getDouble("BATT VOLTAGE")*pDevice2.getDouble("BATT CURRENT");
						double chargePowerPan2 = pDevice2.getDouble("5V VOLTAGE")*pDevice2.getDouble("5V CURRENT");
						double totalPowerPan2 = batPowerPan2+chargePowerPan2;
						double batPowerPan3 = pDevice3.getDouble("BATT VOLTAGE")*pDevice3.getDouble("BATT CURRENT");
						double chargePowerPan3 = pDevice3.getDouble("5V VOLTAGE")*pDevice3.getDouble("5V CURRENT");
						double totalPowerPan3 = batPowerPan3+chargePowerPan3;
						rave.add(new double[]{totalPowerNGH, totalPowerPan1, totalPowerPan2, totalPowerPan3, timestamp});
					} catch (JSONException e) {
						// A malformed line is skipped; the loop reads the next one at its top.
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				// After a read error, rows already parsed are kept and returned.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mDataParsed = true;
		this.points = rave;
		return rave;
	}

	/**
	 * The parsing workers post this to the UI thread, since it changes views and chart data.
	 */
	public void initializeChart(){
		Log.i(TAG,"initializeChart");
		chart.setNoDataText("Drawing charts. Please wait ...");
		// One Calendar is reused to format every axis label.
		Calendar c = Calendar.getInstance();
		ArrayList<String> xAxisLabel = new ArrayList<>();
		ArrayList<BarEntry> cumulativePower = new ArrayList<>();
		ArrayList<Entry> totalEnergy = new ArrayList<>();

		// Data the chart already holds is updated in place and handed back to it.
		CombinedData combineData = chart.getData() != null ? chart.getData() : new CombinedData();
		if(points!=null) {
			float energy = 0;

			// Timestamps are multiplied by 1000 and later passed to setTimeInMillis, so they are
			// treated as seconds and timeLast holds milliseconds.
			double timeLast = 0;
			int index = 0;
			int idCount = 0;
			// Integer division: 5000 rows give 2, so every second row is plotted; 3999 rows give
			// 1, and fewer than 2000 give 0, both plotting every row.
			int skippedPoints = points.size()/2000;
			// Display graph only for 2000 points. Use skippedPoints to define the number of points to skip in the datasets parsed
			for (double[] pt : points) {
				float totalNGH = (float) pt[0];
				float totalPan1 = (float) pt[1];
				float totalPan2 = (float) pt[2];
				float totalPan3 = (float) pt[3];
				double timestamp = pt[4];
				float totalPower = totalNGH + totalPan1 + totalPan2 + totalPan3;
				// The first row only sets the time reference and adds no energy.
				if (index == 0) {
					timeLast = timestamp*1000;
				} else {
					float timeDiff = (float) ((timestamp * 1000) - timeLast);
					// A row whose timestamp is not later than the last kept one is dropped: it
					// neither adds energy nor advances idCount.
					if (timeDiff > 0) {
						timeLast = timestamp*1000;
						// Energy is power times the interval, in Wh. For example, 100 W over
						// 2 s adds 100*2/3600, about 0.0556.
						energy += totalPower * (timeDiff / 1000f) / 3600;
					} else {
						continue;
					}
				}
				// index counts plotted rows only, so it is both the bar's x position and its
				// label's position in xAxisLabel.
				if(skippedPoints == 0 || idCount%skippedPoints==0) {
					cumulativePower.add(new BarEntry(index, new float[]{totalNGH, totalPan1, totalPan2, totalPan3}, null));
					// The energy total keeps growing through rows that thinning leaves out, so
					// each plotted point shows all energy up to that time.
					totalEnergy.add(new BarEntry(index, new float[]{energy}, null));
					c.setTimeInMillis((long) timeLast);
					xAxisLabel.add(DateFormat.format("dd MMM yy HH:mm:ss", c).toString());
					index++;
				}
				idCount++;
			}
			Log.d("skippedPoints", String.valueOf(skippedPoints));
			// The trailing blank label gives the formatter a value for the position one past the
			// last point.
			xAxisLabel.add("");

			// Forces exactly 8 evenly spaced labels, tilted so the long date strings fit.
			chart.getXAxis().setLabelCount(8, true);
			chart.getXAxis().setLabelRotationAngle(-30);

			chart.getXAxis().setValueFormatter(new ValueFormatter() {

				@Override
				public String getFormattedValue(float value) {
					// The axis values are the loop's index values, so the cast picks the matching
					// label.
					return xAxisLabel.get((int) value);
				}
			});

			chart.getAxisLeft().setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value) {
					return String.valueOf((int) value) + " W";
				}
			});

			// The reuse branches update the bar and the line data sets that the chart holds. Only
			// the fresh-build branches run when chart data is still null.
			if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
				((BarDataSet) chart.getData().getBarData().getDataSetByIndex(0)).setValues(cumulativePower);
				chart.getData().notifyDataChanged();
				chart.notifyDataSetChanged();
			} else {
				// Each bar stacks four values in row order; getColors and the stack labels use
				// that same order.
				BarDataSet barCumulativePower = new BarDataSet(cumulativePower, "");
				barCumulativePower.setDrawIcons(false);
				barCumulativePower.setColors(getColors());
				barCumulativePower.setStackLabels(new String[]{"EUD", "PAN1", "PAN2", "PAN3"});
				barCumulativePower.setAxisDependency(YAxis.AxisDependency.LEFT);
				ArrayList<IBarDataSet> dataSets = new ArrayList<>();
				dataSets.add(barCumulativePower);
				BarData barData = new BarData(dataSets);
				barData.setValueFormatter(null);
				barData.setValueTextColor(Color.WHITE);

				combineData.setData(barData);
			}

			chart.getAxisRight().setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value) {
					return String.valueOf((int) value) + " Wh";
				}
			});

			if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
				((LineDataSet) chart.getData().getLineData().getDataSetByIndex(0)).setValues(totalEnergy);
				chart.getData().notifyDataChanged();
				chart.notifyDataSetChanged();
			} else {
				LineDataSet set = new LineDataSet(totalEnergy, "Total Energy");

				set.setDrawIcons(false);
				set.setColors(new int[]{Color.rgb(240, 238, 70)});
				set.setCircleColor(Color.rgb(240, 238, 70));
				set.setFillColor(Color.rgb(240, 238, 70));
				set.setValueTextColor(Color.rgb(240, 238, 70));
				set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
				// The energy line uses the right axis, whose labels are in Wh, while the bars use
				// the left axis in W.
				set.setAxisDependency(YAxis.AxisDependency.RIGHT);

				ArrayList<ILineDataSet> dataSets2 = new ArrayList<>();
				dataSets2.add(set);

				LineData lineData = new LineData(dataSets2);
				lineData.setValueFormatter(null);
				lineData.setValueTextColor(Color.WHITE);
				combineData.setData(lineData);
			}
			// In the reuse branches combineData is the chart's own data object, so it is set back
			// on the chart.
			chart.setData(combineData);

			chart.invalidate();
			loadingBar.setVisibility(View.INVISIBLE);
			Log.i(TAG, "parseLogData end");
		}
	}

 	private int[] getColors(){
		// Colors are in stack order: EUD, PAN1, PAN2, PAN3.
		int[] colors = new int[4];
		colors[0] = ColorTemplate.rgb("#A0D3EA");
		colors[1] = ColorTemplate.rgb("#29B6F6");
		colors[2] = ColorTemplate.rgb("#5A98B5");
		colors[3] = ColorTemplate.rgb("#065D87");
		return colors;
	}

	/**
	 * Picks the most recently modified regular file in the folder, other than the debug log, and
	 * returns its name. Returns "" when the folder is missing or unreadable (listFiles gives null)
	 * or when the debug log is the only file.
	 */
	public static String getLastModified(String string){
		File directory = new File(string);
		File[] files = directory.listFiles(File::isFile);

		long lastModifiedTime = Long.MIN_VALUE;
		File chosenFile = null;

		if (files != null)
		{
			for (File file : files)
			{
				// The comparison is strict, so on a tie the file listed first is kept; since the
				// name test comes second, the debug log never raises lastModifiedTime.
				if (file.lastModified() > lastModifiedTime)
				{
					// we do not use the debug file
					if(!file.getName().equals(Logger.DEBUG_LOG_FILENAME)) {
						chosenFile = file;
						lastModifiedTime = file.lastModified();
					}
				}
			}
		}

		if(chosenFile == null){
			Logger.getInstance().logError("LogsAnalysisActivity","getLastModified(): no file found !");
			return "";
		}
		return chosenFile.getName();
	}
}
