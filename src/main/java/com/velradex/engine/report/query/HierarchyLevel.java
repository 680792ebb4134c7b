package com.velradex.engine.report.query;

import com.velradex.pivot.ReportItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a tree filter: the report items the level filters on and the member values it
 * keeps.
 */
public class HierarchyLevel
{
	/** A member value the level keeps, with its label. */
	public static class Member
	{
		public String value;
		public String label;

		public Member(String value, String label)
		{
			this.value = value;
			this.label = label;
		}
	}

	public List<ReportItem> items = new ArrayList<ReportItem>();
	public List<Member> members = new ArrayList<Member>();

	/** Whether value is one of the member values. */
	public boolean contains(String value)
	{
		for (int i = 0; i < members.size(); i++) {
			if (members.get(i).value != null && members.get(i).value.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
