package com.velradex.pivot;

import com.velradex.util.NumberParser;
import com.velradex.util.NumericValue;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PivotTable {
   private RenderContext context = null;
   private boolean caseSensitive = false;
   public String caption = null;
   public String A = null;
   private int depth = 0;
   public double maxValue = Double.NaN;
   private String cacheKey = null;
   private List<FormulaNode> rowFields;
   private List<FormulaNode> colColumns;
   private List<FormulaNode> colHeaders;
   private Set<String> boldColumns = null;
   public List<List<Cell2>> cells;
   public List<FormulaNode> columns;
   private int cellCount;
   private List<SortKey> columnSpecs;
   private HashMap<String, CellStyle> aliasMap;
   public String cellStyleName = null;



   /** Orders rows column by column using the configured sort keys; the first differing column decides. */
   public class RowComparator2 implements Comparator<Row2> {
      public List<SortKey> sortKeys;

      @Override
      public int compare(Row2 a, Row2 b) {
         // Stays 0 when every sort column ties or when there are no column specs; otherwise it
         // ends as -1 or 1.
         int output = 0;

         Row2 row1 = a;
         Row2 row2 = b;
         int number1 = -1;
         int number2 = -1;
         Object col1 = null;
         Object col2 = null;

         // The loop is bounded by the enclosing table's columnSpecs, not by this comparator's
         // sortKeys. Both rows need at least that many cells, or get throws.
         for (int index = 0; index < PivotTable.this.columnSpecs.size(); ++index) {
            Cell3 cell1 = row1.cells.get(index);
            Cell3 cell2 = row2.cells.get(index);
            // Display text takes precedence over raw text when it is present.
            String val1 = (cell1.display != null) ? cell1.display : cell1.raw;
            String val2 = (cell2.display != null) ? cell2.display : cell2.raw;
            int newNumber1 = -1;
            int newNumber2 = -1;
            // An order of -1 means no ordinal. Ordinals decide only when both cells yield one,
            // whether from their numbers or parsed from text.
            if (cell1.number != null && cell2.number != null) {
               newNumber1 = cell1.number.order;
               newNumber2 = cell2.number.order;
            } else {
               newNumber1 = NumberParser.parseOrder(val1);
               newNumber2 = NumberParser.parseOrder(val2);
            }
            if (newNumber1 > -1 && newNumber2 > -1) {
               if (newNumber1 == newNumber2) {
                  output = 0;
               } else if (newNumber1 > newNumber2) {
                  output = 1;
               } else if (newNumber2 > newNumber1) {
                  output = -1;
               }
            } else if (!PivotTable.this.columnSpecs.get(index).ascending) {
               NumericValue value1 = NumericValue.parse(PivotTable.this.caseSensitive, val1);
               NumericValue value2 = NumericValue.parse(PivotTable.this.caseSensitive, val2);
               if (NumericValue.isGreater(value1, value2)) {
                  output = 1;
               } else if (NumericValue.isLess(value1, value2)) {
                  output = -1;
               }
            } else if (val1 == null && val2 == null) {
               output = 0;
            } else if (val1 == null) {
               output = 1;
            } else if (val2 == null) {
               output = -1;
            } else if (val1.equals(val2)) {
               output = 0;
            } else {
               int test = val1.compareTo(val2);
               if (test > 0) {
                  output = 1;
               } else if (test < 0) {
                  output = -1;
               }
            }
            if (output != 0) {
               // Only the exact lowercase "desc" reverses the result. The break sits outside this
               // if, so the first non-tied column ends the loop whether or not it was flipped.
               if (PivotTable.this.columnSpecs.get(index).direction != null 
               	&& PivotTable.this.columnSpecs.get(index).direction.equals("desc"))
                  if (output == 1)
                     output = -1;
                  else
                     output = 1;
               break;
            }
         }
         return output;
      }
   }

   public class CellComparator implements Comparator<Cell2> {
      @Override
      public int compare(Cell2 a, Cell2 b) {
         int output = 0;

         Cell2 row1 = a;
         Cell2 row2 = b;
         String val1 = row1.text;
         String val2 = row2.text;
         // Values that are neither greater nor less than each other compare as 0.
         NumericValue value1 = NumericValue.parse(PivotTable.this.caseSensitive, val1);
         NumericValue value2 = NumericValue.parse(PivotTable.this.caseSensitive, val2);
         if (NumericValue.isGreater(value1, value2)) {
            output = 1;
         } else if (NumericValue.isLess(value1, value2)) {
            output = -1;
         }
         return output;
      }
   }

   public class ChartSeries {
      public String name;
      public String fieldKey;
      public String format;
      public NumericValue collator;
      public int width = 50;
      public int height = 30;
      public Map<String, NumericValue> valueMap;
   }

   class CellInfo2 {
      public int index;
      public FormulaNode item;
      public Link column;
      public int depth;
      public int position;
      public int kind;
      public int end;
      public FormulaNode measure;
      public boolean hidden;
   }

   class CellInfo {
      public FormulaNode item;
      public CellInfo2 cell;
      public boolean expanded;
      public int depth;
   }

   class SortKey {
      public List<Integer> columnIndexes = new ArrayList<Integer>();
      public String direction;
      public boolean ascending;
      public boolean aggregate;
      public List<Integer> fallbackIndices;

      public SortKey() {}
   }

   private class CollationKey {
      public NumericValue key = null;
      public int count;
      public int rank;

      /**
       * The arguments are ordered key, rank, count, which differs from the field declaration
       * order.
       */
      public CollationKey(NumericValue key, int rank, int count) {
         this.key = key;
         this.count = count;
         this.rank = rank;
      }
   }

   public class InsertPoint {
      public FormulaNode field = null;
      public int row = -1;
      public Link axis = null;
      public int column = -1;

      public InsertPoint(FormulaNode field, Link axis, int row, int column) {
         this.field = field;
         this.axis = axis;
         this.row = row;
         this.column = column;
      }
   }

   public class CellResult {
      public String text;
      public boolean negated;
      public Map<String, NumericValue> valueMap;
   }

   public class HeaderKey {
      public String title = "";
      public List<Cell3> cells = new ArrayList<Cell3>();
   }

}
