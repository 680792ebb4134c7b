package com.velradex.report.pivot.filter;

import com.velradex.pivot.ReportItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet filter applied to a pivot result: the fields it filters, the selected values (one
 * text, the values joined by the separator), and the selected value indexes found in the result.
 */
public class ResultFilter
{
	public String type;
	public List<ReportItem> fields = new ArrayList<ReportItem>();
	public String values;
	public String separator = ";";
	public boolean active = true;
	public List<Integer> selected = new ArrayList<Integer>();
	public List<Integer> firstValues;
	/** The condition a data row must meet: TREE, GT, GTE, LT, LTE, LIKE, IN, EQUAL or BETWEEN. */
	public String operator = "";
	public List<String> treeValues = new ArrayList<String>();
}
