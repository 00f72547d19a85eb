/*
 * Prints a whole-number progress percentage of a fixed total; the trailing carriage return makes
 * each call overwrite the previous line.
 */
package vallaren;

public class ConsolePrecent {
    private int max_counter;
    private int percent;
    private String str;
    public ConsolePrecent(int max_counter, String str) {
        this.max_counter = max_counter;
        this.str = str;
    }

    public void showPercent(int current_counter) {
        // The fraction is truncated, so 2 of 3 prints 66.
        percent = (int) ( ((double) current_counter/max_counter)*100 );
        System.out.print(this.str+ Integer.toString(percent) +"%" +"\r");
    }
}
