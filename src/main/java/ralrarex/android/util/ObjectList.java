/*
 * Keeps objects in a public array with a public count. The array grows by doubling, and elements
 * shift on insert and remove so their order is kept. add is an insert at the end, and indexOf
 * compares by reference.
 */
package ralrarex.android.util;

/**
 * Growable array of objects with its storage and count open to the owner, so a loop can walk
 * items[0..size) without copying.
 */
public final class ObjectList {

    public ObjectList() {
        items = new Object[8];
        size = 0;
    }

    /**
     * 在末尾加入
     *
     * @param o
     */
    public void add(Object o) {
        insert(o, size);
    }

    /**
     * 在指定位置插入，其后的元素后移
     *
     * @param o
     * @param index 0..size
     */
    public void insert(Object o, int index) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        // Doubling from 8 gives 16, 32 and so on, so n adds copy the array only about log2(n/8)
        // times.
        if (size == items.length) {
            Object[] grown = new Object[items.length * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        // Shifts the tail right by one: inserting at 1 with size 3 moves items 1 and 2 to 2 and 3.
        // At index == size nothing moves.
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = o;
        size++;
    }

    /**
     * 查找元素位置（按引用比较）
     *
     * @param o
     * @return 位置，没有时为-1
     */
    public int indexOf(Object o) {
        for (int i = 0; i < size; i++) {
            if (items[i] == o)
                return i;
        }
        return -1;
    }

    /**
     * 删除指定位置的元素，其后的元素前移
     *
     * @param index
     */
    public void removeAt(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        // Removing index 1 of 4 moves items 2 and 3 down to 1 and 2.
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        // The freed slot is cleared so the list holds no reference to the removed object.
        items[--size] = null;
    }

    /**
     * 取得最后一个元素
     *
     * @return 为空时为null
     */
    public Object last() {
        return size == 0 ? null : items[size - 1];
    }

    /**
     * 删除全部元素
     */
    public void clear() {
        // Slots are nulled, but the array keeps its grown length.
        for (int i = 0; i < size; i++)
            items[i] = null;
        size = 0;
    }

    /** 元素数组，有效范围为 0..size-1 */
    public Object[] items;

    /** 元素数量 */
    public int size;

}
