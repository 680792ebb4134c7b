package com.velradex.cube;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.iq80.leveldb.DB;

import com.velradex.pivot.FilterSet;

/**
 * A dimension of a file cube: its fields (distinct values) by id. The fields are kept in memory
 * (they are written to and read from the cube definition) and mirrored into the dimension's
 * LevelDB stores once they are bound: the name db maps a value to its field id, the index db a
 * field id (4 bytes, big-endian) to its value.
 */
public class Dimension {
	public CubeStore store;
	public String name;
	public int id;
	public boolean isMeasure;
	/**
	 * The id the next new field gets.
	 */
	public int nextId = 0;

	private DB nameDb = null;
	private DB indexDb = null;

	private List<DimensionField> fields = new ArrayList<DimensionField>();
	private Map<Integer, DimensionField> fieldsById = new HashMap<Integer, DimensionField>();
	private Map<String, DimensionField> fieldsByValue = new HashMap<String, DimensionField>();

	public Dimension(CubeStore store, String name, int id, boolean isMeasure) {
		this.store = store;
		this.name = name;
		this.id = id;
		this.isMeasure = isMeasure;
	}

	public void bindStores(DB nameDb, DB indexDb) {
		this.nameDb = nameDb;
		this.indexDb = indexDb;
	}

	/**
	 * Adds the field, or replaces the one with the same id, and writes it to the bound stores.
	 */
	public DimensionField addField(String value, int id, int actCustom, int normalizedType) {
		DimensionField f = new DimensionField(value, id, actCustom, normalizedType);

		DimensionField old = fieldsById.put(id, f);
		if (old != null) {
			fields.remove(old);
			fieldsByValue.remove(old.value);
		}
		fields.add(f);
		fieldsByValue.put(value, f);

		if (nameDb != null && indexDb != null) {
			byte[] key = ByteBuffer.allocate(4).putInt(id).array();

			if (old != null && !value.equals(old.value)) {
				nameDb.delete(CubeSchema.toBytes(old.value));
			}

			nameDb.put(CubeSchema.toBytes(value), key);
			indexDb.put(key, CubeSchema.toBytes(value));
		}

		return f;
	}

	/**
	 * The field with the given id, or null.
	 */
	public DimensionField getField(int id) {
		return fieldsById.get(id);
	}

	/**
	 * The field whose value is the given text, or null.
	 */
	public DimensionField findField(String value) {
		return fieldsByValue.get(value);
	}

	/**
	 * The fields in the order they were added, from offset on; limit 0 or less takes all the rest.
	 */
	public List<DimensionField> listFields(int offset, int limit) {
		List<DimensionField> list = new ArrayList<DimensionField>();

		for (int i = Math.max(offset, 0); i < fields.size() && (limit <= 0 || list.size() < limit); i++) {
			list.add(fields.get(i));
		}

		return list;
	}

	/**
	 * Allows the fields of a date dimension whose value, in epoch seconds, is one of the entry's
	 * values (which the caller has turned into epoch seconds). An entry without values allows all
	 * fields.
	 */
	public void applyFilter(FilterSet.FilterEntry f, Map<Integer, Boolean> fieldFilters) {
		for (int i = 0; i < fields.size(); i++) {
			DimensionField field = fields.get(i);

			if (f.values.size() == 0) {
				fieldFilters.put(field.id, true);
				continue;
			}

			for (int k = 0; k < f.values.size(); k++) {
				if (sameSeconds(field.value, f.values.get(k).value)) {
					fieldFilters.put(field.id, true);
					break;
				}
			}
		}
	}

	private static boolean sameSeconds(String a, String b) {
		try {
			return a != null && b != null && Long.parseLong(a.trim()) == Long.parseLong(b.trim());
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * The definition lines loadDefinition reads: "[D]" and the header "\"name\";id;F or T;nextId"
	 * (F for a regular dimension, T for the measure dimension), then one line per field
	 * "value;id;actCustom;normalizedType".
	 */
	public String toDefinition() {
		StringBuilder sb = new StringBuilder();

		sb.append("[D]\"").append(name).append("\";").append(id).append(';').append(isMeasure ? "T" : "F").append(';').append(nextId).append('\n');

		for (int i = 0; i < fields.size(); i++) {
			DimensionField f = fields.get(i);
			sb.append(f.value).append(';').append(f.id).append(';').append(f.actCustom).append(';').append(f.normalizedType).append('\n');
		}

		return sb.toString();
	}
}
