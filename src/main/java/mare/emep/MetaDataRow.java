/*
 * Holds one metadata row: a date split into year, month and day, the averaging period, the source
 * file name, and the variable's name, unit, long name and a free comment.
 */
package mare.emep;

class MetaDataRow {

    int year;       // Четырехзначное число
    int month;      // значения в диапазоне [1..12]
    int day;        // значения в диапазоне [1..31]

    String periodOFTime;       //  day/month/year
    String ncFileName;
    String varName;
    String varUnit;
    String varLongName;
    String comment;

    MetaDataRow(int year, int month, int day, String periodOFTime, String ncFileName, String varName, String varUnit, String varLongName, String comment) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.periodOFTime = periodOFTime;
        this.ncFileName = ncFileName;
        this.varName = varName;
        this.varUnit = varUnit;
        this.varLongName = varLongName;
        this.comment = comment;
    }

    @Override
    public String toString() {
        // Shows only the variable name and the file name, joined by a comma and a space.
        return varName + ", " + ncFileName;
    }
}
