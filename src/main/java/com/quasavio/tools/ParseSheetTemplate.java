package com.quasavio.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Comment;
import org.jdom.Element;

/** template for tools that parse excel spreadsheets */
abstract class ParseSheetTemplate
{
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n" +
        "5724-F75\n" +
        "(C) Copyright Example Vendor Ltd.  2003\n" +
        "All Rights Reserved\n" + 
        "US Government Users Restricted Rights -" +
        "Use, duplication or \n" + 
        "disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

    private static final String CR = System.getProperty("line.separator");
    /**
     * Zero-based row index, so this is the fourth worksheet row. Data is read from index 4 on.
     */
    private static final int HEADER_ROW_NUMBER = 3;

    /** override this method to perform the transformation for each row.
     * @param parent the element (in topElement or returned in startOfSheet)
     *      that this row should be added to.
     * @param tcRow the data in this row.
     *      This might be done by creating a new element and adding it to
     *      the parent returned in startOfSheet.
     */
    abstract protected void processRow(Element parent, Properties tcRow);

    
    /** override this method to perform actions at the beginning of the
     * worksheet. Return a new element if new elements should be added
     * in the processRow step.
     * @param topElement the top level element to which new elements
     *      for this worksheet should be added.
     * @return the element that rows in this worksheet should be added to.
     *      This will be the topElement unless an override returns 
     *      a different value. 
     */
    protected Element startOfSheet(Element topElement,  HSSFSheet sheet, String sheetName)
    {
        return topElement;
    }

    /** override this method to calculate or fill in necessary information
     * after the worksheet has been parsed.
     */
    protected void endOfSheet(Element topElement,  HSSFSheet sheet, String sheetName)
    {
    }

    /** this method performs the loop to process all of the 
     * rows in a worksheet.
     * @param topElement the element for the entire XML document.
     * @param workbook the HSSFWorkbook read from the Excel file.
     * @param sheetName the name of the specific worksheet we are to process.
     */
    public final void parseSheet(Element topElement, HSSFWorkbook workbook, String sheetName)
    {
        // Declared outside the try block so the error message can report where parsing stopped.
        // Failures before the loop report row 1.
        int rowNumber = 0;

        // The blank comments have the same length as the heading and frame it.
        String comment = " Generated from worksheet '" + sheetName + "'.";
        char[] blank = new char[comment.length()];
        for (int i = 0; i < blank.length; ++i) {
            blank[i] = ' ';
        }

        // The heading is added before the sheet lookup, so it still appears when the sheet is
        // missing.
        topElement.addContent(CR + CR);
        topElement.addContent(new Comment(new String(blank)));
        topElement.addContent(new Comment(comment));
        topElement.addContent(new Comment(new String(blank)));

        try {
            HSSFSheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new RuntimeException("Cannot open worksheet.");
            }
            // Rows go to whatever startOfSheet returns, which is topElement unless it is
            // overridden.
            Element parent = startOfSheet(topElement, sheet, sheetName);

            // the 4th row in the worksheet contains the header names
            // for the columns that follow.
            HashMap headerInfo = getHeaderInfo(sheet);

            // the actual data starts on the 5th row in the worksheet
            for (rowNumber = HEADER_ROW_NUMBER + 1;
                 rowNumber <= sheet.getLastRowNum(); 
                 rowNumber++) {
                // getRow returns null for rows never written. readRow turns these into empty
                // Properties, so processRow still runs for blank rows inside the range.
                HSSFRow row = sheet.getRow(rowNumber);
                Properties tcRow = readRow(row, headerInfo);
                processRow(parent, tcRow);
            }
            // Skipped when a row throws. Elements already added from earlier rows stay in the
            // document.
            endOfSheet(topElement, sheet, sheetName);
        } catch (RuntimeException e) {
            // Adds one to match Excel's one-based row numbers.
            System.err.println("error parsing sheet '" + sheetName + "', row " +
                               (rowNumber + 1));
            e.printStackTrace();
        }
    } // end parseSheet

    /** 
     * read a row of data from the spreadsheet.  
     * @param row the entire row of data
     * @return a hashmap containing the data as (column name, value) pairs
     */
    protected final Properties readRow(HSSFRow row, HashMap hmColumnNumberToName)
    {
        Properties rowMap = new Properties();

        if (row == null) {
            return rowMap;
        }

        Iterator cells = row.cellIterator();
        while (cells.hasNext()) {
            HSSFCell cell = (HSSFCell)cells.next();

            String value = null;
            
            // Only numeric and string cells produce values. Blank, boolean and formula cells are
            // left out, so getProperty returns null for them. Numeric values become double text,
            // for example 42 becomes "42.0".
            if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                value = String.valueOf(cell.getNumericCellValue());
            }
            else if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                value = cell.getStringCellValue();
            } 

            // Cells in a column whose header is not a string cell are dropped.
            String name = (String)hmColumnNumberToName.get(new Integer(cell.getCellNum()));

            if (name != null && value != null) {
                rowMap.setProperty(name, value);
            } 
        }
        return rowMap;
    } // end readRow

    /** get information from the header row of the worksheet.
     * @return a HashMap containing as key the HSSFCell column number
     *   with Integer values and a String value containing the
     *   column header name.
     */
    protected HashMap getHeaderInfo(HSSFSheet sheet)
    {
        // A missing header row makes row null here, and the sheet fails with row 1 reported.
        HSSFRow row = sheet.getRow(HEADER_ROW_NUMBER);
        HashMap hmColumnNumberToName = new HashMap();

        Iterator cells = row.cellIterator();
        while (cells.hasNext()) {
            HSSFCell cell = (HSSFCell)cells.next();

            if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                String name = cell.getStringCellValue();
                // When two columns share a header name, both are kept here, but in readRow
                // whichever column comes later overwrites the other's value.
                hmColumnNumberToName.put(new Integer(cell.getCellNum()), name);
            }
        }
        return hmColumnNumberToName;
    }

} // end ParseSheetTemplate
