/*
 * Builds SQL value lists and copies rows from one Cursor into a new MatrixCursor. buildValueList
 * turns a collection into a parenthesized list with numbers left bare and other values quoted as
 * SQL strings. CopyTable.copyCursor hands off to SimpleCopyTable, which reuses the input's own
 * column names for copy. copy maps output columns to input indices by name, then drives addRow,
 * addColumn and setValue once per row and column. Subclasses can override these hooks.
 */
package com.motorola.blur.suggestions.util.phoenix;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class PhoenixCompliantHelper
{
    private static final String TAG = PhoenixCompliantHelper.class.getSimpleName();

    /**
     * The private constructor leaves only the static members usable.
     */
    private PhoenixCompliantHelper()
    {
    }

    /**
     * For example, [3, "it's"] gives "(3,'it''s')", and null or empty gives "()".
     */
    public static final String buildValueList(Collection<?> values)
    {
        if (values == null || values.isEmpty())
        {
            return "()";
        } else
        {
            StringBuilder expression = new StringBuilder(80);
            expression.append('(');
            Iterator<?> iterator = values.iterator();
            while (iterator.hasNext())
            {
                Object value = iterator.next();
                // A length over 1 means a value already follows the '(', so a separator is needed
                // first.
                if (expression.length() > 1)
                    expression.append(',');
                // Numbers are written unquoted; everything else goes through toString and SQL
                // string escaping.
                if (value instanceof Number)
                {
                    expression.append(value);
                    continue;
                }
                DatabaseUtils.appendEscapedSQLString(expression, value.toString());
            }
            expression.append(')');
            return expression.toString();
        }
    }

    public static abstract class CopyTable
    {
        private static final String TAG = CopyTable.class.getSimpleName();

        /**
         * The input cursor is consumed and closed; the returned MatrixCursor holds string copies
         * of every row.
         */
        public static Cursor copyCursor(Context context, Cursor inCursor)
        {
            SimpleCopyTable copyTable = new SimpleCopyTable();
            return copyTable.copy(context, inCursor);
        }

        /**
         * Output position i takes the input column named inputColNamesInOutputOrder[i]. Both
         * arrays must have the same length, or no rows are added.
         */
        protected Cursor copy(Context context, String providerName, Cursor inCursor,
                String[] inputColNamesInOutputOrder, String[] outputColNames)
        {
            int estRowCount;
            if (inCursor == null)
                estRowCount = 0;
            else
                estRowCount = inCursor.getCount();
            MatrixCursor outputCursor = new MatrixCursor(outputColNames, estRowCount);
            try
            {
                if (inCursor == null)
                    throw new IllegalArgumentException(TAG + ".CopyEventsTable" +
                                                " - inCursor from " + providerName + " is null");
                int outColCount = outputColNames.length;
                // The MatrixCursor's column count equals outputColNames.length, so this check
                // keeps the name-to-index mapping aligned with the output columns.
                if (outputCursor.getColumnCount() != inputColNamesInOutputOrder.length)
                {
                    throw new UnsupportedOperationException(TAG + ".query:"
                                + " output column count:" + outputCursor.getColumnCount()
                                + " doesnt match the size of the input column names array:"
                                + inputColNamesInOutputOrder.length + " "
                                + Arrays.toString(inputColNamesInOutputOrder));
                }
                // getColumnIndex returns -1 for a name the input cursor lacks.
                int[] columnNumbers = new int[outColCount];
                for (int i = 0; i < inputColNamesInOutputOrder.length; i++)
                    columnNumbers[i] = inCursor.getColumnIndex(inputColNamesInOutputOrder[i]);
                if (inCursor.moveToFirst())
                {
                    do
                        addRow(inCursor, outputCursor, columnNumbers);
                    while (inCursor.moveToNext());
                }
            } catch (Exception e)
            {
                // Any failure is only printed, and the caller gets whatever rows were copied
                // before it.
                e.printStackTrace();
            } finally
            {
                // The input cursor is closed here on every path, whether the copy succeeded or
                // failed.
                if(inCursor != null && !inCursor.isClosed()) {
                    inCursor.close();
                }
            }
            return outputCursor;
        }

        /**
         * Each output column in turn is filled through addColumn, so the row has exactly
         * getColumnCount values.
         */
        protected void addRow(Cursor cursor, MatrixCursor outCursor, int[] inToOutColMapping)
        {
            MatrixCursor.RowBuilder rowBuilder = outCursor.newRow();
            for (int i = 0; i < outCursor.getColumnCount(); i++)
                addColumn(rowBuilder, cursor, i, inToOutColMapping);
        }

        protected void addColumn(MatrixCursor.RowBuilder rowBuilder, Cursor inCursor, int colIx,
                int[] inToOutColMapping)
        {
            setValue(inCursor, inToOutColMapping[colIx], rowBuilder, colIx);
        }

        protected void setValue(Cursor cursor, int sourceColIx, MatrixCursor.RowBuilder rowBuilder,
                int colIx)
        {
            // Every value is read with getString, so numeric and blob columns arrive in the output
            // as strings.
            rowBuilder.add(cursor.getString(sourceColIx));
        }

        private static class SimpleCopyTable extends CopyTable
        {
            public Cursor copy(Context context, Cursor inCursor)
            {
                // The same names are used in and out, so columns keep their order; a null
                // cursor has none.
                String[] columnNames = inCursor == null ? new String[0] : inCursor.getColumnNames();
                return copy(context, "internal", inCursor, columnNames, columnNames);
            }
        }
    }
}
