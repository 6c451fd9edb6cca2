/**
 * Growable array list. Slots from count on are null.
 */
public final class CallbackList {
    public Object[] items = new Object[8];
    public int count;

    public final synchronized void add(Object item) {
        // When full, the array doubles (8, 16, 32 and so on), copying over the first count slots.
        if (this.count == this.items.length) {
            Object[] grown = new Object[this.count * 2];
            System.arraycopy(this.items, 0, grown, 0, this.count);
            this.items = grown;
        }
        this.items[this.count++] = item;
    }

    public final Object get(int index) {
        return this.items[index];
    }

    public final synchronized void set(int index, Object item) {
        this.items[index] = item;
    }

    public final synchronized Object remove(int index) {
        Object item = this.items[index];
        // Shifts the slots after index left by one; for count 5 and index 1 that moves 3 items.
        // The freed last slot is then nulled so slots from count on stay null.
        System.arraycopy(this.items, index + 1, this.items, index, this.count - index - 1);
        this.items[--this.count] = null;
        return item;
    }

    public final synchronized boolean remove(Object item) {
        for (int i = 0; i < this.count; i++) {
            // Matches by identity, not equals, and removes only the first match.
            if (this.items[i] == item) {
                remove(i);
                return true;
            }
        }
        return false;
    }

    public final boolean contains(Object item) {
        for (int i = 0; i < this.count; i++) {
            if (this.items[i] == item)
                return true;
        }
        return false;
    }

    public final int size() {
        return this.count;
    }
}
