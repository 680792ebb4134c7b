/*
 * Collects a sheet cell by cell and serializes it as XML strings. setCell grows the row and column
 * counts and treats row 0 as the header that names each column. For later rows it tracks whether a
 * column is still numeric and, unless the sheet is external, which data rows hold each distinct
 * value. toXml writes the counts and all stored cells as one delimited string, while
 * toXmlWithHeader adds column metadata and per-column value indexes and writes only the data rows.
 * The external flag should be set before cells are added, since it decides what setCell stores.
 */
package com.velradex.sheet.xml;

import com.velradex.content.UserContext;
import com.velradex.util.NumberParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SheetData {

    public ArrayList<ArrayList<String>> cells;
    public int rowCount;
    public int columnCount;
    /**
     * When true, only header cells are kept in cells and no value indexes are built, yet rowCount
     * still grows with every row passed in.
     */
    public boolean external = false;

    /**
     * Holds one entry per column index up to columnCount; entries created for columns without a
     * header keep a null name.
     */
    private List<Column> columns = null;

    public SheetData() {
        this.cells = new ArrayList<ArrayList<String>>();
        this.rowCount = 0;
        this.columnCount = 0;
        this.columns = new ArrayList<Column>();
    }

    public void setCell(int row, int col, String cellValue) {

        // Counts are one past the highest index seen, so setting cell (4, 2) on an empty sheet
        // gives 5 rows and 3 columns even though the earlier cells stay unset.
        this.rowCount = Math.max(row + 1, this.rowCount);
        this.columnCount = Math.max(col + 1, this.columnCount);

        if(columns.size() < this.columnCount) {
            for(int i= columns.size();i < this.columnCount; i++) {
                columns.add(new Column(i,null));
            }
        }

        if(row == 0) {
            // An empty or null header is replaced by the column's position, so column 3 without a
            // title is named column_3.
            columns.get(col).name = (cellValue != null && !cellValue.equals("")) ? cellValue : "column_" + col;
        } else {
            // A column starts numeric and turns to string on the first data value that
            // NumberParser reads as NaN; nothing turns it back.
            if(columns.get(col).numeric) {
                double value = NumberParser.parseDouble(cellValue);
                if(Double.isNaN(value)) {
                    columns.get(col).numeric = false;
                }
            }
            if(!external) {
                // Row indexes are stored zero-based from the first data row, so sheet row 1 is
                // recorded as 0.
                columns.get(col).addValue(cellValue, (row - 1));
            }
        }

        // external sheets keep only the header row
        if (external && row != 0) return;

        // Missing rows and columns are padded with null entries so set can write at any position,
        // which leaves rows of different lengths.
        if (this.cells.size() <= row) {
            for(int i=this.cells.size();i < (row + 1); i++) {
                ArrayList<String> row_arr = new ArrayList<String>();
                this.cells.add(row_arr);
            }
        }
        ArrayList<String> row_arr = this.cells.get(row);
        if(row_arr.size() <= col) {
            for(int i=row_arr.size();i < (col + 1); i++) {
                row_arr.add(null);
            }
        }
        row_arr.set(col, cellValue);
    }

    /**
     * Returns null both for cells never set and for positions past the stored rows or columns.
     */
    public String getCell(int row, int col) {
        String cellValue = null;
        if(this.cells.size() > row && this.cells.get(row).size() > col) {
            cellValue = this.cells.get(row).get(col);
        }
        return cellValue;
    }

    public String toXml()
    {
        if (this.rowCount == 0 || this.columnCount == 0) {
            return "";
        }
        String delimiter = "%^;";
        StringBuilder builder = new StringBuilder();
        builder.append("<Sheet columncount='" + this.columnCount + "' rowcount='" + this.rowCount + "' delimiter='" + delimiter + "'>");
        
        if(external) return builder.toString();

        builder.append("<![CDATA[");

        String str = null;
        str = null; 
        ArrayList<String> row = null;
        String value, completeStr = null;
        // Every cell is joined row by row with the same delimiter, also between rows, and null or
        // missing cells become empty text; a 2x2 sheet of a, b / c, d gives a%^;b%^;c%^;d.
        for(int i = 0; i < this.rowCount; i++) {
            str = null;
            row = this.cells.get(i);
            for(int j = 0; j < this.columnCount; j++) {
                if(row.size() > j && row.get(j) != null) {
                    value = row.get(j);
                } else {
                    value = "";
                }
                str = ((j == 0) ? value : (str + delimiter + value));
            }
            if(i == 0) {
                builder.append(str);
            } else {
                builder.append(delimiter + str);
            }
        }

        builder.append("]]></Sheet>");
        return builder.toString();
    }

    public String toXmlWithHeader(UserContext userContext, String name)
    {
        if (this.rowCount == 0 || this.columnCount == 0) {
            return "";
        }
        String delimiter = "%^;";
        StringBuilder builder = new StringBuilder();
        builder.append("<Sheet columncount='" + this.columnCount + "' rowcount='" + this.rowCount + "' delimiter='" + delimiter + "'>");
        
        String str = null;
        str = null; 
        ArrayList<String> row = null;
        String value = null;
        StringBuilder internalData = new StringBuilder();

        boolean firstRow = true;
        for(int i = 0; i < this.rowCount; i++) {
            str = null;
            row =  null;
            if(this.cells.size() > i) {
                row = this.cells.get(i);
            }
            // The header row is skipped, so Data holds only data rows, flattened with the same
            // delimiter as toXml.
            if(i > 0 && !external) {
                for(int j = 0; j < this.columnCount; j++) {
                    if(row.size() > j && row.get(j) != null) {
                        value = row.get(j);
                    } else {
                        value = "";
                    }
                    str = ((j == 0) ? value : (str + delimiter + value));
                }
                if(firstRow) {
                    internalData.append(str);
                    firstRow = false;
                } else {
                    internalData.append(delimiter + str);
                }
            }
        }

        builder.append("<Header>");         

        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("<TupleData>");


        for(int i = 0; i < this.columns.size(); i++) {
            Column col = this.columns.get(i);
            builder.append("<column fieldid='" + col.fieldId + "' name='" + escapeAttribute(col.name) + "' type='" + ((col.numeric)?"numeric":"string") + "'/>");
            
            dataBuilder.append("<Field index='" + i + "' name='" + escapeAttribute(col.name) + "'>");
            dataBuilder.append("<DataList><![CDATA[");

            // The values and their row groups are built in the same pass over the map, so they
            // line up even though HashMap order is unspecified; values x, y, x in rows 1 to 3 give
            // DataList x%^;y and RowList 0,2%^;1, or both swapped.
            Iterator<String> itr = col.values.keySet().iterator();
            StringBuilder groupRows = new StringBuilder();
            String v = null;

            boolean f1 = true;
            while(itr.hasNext()) {
                v = itr.next();
                boolean fl = true;
                // Row groups are separated like the values, so group i belongs to value i.
                if(!f1) groupRows.append(delimiter);
                for(int j=0;j < col.values.get(v).size(); j++){
                    groupRows.append(fl ? col.values.get(v).get(j) : ("," + col.values.get(v).get(j)));
                    fl = false;
                }

                if(f1) {
                    dataBuilder.append(v);
                    f1 = false;
                } else {
                    dataBuilder.append(delimiter + v);
                }
            }
            dataBuilder.append("]]></DataList>");
            dataBuilder.append("<RowList><![CDATA[");
            dataBuilder.append(groupRows.toString());
            dataBuilder.append("]]></RowList>");
            dataBuilder.append("</Field>");
        }

        builder.append("</Header>");  
       
        dataBuilder.append("</TupleData>");
        builder.append(dataBuilder.toString());

        if(external) {
            // External sheets have no value indexes, so their DataList and RowList sections are
            // empty and Data carries only the type marker.
            builder.append("<Data datatype='external'></Data>");    
        } else {
            builder.append("<Data><![CDATA[");
            builder.append(internalData.toString());
            builder.append("]]></Data>");
        }
        builder.append("</Sheet>");

        return builder.toString();
    }

    // escapes text placed inside a single-quoted XML attribute
    private static String escapeAttribute(String text) {
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first so the entities added after them are not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    protected class Column {

        public int index;
        public String name;
        public boolean numeric = true;
        public String fieldId;
        /**
         * Maps each distinct cell text to the zero-based data rows holding it, in the order
         * addValue was called.
         */
        public HashMap<String,ArrayList<Integer>> values;
        public boolean enabled = true;

        public Column(int index, String name) {
            this.index = index;
            this.name = name;
            this.fieldId = ("column_" + index);
            this.values = new HashMap<String,ArrayList<Integer>>();
        }

        public void addValue(String p,int index) {
            if(values.containsKey(p)) {
                values.get(p).add(index);
            } else {
                ArrayList<Integer> rows = new ArrayList<Integer>();
                rows.add(index);
                values.put(p,rows);
            }
        }
    }

}
