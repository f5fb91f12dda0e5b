/*
 * Shows one stored logger report as a line chart. onCreate reads the intent extras: a report id,
 * an optional "begin,end" time filter and an external-sensor flag. InitData then loads the report
 * on a worker thread and fills in the time window. HandleData filters and generates the report on
 * a second worker thread, then switches back to the UI thread to run LoadChart or LoadChart1. Both
 * chart builders fill ChartX and ChartY, indexed by data-list position, which the axis formatter
 * and CustomMarkerView later read to turn an entry's x index back into a timestamp and raw
 * readings. Each background step opens a progress dialog and closes it whether the step succeeds
 * or fails.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.LimitLine.LimitLabelPosition;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Report;

import java.util.ArrayList;
import java.util.List;

public class ChartActivity extends AppCompatActivity {

	private ImageView btnBack;
	private LineChart chart;

	private final String TAG = "ChartActivity";
	private Dialog _AlertDialog;
	/**
	 * Unfiltered report loaded by InitData's worker thread; HandleData reads it to build _Report,
	 * and it stays null if the lookup returns nothing.
	 */
	private Report _RawReport = null;
	/**
	 * Parsed from the "ReportId" string extra in onCreate; a missing or non-numeric value ends the
	 * activity there.
	 */
	public int ReportId = 0;

	/**
	 * Timestamp per DataList index. Chart entries use the list index as their x value, so the axis
	 * formatter and marker map an x back to a time through this array; zero-time records keep 0
	 * here.
	 */
	private long[] ChartX = null;
	/**
	 * Raw readings per DataList index, temperature at [0] and humidity at [1], each -1000 when
	 * absent; rows for zero-time records are never assigned and stay null.
	 */
	private double[][] ChartY = null;

	/**
	 * Filtered and generated report that both chart builders and the marker view read; it is
	 * replaced on every HandleData run.
	 */
	private Report _Report = null;
	/**
	 * Time window passed to Report.Filter; set from the Filter extra or, when both bounds are
	 * still 0, from the loaded report's own range.
	 */
	private long BeginTime = 0;
	private long EndTime = 0;

	/**
	 * Chooses LoadChart1, which charts the second temperature channel only, instead of LoadChart.
	 */
	private boolean IsExtSensor = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chart);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChartActivity.this.finish();
			}
		});
		chart = (LineChart) findViewById(R.id.chart);
		// Any failure reading the extras, such as missing extras, a missing ReportId or
		// non-numeric filter bounds, falls into the catch below, which shows a tip and closes the
		// activity.
		try {
			ReportId = Integer.parseInt(getIntent().getExtras().getString("ReportId"));
			String Filter = getIntent().getExtras().getString("Filter");
			if (!StringUtil.IsNullOrEmpty(Filter)) {
				// Filter "1000,2000" gives BeginTime 1000 and EndTime 2000; with fewer than two
				// parts both stay 0, so InitData later uses the report's range, and parts after
				// the second are ignored.
				String[] tmp = Filter.split(",");
				if (tmp.length >= 2) {
					BeginTime = Long.parseLong(tmp[0]);
					EndTime = Long.parseLong(tmp[1]);
				}
			}

			String isext = getIntent().getExtras().getString("IsExtSensor");
			// Only the exact string "1" turns the flag on; any other value leaves the default
			// chart.
			if(!StringUtil.IsNullOrEmpty(isext) && isext.equals("1")) {
				IsExtSensor = true;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			AppBase.ShowTips(getString(R.string.l_010));
			finish();
			// Returning here keeps InitData from starting a load for an activity that is already
			// finishing.
			return;
		}

		InitData();
	}

	/**
	 * Loads the report off the UI thread, then hands control to HandleData on the UI thread; both
	 * the success and failure paths close the progress dialog first.
	 */
	protected void InitData() {

		try {
			AppBase.ShowProgressDialog(this, AppBase.GetString(R.string.l_042));
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						// Waits one second before the lookup; an interrupt lands in the catch
						// below, which shows an error toast and ends the activity.
						Thread.sleep(1000);
						_RawReport = AppBase.getReportHelperInstance().GetReport(ReportId);
						if(_RawReport != null) {
							// EndTime, BeginTime
							if(BeginTime == 0 && EndTime == 0) {
								// The window is replaced only when both bounds are zero, so a
								// filter with one nonzero bound is kept as given.
								BeginTime = _RawReport.BeginTime;
								EndTime = _RawReport.EndTime;
							}
						}
						// A null report is not an error at this point; HandleData sees the null
						// and shows the no-data toast.
						AppBase.CloseProgressDialog();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// HandleData starts from the UI thread because it opens its own
								// progress dialog and worker thread.
								HandleData();
							}
						});
					} catch (Exception ex) {
						AppBase.CloseProgressDialog();
						LogUtil.e(TAG, ex.toString());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChartActivity.this, R.string.l_044, Toast.LENGTH_SHORT).show();
								ChartActivity.this.finish();
							}
						});
					}
				}
			}).start();
		} catch (Exception e) {
			finish();
		}

	}

	/**
	 * Filters the loaded report to the time window and generates it on a worker thread, then
	 * chooses the chart builder on the UI thread. A null report or an empty DataList shows a
	 * no-data toast and closes the activity.
	 */
	protected void HandleData() {
		try {

			AppBase.ShowProgressDialog(this, getString(R.string.l_021));
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Half-second pause before filtering; an interrupt is handled like any
						// other failure below.
						Thread.sleep(500);
						// When no report was loaded _Report stays null, so the no-data toast below
						// shows.
						_Report = _RawReport != null ? _RawReport.Filter(BeginTime, EndTime) : null;
						if(_Report != null) {
							// Generate runs on the worker before the UI thread reads DataList, so
							// the checks below see the generated data.
							_Report.Generate();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Drawing needs at least one record; a null or empty list
									// takes the no-data branch.
									if (_Report != null && _Report.DataList != null && _Report.DataList.size() != 0) {
										if(IsExtSensor) {
											LoadChart1();
										}else {
											LoadChart();
										}
									} else {
										Toast.makeText(ChartActivity.this, R.string.l_043, Toast.LENGTH_SHORT).show();
										ChartActivity.this.finish();
									}
								} catch (Exception ex) {
								} finally {
									// Closing in finally covers the chart path, the no-data path
									// and any exception from the chart builders.
									AppBase.CloseProgressDialog();
								}
							}
						});
					} catch (Exception e) {
						AppBase.CloseProgressDialog();
						LogUtil.e(TAG, e.toString());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChartActivity.this, R.string.l_044, Toast.LENGTH_SHORT).show();
								ChartActivity.this.finish();
							}
						});
					}
				}
			}).start();
		} catch (Exception e) {
			// Reached only if starting the worker thread itself fails.
			Toast.makeText(ChartActivity.this, R.string.l_044, Toast.LENGTH_SHORT).show();
			ChartActivity.this.finish();
		}
	}

	/**
	 * Wraps the entries in a 1-px line in the given color with point circles turned off, so the
	 * circle color shows only if circles are turned on later.
	 */
	private LineDataSet setData(LineChart mChart, List<Entry> values, int color, String title) {
		LineDataSet set1;
		set1 = new LineDataSet(values, title);
		set1.setLineWidth(1f);
		set1.setDrawCircles(false);
		set1.setColor(color);
		set1.setCircleColor(color);
		return set1;
	}

	/**
	 * Adds a dashed horizontal line (10 px on, 10 px off, phase 0) at the given value to the left
	 * axis. Lines accumulate on the axis across calls.
	 */
	private void setLimitLine(LineChart mChart, float limit, int lineColor, String title, LimitLabelPosition position) {
		LimitLine ll1 = new LimitLine(limit, title);
		ll1.setLineWidth(1f);
		ll1.setLineColor(lineColor);
		ll1.enableDashedLine(10f, 10f, 0f);
		ll1.setLabelPosition(position);
		mChart.getAxisLeft().addLimitLine(ll1);
	}

	/**
	 * Builds the default chart: an ambient temperature series, a humidity series when any record
	 * has humidity, green lines at marked records, and red/blue alarm threshold lines. All of
	 * these share the left axis, whose range is fitted to cover every drawn value.
	 */
	private void LoadChart() {

		try {

			if (_Report == null) {
				return;
			}

			chart.setBackgroundColor(Color.WHITE);
			chart.setGridBackgroundColor(Color.WHITE);

			Description desc = new Description();
			desc.setText("");
			chart.setDescription(desc);
			// The extra bottom offset leaves room under the axis, where myXAxisRenderer stacks
			// each label's space-separated parts on separate rows.
			chart.setExtraBottomOffset(15f);
			chart.setExtraLeftOffset(10f);

			XAxis xl = chart.getXAxis();
			xl.setPosition(XAxis.XAxisPosition.BOTTOM);
			// Granularity 1 keeps labels on whole x values, which are the DataList indices that
			// ChartX is read with; the label count of 6 is not forced.
			xl.setGranularity(1f);
			xl.setLabelCount(6, false);

			xl.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value) {
					try {
						if (ChartX != null) {
							// The float x is truncated to an index; an index outside ChartX throws
							// and is caught, giving an empty label.
							return AppBase.GetShowDateTime(ChartX[(int) value]);
						}
					} catch (Exception ex) {
					}
					return "";
				}
			});

			YAxis rightAxis = chart.getAxisRight();
			// The right axis is hidden because every series and limit line is placed on the left
			// axis.
			rightAxis.setDrawLabels(false);
			rightAxis.setDrawGridLines(false);
			rightAxis.setDrawAxisLine(false);

			List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

			List<Entry> valuesAmbient = new ArrayList<Entry>();
			List<Entry> valuesAtmosphere = new ArrayList<Entry>();

			// Both arrays are sized to the whole filtered list and reallocated on each build, so
			// their indices match the entry x values.
			ChartX = new long[_Report.DataList.size()];
			ChartY = new double[_Report.DataList.size()][];

			boolean hasAtmosphere = false;
			// Both bounds start as NaN so the first value seen replaces them through the isNaN
			// checks; if nothing updates them, the axis range below is left unset.
			double MaxTemperature = Float.NaN;
			double MinTemperature = Float.NaN;

			for (int i = 0; i < _Report.DataList.size(); i++) {
				LoggingData alog = _Report.DataList.get(i);
				ChartX[i] = alog.getCreateTime();
				// A record with create time 0 gets no entry and no ChartY row, so the line has a
				// gap at that index.
				if (alog.getCreateTime() == 0) {
					continue;
				}
				try {
					// Absent readings stay -1000; the marker view tests index 1 against -1000 to
					// decide whether to show humidity.
					double[] yArray = new double[]{-1000, -1000};
					if (alog.getTemperature() > -1000) {
						// ChartY keeps the raw reading, while the chart entry holds the value
						// converted to the report's temperature unit; the marker formats the raw
						// value itself.
						yArray[0] = alog.getTemperature();
						float showTemp = AppBase.GetShowTemperatureValue(alog.getTemperature(), _Report.TemperatureUnitTypeID);
						valuesAmbient
								.add(new Entry((float) i, showTemp));
						// Example: displayed readings 20.0 then 22.5 leave Max at 22.5 and Min at
						// 20.0.
						if (showTemp > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showTemp;
						}
						if (showTemp < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showTemp;
						}
					}
					// Humidity shares the left axis with temperature, so its values widen the same
					// Max/Min range.
					if (alog.getHumidity() > -1000) {
						hasAtmosphere = true;
						yArray[1] = alog.getHumidity();
						// The plotted humidity is parsed from the first string GetShowHumidity
						// returns; a non-numeric string throws and is caught per record below, so
						// that record's ChartY row and mark line are skipped.
						valuesAtmosphere.add(new Entry((float) i, Float.parseFloat(AppBase.GetShowHumidity(alog.getHumidity())[0])));
						if (alog.getHumidity() > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = alog.getHumidity();
						}
						if (alog.getHumidity() < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = alog.getHumidity();
						}
					}
					ChartY[i] = yArray;

					// Records of type Mark or MarkAlarm get a 2-px green vertical line at their
					// index.
					if (alog.getDataTypeID() == LoggingData.DataType.Mark || alog.getDataTypeID() == LoggingData.DataType.MarkAlarm) {

						LimitLine ll1 = new LimitLine(i, "");
						ll1.setLineWidth(2f);
						ll1.setLineColor(Color.GREEN);
						ll1.setLabelPosition(LimitLabelPosition.LEFT_TOP);
						chart.getXAxis().addLimitLine(ll1);

					}
				} catch (Exception ex) {
					// A failure on one record is logged and the loop moves on to the next record.
					LogUtil.e(TAG, ex.toString());
				}
			}

			LineDataSet set1;
			LineDataSet set2;

			// MTD801 reports prefix the series title with an extra bracketed label.
			if (_Report.DeviceTypeID == DeviceType.MTD801) {
				set1 = setData(chart, valuesAmbient, Color.BLACK,
						"[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_045) + AppBase.GetTemperatureUnit(_Report.TemperatureUnitTypeID));
			} else {
				set1 = setData(chart, valuesAmbient, Color.BLACK,
						AppBase.GetString(R.string.l_045) + AppBase.GetTemperatureUnit(_Report.TemperatureUnitTypeID));
			}
			dataSets.add(set1);
			// The humidity series is added only if at least one record had humidity above -1000.
			if (hasAtmosphere) {
				// Atmosphere
				set2 = setData(chart, valuesAtmosphere, Color.BLUE, AppBase.GetString(R.string.l_087) + "%");
				dataSets.add(set2);
			}
			// Up to two temperature alarm settings are drawn. Each enabled H or L value above
			// -1000 adds a red high line or a blue low line and widens the range, which keeps the
			// line inside the visible axis.
			if (_Report.TempAlarmList != null) {
				// 温度报警1
				if (_Report.TempAlarmList.size() > 0) {
					AlarmSetting asTemp = _Report.TempAlarmList.get(0);
					if (asTemp.H_Enable && asTemp.getH() > -1000) {
						// Alarm thresholds are converted to the display unit, the same way the
						// temperature readings are.
						float showH = AppBase.GetShowTemperatureValue(asTemp.getH(), _Report.TemperatureUnitTypeID);
						setLimitLine(chart, showH, Color.rgb(255, 0, 0),
								AppBase.GetString(R.string.l_109) + "H1:" + AppBase.GetShowStringTemperature(asTemp.getH(), _Report.TemperatureUnitTypeID),
								LimitLabelPosition.LEFT_TOP);
						if (showH > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showH;
						}
						if (showH < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showH;
						}
					}
					if (asTemp.L_Enable && asTemp.getL() > -1000) {
						float showL = AppBase.GetShowTemperatureValue(asTemp.getL(), _Report.TemperatureUnitTypeID);
						setLimitLine(chart, showL, Color.rgb(0, 0, 255),
								AppBase.GetString(R.string.l_110) + "L1:" + AppBase.GetShowStringTemperature(asTemp.getL(), _Report.TemperatureUnitTypeID),
								LimitLabelPosition.RIGHT_TOP);
						if (showL > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showL;
						}
						if (showL < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showL;
						}
					}
				}
				// 温度报警2
				if (_Report.TempAlarmList.size() > 1) {
					AlarmSetting asTemp = _Report.TempAlarmList.get(1);
					if (asTemp.H_Enable && asTemp.getH() > -1000) {
						float showH = AppBase.GetShowTemperatureValue(asTemp.getH(), _Report.TemperatureUnitTypeID);
						setLimitLine(chart, showH, Color.rgb(255, 0, 0),
								AppBase.GetString(R.string.l_109) + "H2:" + AppBase.GetShowStringTemperature(asTemp.getH(), _Report.TemperatureUnitTypeID),
								LimitLabelPosition.LEFT_TOP);
						if (showH > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showH;
						}
						if (showH < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showH;
						}
					}
					if (asTemp.L_Enable && asTemp.getL() > -1000) {
						float showL = AppBase.GetShowTemperatureValue(asTemp.getL(), _Report.TemperatureUnitTypeID);
						setLimitLine(chart, showL, Color.rgb(0, 0, 255),
								AppBase.GetString(R.string.l_110) + "L2:" + AppBase.GetShowStringTemperature(asTemp.getL(), _Report.TemperatureUnitTypeID),
								LimitLabelPosition.RIGHT_TOP);
						if (showL > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showL;
						}
						if (showL < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showL;
						}
					}
				}
			}

			// Humidity alarm thresholds are drawn at their raw values without conversion and
			// labeled through GetShowStringHumidity with DeviceType.Unknown.
			if (_Report.RhAlarmList != null) {
				// 湿度报警1
				if (_Report.RhAlarmList.size() > 0) {
					AlarmSetting asTemp = _Report.RhAlarmList.get(0);
					if (asTemp.H_Enable && asTemp.getH() > -1000) {
						setLimitLine(chart, (float) asTemp.getH(), Color.rgb(255, 0, 0),
								AppBase.GetString(R.string.l_311) + "H1:" + AppBase.GetShowStringHumidity(asTemp.getH(), DeviceType.Unknown),
								LimitLabelPosition.LEFT_TOP);
						if (asTemp.getH() > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = asTemp.getH();
						}
						if (asTemp.getH() < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = asTemp.getH();
						}
					}
					if (asTemp.L_Enable && asTemp.getL() > -1000) {
						setLimitLine(chart, (float) asTemp.getL(), Color.rgb(0, 0, 255),
								AppBase.GetString(R.string.l_312) + "L1:" + AppBase.GetShowStringHumidity(asTemp.getL(), DeviceType.Unknown),
								LimitLabelPosition.RIGHT_TOP);
						if (asTemp.getL() > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = asTemp.getL();
						}
						if (asTemp.getL() < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = asTemp.getL();
						}
					}
				}
				// 湿度报警2
				if (_Report.RhAlarmList.size() > 1) {
					AlarmSetting asTemp = _Report.RhAlarmList.get(1);
					if (asTemp.H_Enable && asTemp.getH() > -1000) {
						setLimitLine(chart, (float) asTemp.getH(), Color.rgb(255, 0, 0),
								AppBase.GetString(R.string.l_311) + "H2:" + AppBase.GetShowStringHumidity(asTemp.getH(), DeviceType.Unknown),
								LimitLabelPosition.LEFT_TOP);
						if (asTemp.getH() > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = asTemp.getH();
						}
						if (asTemp.getH() < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = asTemp.getH();
						}
					}
					if (asTemp.L_Enable && asTemp.getL() > -1000) {
						setLimitLine(chart, (float) asTemp.getL(), Color.rgb(0, 0, 255),
								AppBase.GetString(R.string.l_312) + "L2:" + AppBase.GetShowStringHumidity(asTemp.getL(), DeviceType.Unknown),
								LimitLabelPosition.RIGHT_TOP);
						if (asTemp.getL() > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = asTemp.getL();
						}
						if (asTemp.getL() < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = asTemp.getL();
						}
					}
				}
			}
			LineData mLineData = new LineData(dataSets);
			// Per-point value text is turned off; readings appear only in the marker popup.
			mLineData.setDrawValues(false);
			chart.setData(mLineData);

			YAxis leftAxis = chart.getAxisLeft();
			// Example: Max 25 and Min 20 give Dx 5 and a padding of 0.5, so the axis runs from
			// 19.5 to 25.5. If Max equals Min at 20, Dx becomes 1 and the axis runs from 19.9 to
			// 20.1.
			if (!Float.isNaN((float) MaxTemperature) && !Float.isNaN((float) MinTemperature)) {
				double Dx = Math.abs(MaxTemperature - MinTemperature);
				if (Dx <= 1) {
					Dx = 1;
				}
				float ExtraYAxis = (float) (0.1 * Dx); // Y轴延长
				leftAxis.setAxisMaximum((float) MaxTemperature + ExtraYAxis);
				leftAxis.setAxisMinimum((float) MinTemperature - ExtraYAxis);
			}
			// The custom renderer uses the left-axis transformer, the same one the series are
			// drawn with.
			chart.setXAxisRenderer(new myXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));
			// The marker reads ChartX, ChartY and _Report, which are filled above.
			CustomMarkerView mv = new CustomMarkerView(ChartActivity.this, R.layout.app_widgets_chart_tip);
			chart.setMarkerView(mv);
			chart.invalidate();

		} catch (Exception ex) {
			LogUtil.e(TAG, "LoadChart => " + ex.toString());
		}
	}

	/**
	 * External-sensor version of LoadChart: one series from getTemperature1, thresholds from
	 * TempAlarmList1 and no humidity, with the same axis, marker and range logic.
	 */
	private void LoadChart1() {

		try {

			if (_Report == null) {
				return;
			}

			// FV becomes the index of the first record with a usable temperature1 reading, or
			// stays -1 when there is none.
			int FV = -1;
			for(int i=0;i<_Report.DataList.size();i++){
				if(_Report.DataList.get(i).getTemperature1() > -1000){
					FV = i;
					break;
				}
			}

			if(FV == -1){
				// With no usable reading no data is set, so the chart shows this no-data text; the
				// activity stays open.
				chart.setNoDataText(AppBase.GetString(R.string.l_358));
				chart.setXAxisRenderer(new myXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));
				CustomMarkerView mv = new CustomMarkerView(ChartActivity.this, R.layout.app_widgets_chart_tip);
				chart.setMarkerView(mv);
				chart.invalidate();
				return;
			}

			chart.setBackgroundColor(Color.WHITE);
			chart.setGridBackgroundColor(Color.WHITE);

			Description desc = new Description();
			desc.setText("");
			chart.setDescription(desc);
			chart.setExtraBottomOffset(15f);
			chart.setExtraLeftOffset(10f);

			XAxis xl = chart.getXAxis();
			xl.setPosition(XAxis.XAxisPosition.BOTTOM);
			xl.setGranularity(1f);
			xl.setLabelCount(6, false);

			xl.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value) {
					try {
						if (ChartX != null) {
							return AppBase.GetShowDateTime(ChartX[(int) value]);
						}
					} catch (Exception ex) {
					}
					return "";
				}
			});

			YAxis rightAxis = chart.getAxisRight();
			rightAxis.setDrawLabels(false);
			rightAxis.setDrawGridLines(false);
			rightAxis.setDrawAxisLine(false);

			List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

			List<Entry> valuesAmbient = new ArrayList<Entry>();

			ChartX = new long[_Report.DataList.size()];
			ChartY = new double[_Report.DataList.size()][];

			double MaxTemperature = Float.NaN;
			double MinTemperature = Float.NaN;

			for (int i = 0; i < _Report.DataList.size(); i++) {
				LoggingData alog = _Report.DataList.get(i);
				ChartX[i] = alog.getCreateTime();
				if (alog.getCreateTime() == 0) {
					continue;
				}
				try {
					// Index 1 stays -1000, so the marker shows only time and temperature for this
					// chart.
					double[] yArray = new double[]{-1000, -1000};
					if (alog.getTemperature1() > -1000) {
						yArray[0] = alog.getTemperature1();
						float showTemp = AppBase.GetShowTemperatureValue(alog.getTemperature1(), _Report.TemperatureUnitTypeID);
						valuesAmbient
								.add(new Entry((float) i, showTemp));
						if (showTemp > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showTemp;
						}
						if (showTemp < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showTemp;
						}
					}
					ChartY[i] = yArray;

					if (alog.getDataTypeID() == LoggingData.DataType.Mark || alog.getDataTypeID() == LoggingData.DataType.MarkAlarm) {

						LimitLine ll1 = new LimitLine(i, "");
						ll1.setLineWidth(2f);
						ll1.setLineColor(Color.GREEN);
						ll1.setLabelPosition(LimitLabelPosition.LEFT_TOP);
						chart.getXAxis().addLimitLine(ll1);

					}
				} catch (Exception ex) {
					LogUtil.e(TAG, ex.toString());
				}
			}

			LineDataSet set1;

			// The series title always carries the l_357 bracketed prefix, whatever the device
			// type.
			set1 = setData(chart, valuesAmbient, Color.BLACK,
					"[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_045) + AppBase.GetTemperatureUnit(_Report.TemperatureUnitTypeID));
			dataSets.add(set1);

			// Same two-setting threshold handling as LoadChart, but read from TempAlarmList1.
			if (_Report.TempAlarmList1 != null) {
				// 温度报警1
				if (_Report.TempAlarmList1.size() > 0) {
					AlarmSetting asTemp = _Report.TempAlarmList1.get(0);
					if (asTemp.H_Enable && asTemp.getH() > -1000) {
						float showH = AppBase.GetShowTemperatureValue(asTemp.getH(), _Report.TemperatureUnitTypeID);
						setLimitLine(chart, showH, Color.rgb(255, 0, 0),
								AppBase.GetString(R.string.l_109) + "H1:" + AppBase.GetShowStringTemperature(asTemp.getH(), _Report.TemperatureUnitTypeID),
								LimitLabelPosition.LEFT_TOP);
						if (showH > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showH;
						}
						if (showH < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showH;
						}
					}
					if (asTemp.L_Enable && asTemp.getL() > -1000) {
						float showL = AppBase.GetShowTemperatureValue(asTemp.getL(), _Report.TemperatureUnitTypeID);
						setLimitLine(chart, showL, Color.rgb(0, 0, 255),
								AppBase.GetString(R.string.l_110) + "L1:" + AppBase.GetShowStringTemperature(asTemp.getL(), _Report.TemperatureUnitTypeID),
								LimitLabelPosition.RIGHT_TOP);
						if (showL > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showL;
						}
						if (showL < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showL;
						}
					}
				}
				// 温度报警2
				if (_Report.TempAlarmList1.size() > 1) {
					AlarmSetting asTemp = _Report.TempAlarmList1.get(1);
					if (asTemp.H_Enable && asTemp.getH() > -1000) {
						float showH = AppBase.GetShowTemperatureValue(asTemp.getH(), _Report.TemperatureUnitTypeID);
						setLimitLine(chart, showH, Color.rgb(255, 0, 0),
								AppBase.GetString(R.string.l_109) + "H2:" + AppBase.GetShowStringTemperature(asTemp.getH(), _Report.TemperatureUnitTypeID),
								LimitLabelPosition.LEFT_TOP);
						if (showH > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showH;
						}
						if (showH < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showH;
						}
					}
					if (asTemp.L_Enable && asTemp.getL() > -1000) {
						float showL = AppBase.GetShowTemperatureValue(asTemp.getL(), _Report.TemperatureUnitTypeID);
						setLimitLine(chart, showL, Color.rgb(0, 0, 255),
								AppBase.GetString(R.string.l_110) + "L2:" + AppBase.GetShowStringTemperature(asTemp.getL(), _Report.TemperatureUnitTypeID),
								LimitLabelPosition.RIGHT_TOP);
						if (showL > MaxTemperature || Float.isNaN((float) MaxTemperature)) {
							MaxTemperature = showL;
						}
						if (showL < MinTemperature || Float.isNaN((float) MinTemperature)) {
							MinTemperature = showL;
						}
					}
				}
			}

			LineData mLineData = new LineData(dataSets);
			mLineData.setDrawValues(false);
			chart.setData(mLineData);

			YAxis leftAxis = chart.getAxisLeft();
			// Same padding rule as LoadChart: a span of 1 or less is treated as 1, then the axis
			// gets 10% of the span on each side.
			if (!Float.isNaN((float) MaxTemperature) && !Float.isNaN((float) MinTemperature)) {
				double Dx = Math.abs(MaxTemperature - MinTemperature);
				if (Dx <= 1) {
					Dx = 1;
				}
				float ExtraYAxis = (float) (0.1 * Dx); // Y轴延长
				leftAxis.setAxisMaximum((float) MaxTemperature + ExtraYAxis);
				leftAxis.setAxisMinimum((float) MinTemperature - ExtraYAxis);
			}
			chart.setXAxisRenderer(new myXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));
			CustomMarkerView mv = new CustomMarkerView(ChartActivity.this, R.layout.app_widgets_chart_tip);
			chart.setMarkerView(mv);
			chart.invalidate();

		} catch (Exception ex) {
			LogUtil.e(TAG, "LoadChart => " + ex.toString());
		}
	}


	/**
	 * Popup shown at a highlighted entry. It rebuilds its text from ChartX and ChartY, using the
	 * entry's x value as the DataList index.
	 */
	public class CustomMarkerView extends MarkerView {

		private TextView labContent;

		public CustomMarkerView(Context context, int layoutResource) {
			super(context, layoutResource);
			labContent = (TextView) findViewById(R.id.labContent);
		}

		// callbacks every time the MarkerView is redrawn, can be used to update the
		// content (user-interface)
		@Override
		public void refreshContent(Entry e, Highlight highlight) {

			try {
				long x = (long) e.getX();
				e.getY();
				// The length check rejects indices past the end. A null row left by a zero-time
				// record throws inside the try, so the text from the previous highlight stays.
				if (ChartY != null && ChartY.length > x) {
					double[] yArray = ChartY[(int) x];
					// A humidity value above -1000 selects the three-line text; otherwise only
					// time and temperature are shown.
					if (yArray[1] > -1000) {
						labContent.setText(AppBase.GetString(R.string.l_168) + ":" + AppBase.GetShowDateTime(ChartX[(int) x]) + "\n"
								+ AppBase.GetString(R.string.l_045) + ":" + AppBase.GetShowStringTemperature(yArray[0], _Report.TemperatureUnitTypeID)
								+ "\n" + AppBase.GetString(R.string.l_087) + ":"
								+ AppBase.GetShowStringHumidity(yArray[1], DeviceType.Unknown));
					} else {
						labContent.setText(AppBase.GetString(R.string.l_168) + ":" + AppBase.GetShowDateTime(ChartX[(int) x]) + "\n"
								+ AppBase.GetString(R.string.l_045) + ":" + AppBase.GetShowStringTemperature(yArray[0], _Report.TemperatureUnitTypeID));
					}
				}
			} catch (Exception ex) {
			}
			// The base call runs after the text is set, so the popup is measured with its new
			// content.
			super.refreshContent(e, highlight);
		}

		@Override
		public MPPointF getOffset() {
			// Negative width and height move the popup left and up, so its bottom-right corner
			// sits at the touched point.
			return new MPPointF(-(getWidth()), -getHeight());
		}
	}

	/**
	 * X-axis renderer that draws each label as stacked rows, one row per space-separated part.
	 */
	public class myXAxisRenderer extends XAxisRenderer {

		public myXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
			super(viewPortHandler, xAxis, trans);
		}

		/**
		 * x轴标签按空格换行显示
		 */
		@Override
		protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {

			// Example: a label "A B" draws "A" at y and "B" one text height lower; a label without
			// spaces draws as a single row.
			String[] lines = formattedLabel.split(" ");
			for (int i = 0; i < lines.length; i++) {
				/**
				 * 此处主要就是实现换行的效果和设置间距
				 */
				float vOffset = i * mAxisLabelPaint.getTextSize();
				// Every row is shifted 20 px right of the tick position, and the angle and anchor
				// are passed through unchanged.
				Utils.drawXAxisValue(c, lines[i], x + 20f, y + vOffset, mAxisLabelPaint, anchor, angleDegrees);
			}
		}

	}

}
