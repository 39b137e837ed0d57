package sinclair.basic;

/**
 * The edit distance of two byte arrays.
 */
public class Distance {

    /**
     * Returns the number of insertions, deletions and replacements that turn
     * one array into the other, or allowable if it is at least that.
     * @param a  First array.
     * @param b  Second array.
     * @param allowable  Stop once this distance is reached.
     */
    public static int getDistance(byte[] a, byte[] b, int allowable) {
        int[] previous = new int[b.length + 1];
        int[] current = new int[b.length + 1];
        for (int j = 0; j <= b.length; j++)
            previous[j] = j;
        for (int i = 1; i <= a.length; i++) {
            current[0] = i;
            int rowMinimum = i;
            for (int j = 1; j <= b.length; j++) {
                int replace = previous[j-1] + ((a[i-1] == b[j-1]) ? 0 : 1);
                current[j] = Math.min(replace, Math.min(previous[j], current[j-1]) + 1);
                rowMinimum = Math.min(rowMinimum, current[j]);
            }
            if (rowMinimum >= allowable)
                return allowable;
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return Math.min(previous[b.length], allowable);
    }
}
