package com.velradex.pivot;

/**
 * Marks a grid row during expansion: inserted rows carry the rule that made them.
 */
public class ExpansionGroup {
	public boolean inserted = false;
	public ExpansionRule rule;
}
