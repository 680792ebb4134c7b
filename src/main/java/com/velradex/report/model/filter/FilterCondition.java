package com.velradex.report.model.filter;

import com.velradex.pivot.ReportItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on the rows of a pivot result: the operator (EQUAL, GT, GTE, LT, LTE, LIKE, IN,
 * BETWEEN, TREE), the result columns it tests and the value; a TREE condition joins the texts
 * of treeColumns with the separator and compares them with treeValues.
 */
public class FilterCondition
{
	public boolean enabled = true;
	public String operator;
	public List<Integer> columns = new ArrayList<Integer>();
	public List<ReportItem> items = new ArrayList<ReportItem>();
	public String value;
	public String separator = ";";
	public List<Integer> treeColumns;
	public List<String> treeValues = new ArrayList<String>();
}
