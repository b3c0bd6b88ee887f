/*
 * Prints one line per month from the first day of the start month up to the end date, marking a
 * month "included" while its running day count, wrapped at the year length, is at most timeWindow.
 */
package portal.smhi;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class test_date {
    public static void main(String[] args){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strFrom = "1966-11-30 11:23:00";
        String strTo   = "2008-01-01 21:39:28";
        int timeWindow = 66;
        Calendar calFrom = new GregorianCalendar();
        Calendar calTo  = new GregorianCalendar();
        Calendar cal = new GregorianCalendar();

        try {
            calFrom.setTime(df.parse(strFrom));
            calTo.setTime(df.parse(strTo));
            int diff = 0;
            // set(year, month, day) leaves the hour and minute taken at creation, so the printed
            // times show when the program ran, not 11:23.
            cal.set(calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), 1);
            while (cal.before(calTo)) {
                System.out.printf("%tY-%<tm-%<td, %<tH:%<tM ", cal);
                if (diff <= timeWindow)
                    System.out.printf(" included");
                System.out.printf(" %n");

                // Traced from 1966-11-01: 0 is included, December adds 31 (31) and January adds 31
                // (62), both included, and February adds 28 (90), which exceeds 66.
                cal.add(Calendar.MONTH, 1);
                // days since the start, wrapped around the length of the year
                diff = (diff + cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                        % cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
}
