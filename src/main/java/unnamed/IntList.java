/*
 * Growable list of int values whose backing array and count are public, so callers may read data
 * directly up to size.
 */
package unnamed;

public final class IntList {

    private int growthStep = 8;
    public int[] data;
    private int capacity;
    public int size;

    public final void add(int value) {
        if (this.data == null) {
            this.data = new int[]{value};
            this.capacity = 1;
            this.size = 1;
        } else if (this.size + 1 <= this.capacity) {
            this.data[this.size ++] = value;
        } else {
            // When full, capacity grows by a fixed step of 8 rather than doubling: adding a second
            // value to a one-element list makes capacity 9.
            this.capacity += this.growthStep;
            int[] copy = new int[this.capacity];
            System.arraycopy(this.data, 0, copy, 0, this.data.length);
            copy[this.size ++] = value;
            this.data = copy;
        }
    }

    public final int[] toArray() {
        if (this.size == 0) {
            return new int[0];
        }
        int[] copy = new int[this.size];
        System.arraycopy(this.data, 0, copy, 0, this.size);
        return copy;
    }

    public final void clear() {
        this.data = new int[1];
        this.capacity = this.data.length;
        this.size = 0;
    }

    /**
     * Keeps the array and capacity, unlike clear, which shrinks storage to one slot.
     */
    public final void truncate() {
        this.size = 0;
    }

}
