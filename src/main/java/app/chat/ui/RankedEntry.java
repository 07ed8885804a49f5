package app.chat.ui;

public class RankedEntry implements Comparable {
    public int rank = -1;
    public int index;

    public RankedEntry(int rank, int index, boolean direction) {
        this.rank = rank;
        this.index = index;
    }

    /**
     * Sorts by ascending rank. Equal ranks are ordered by ascending index.
     */
    @Override
    public int compareTo(Object o) {
        RankedEntry e2 = (RankedEntry) o;
        if (e2.rank != rank) {
            return Integer.compare(rank, e2.rank);
        } else {
            return Integer.compare(index, e2.index);
        }
    }

}
