/*
 * Holds a layout row of id, name, weight and two integer matrices, and provides parseMatrix, which
 * Campaign and Country also use for their matrix columns.
 */
package app.model;

import ralrarex.android.util.StringUtil;

public final class Layout extends Entity {

    public static String[] names;
    public int weight;
    public String name;
    public int[][] matrixB;
    public int[][] matrixA;

    public Layout() {
    }

    public Layout(String row) {
        String[] t = StringUtil.split(row, "\t", true, false);
        int i = 0;
        id = Integer.parseInt(t[i++]);
        name = t[i++];
        weight = Integer.parseInt(t[i++]);
        matrixA = parseMatrix(t[i++]);
        matrixB = parseMatrix(t[i++]);
    }

    // Parses rows separated by '&' with comma-separated integer columns
    public static int[][] parseMatrix(String data) {
        int[][] ret;
        // Null or empty input gives a zero-row array, so loops over the result do nothing.
        // Otherwise "1,2&3" gives {{1,2},{3}}; rows may differ in length, and a non-numeric column
        // throws NumberFormatException.
        if (data == null || data.length() == 0) {
            ret = new int[0][];
        } else {
            String[] rows = StringUtil.split(data, "&", true, false);
            ret = new int[rows.length][];
            for (int i = 0; i < rows.length; ++i) {
                String[] columns = StringUtil.split(rows[i], ",", true, false);
                ret[i] = new int[columns.length];
                for (int j = 0; j < columns.length; ++j) {
                    ret[i][j] = Integer.parseInt(columns[j]);
                }
            }
        }
        return ret;
    }
}
