/*
 * Holds one table-of-contents entry of the metadata: variable name, year and month, three column
 * indices, a script command or data URL, a comment and a field separator. MetaDatabase builds
 * these rows and finds them by name, year and month.
 */
package mare.atmosphere;

class MetaDataRow   {
    String varName, scriptCmd, comment, dataName;
    String separator = ";";
    int year, month, iIndex, jIndex, valueIndex;
    boolean isDEHM = false;
    boolean isEmission = false;
    
    MetaDataRow()   {    }
    
    /**
     * Copies fields as already stored, so year and month are not encoded a second time.
     */
    MetaDataRow(MetaDataRow row)   {
        varName = row.varName;
        year = row.year;
        month = row.month;
        iIndex = row.iIndex;
        jIndex = row.jIndex;
        valueIndex = row.valueIndex;
        scriptCmd = row.scriptCmd;
        comment = row.comment;
        separator = row.separator;
        isDEHM = row.isDEHM;
        isEmission = row.isEmission;
        dataName = row.dataName;
    }

    MetaDataRow(String varName, int year, int month, int iIndex, int jIndex, int valueIndex, String scriptCmd, 
            String comment, String separator, boolean isDEHM, boolean isEmission)   {
        this.varName = varName;
        // Year is encoded: below 9999 a 9 is appended (2005 gives 20059); up to 99998 the last
        // digit d becomes 9-d (20053 gives 20056); larger values stay as given.
        this.year = (year < 9999 ? year*10+9 : (year < 99999) ? year/10*10+(9-year%10) : year);
        // Months 1 to 12 are stored as 0 to 11; any other value becomes -1.
        this.month = (month >= 1 && month <= 12 ? month-1 : -1);
        this.iIndex = iIndex;
        this.jIndex = jIndex;
        this.valueIndex = valueIndex;
        this.scriptCmd = scriptCmd;
        this.comment = comment;
        this.separator = separator;
        this.isDEHM = isDEHM;
        this.isEmission = isEmission;
    }
    
    public String getDataName() {
        return dataName;
    }
    
    public void setDataName(String dataName) {
        this.dataName = dataName;
    }
    
    public String toString() {
        return varName+" "+year+" "+month+" "+scriptCmd+"\n\t"+comment;
    }
    
}
