/*
 * Summarizes arrays of readings into a one-decimal maximum, minimum, average or mean kinetic
 * temperature. Values of -1000 or below are treated as markers, not data: every method drops them
 * before computing, and -1000 itself comes back for null, empty or all-marker input. The maximum
 * and minimum also let the -1002 and -1001 markers override or replace the result, with opposite
 * precedence.
 */
package com.dralaro.btlogger.app_code.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MathUtil {

    /**
     * 计算数组最大值
     * 返回保留一位小数的最大值
     *
     * @param values 数组
     * @return 最大值
     */
    public static double calcMax(double[] values) {
        double result = -1000;

        if (values == null || values.length == 0) {
            return result;
        }

        //数组中包含未开仓,返回未开仓
        if (Arrays.stream(values).anyMatch(c -> c == -1002)) {
            // Checked before any filtering, so a single -1002 anywhere outranks all real readings.
            result = -1002;
        }
        //过滤无效值
        else {
            List<Double> list = Arrays
                    .stream(values)
                    .filter(c -> c > -1000)
                    .boxed()
                    .collect(Collectors.toList());
            // Rounding scales by 10 and floors, so it goes toward negative infinity: 25.06 becomes
            // 25.0 and -2.35 becomes -2.4.
            if (!list.isEmpty()) {
                //方法取最大值
                double resultValue = list.stream().max(Double::compare).orElse(-1000.0) * 10;
                // 向下取整
                Math.floor(resultValue);
                // 保留一位小数
                result = Math.floor(resultValue) / 10;
            }
            //数组中包含缺失,返回缺失
            else if (Arrays.stream(values).anyMatch(c -> c == -1001)) {
                // Reached only when no value is above -1000, so a -1001 never displaces a real
                // reading; without either marker the default -1000 stays.
                result = -1001;
            }
        }

        return result;
    }

    /**
     * 计算数组最小值
     * 返回保留一位小数的最小值
     *
     * @param values 数组
     * @return 最小值
     */
    public static double calcMin(double[] values) {
        double result = -1000;

        if (values == null || values.length == 0) {
            return result;
        }

        //数组中包含缺失,返回缺失
        if (Arrays.stream(values).anyMatch(c -> c == -1001)) {
            // The order is reversed from calcMax: any -1001 wins over real readings, and -1002
            // only fills in when nothing valid remains.
            result = -1001;
        }
        //过滤无效值
        else {
            List<Double> list = Arrays
                    .stream(values)
                    .filter(c -> c > -1000)
                    .boxed()
                    .collect(Collectors.toList());
            if (!list.isEmpty()) {
                //方法取最小值
                double resultValue = list.stream().min(Double::compare).orElse(-1000.0) * 10;
                // 向下取整
                Math.floor(resultValue);
                // 保留一位小数
                result = Math.floor(resultValue) / 10;
            }
            //数组中包含未开仓,返回未开仓
            else if (Arrays.stream(values).anyMatch(c -> c == -1002)) {
                result = -1002;
            }
        }

        return result;
    }

    /**
     * 计算数组平均值
     * 返回保留一位小数的平均值
     *
     * @param values 数组
     * @return 平均值
     */
    public static double calcAverage(double[] values) {
        double result = -1000;

        if (values == null || values.length == 0) {
            return result;
        }

        //过滤无效值
        List<Double> list = Arrays
                .stream(values)
                .filter(c -> c > -1000)
                .boxed()
                .collect(Collectors.toList());
        // Past this check the mean is truncated toward zero to one decimal by BigDecimal, e.g.
        // 20.0, 21.5 and 22.0 sum to 63.5 and divide to 21.1; the floor step then works on that
        // one-decimal value.
        if (list.isEmpty()) {
            return -1000;
        }

        //使用BigDecimal 计算平均值
        BigDecimal resultValue = list.stream()
                .map(c -> BigDecimal.valueOf(c))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(list.size()), 1, RoundingMode.DOWN);
        //double类型乘以10
        double tempValue = resultValue.doubleValue() * 10;
        //向下取整
        Math.floor(tempValue);
        //保留一位小数
        result = Math.floor(tempValue) / 10;

        return result;
    }

    /**
     * 计算数组平均动力学温度
     * 结果保留1位小数
     *
     * @param values 数组
     * @return 结果保留1位小数
     */
    public static double calcMKT(double[] values) {
        if (values == null || values.length == 0) {
            return -1000;
        }

        //过滤无效值
        List<Double> list = Arrays
                .stream(values)
                .filter(c -> c > -1000)
                .boxed()
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            return -1000;
        }

        double mkt = Double.NaN;
        try {
            // Each reading becomes -10000 over the absolute temperature T + 273.1; the result is
            // -10000 / ln(mean of exp(-10000/T)) minus 273.1, so a single reading T comes back as
            // T before the one-decimal floor.
            double deltaHForRateConstantDivR = 10000.0;
            double sumTimesTwoTwoSeventeenDotThreeOne = 0.0;
            int size = list.size();
            for (int i = 0; i < size; ++i) {
                double currTemp = list.get(i);
                sumTimesTwoTwoSeventeenDotThreeOne += Math.exp(((double) (-deltaHForRateConstantDivR)) / (currTemp + 273.1));
            }
            mkt = (((double) (-deltaHForRateConstantDivR))
                    / Math.log(sumTimesTwoTwoSeventeenDotThreeOne / ((double) size))) - 273.1;
            mkt *= 10;
            Math.floor(mkt);
            mkt = Math.floor(mkt) / 10.0;
        } catch (Exception ex) {
            //do nothing
        }

        // NaN from the arithmetic, or the initial NaN if an exception skipped the calculation, is
        // reported as -1000 like other unusable input.
        if (Double.isNaN(mkt)) {
            return -1000;
        }

        return mkt;
    }
}
