package app.chat.ui;

public class RankedEntry implements Comparable {
    public int rank = -1;
    public int index;

    public RankedEntry(int rank, int index, boolean direction) {
        this.rank = rank;
        this.index = index;
    }

    /**
     * Sorts by ascending rank. Equal ranks return 1, never 0.
     */
    @Override
    public int compareTo(Object o) {
        RankedEntry e2 = (RankedEntry) o;
        if (e2.rank > rank) {
            return -1;
        } else {
            return 1;
        }
    }

}
