package com.velradex.cube;

/**
 * One entry of a cube's MetricItems: how a report item (by its mcuid) maps into the file cube.
 * A measure maps to the measure field whose id is uniqueKey, any other item to the dimension
 * whose id is sequence.
 */
public class MetricDef {
	public String name;
	public String mcUid;
	public String fieldName;
	public boolean isMeasure;
	public int sequence = -1;
	public int uniqueKey = -1;

	public MetricDef(String name) {
		this.name = name;
	}
}
