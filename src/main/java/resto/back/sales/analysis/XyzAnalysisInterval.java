/*
 * Sub-interval an XYZ analysis compares sales over: single days, weeks or months.
 */
package resto.back.sales.analysis;

import resto.db.DataClass;

@DataClass
public enum XyzAnalysisInterval {
    DAY,
    WEEK,
    MONTH
}
