package com.velradex.metaobject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a report filter tree: its element name (FilterData, FilterCell, Filter, Row,
 * Column, FilterGroup, Condition), the items it tests, its operator and values, and the nodes
 * below it.
 */
public class FilterCondition
{
	/** One value of a condition: the SQL value, its label and format. */
	public static class Value
	{
		public String value;
		public String label;
		public String format;
		// the value is SQL text and is written as it is
		public boolean isSql = false;

		public Value(String value, String label, String format)
		{
			this.value = value;
			this.label = label;
			this.format = format;
		}

		public String getValue()
		{
			return value;
		}

		public String getLabel()
		{
			return label;
		}
	}

	public String name;
	public String operator;
	public String valueType;
	public boolean sqlValue = false;
	public List<QueryItem> items = new ArrayList<QueryItem>();
	public List<QueryItem> valueItems = new ArrayList<QueryItem>();
	public List<Value> values = new ArrayList<Value>();
	public List<Value> orValues = new ArrayList<Value>();
	public List<FilterCondition> children = new ArrayList<FilterCondition>();
	// groups of conditions parsed from a Filter or FilterGroup element, one list per group
	public List<List<FilterCondition>> filters = new ArrayList<List<FilterCondition>>();

	public FilterCondition()
	{
	}

	public String getName()
	{
		return name;
	}

	public void add(FilterCondition child)
	{
		children.add(child);
	}

	/** Adds the conditions as one group. */
	public void addAll(List<FilterCondition> group)
	{
		filters.add(group);
	}

	public void addItem(QueryItem item)
	{
		items.add(item);
	}

	/** Makes the item the only item the condition tests. */
	public void setItem(QueryItem item)
	{
		items.clear();
		items.add(item);
	}

	public void addValueItem(QueryItem item)
	{
		valueItems.add(item);
	}

	public Value addValue(String value, String label, String format)
	{
		Value v = new Value(value, label, format);
		values.add(v);
		return v;
	}

	/** Makes the value the only value of the condition. */
	public void setValues(String value, String label, String format)
	{
		values.clear();
		addValue(value, label, format);
	}
}
