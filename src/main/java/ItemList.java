/**
 * A growable list of ints, Strings and Pieces. A String entry counts as the number it starts
 * with, so a task status such as "12{a}" is found as 12.
 */
public class ItemList {
   /** The number of entries. */
   public int size;
   private Object[] items = new Object[8];

   /** Appends value (a String or a Piece). */
   public void add(Object value) {
      insert(value, size);
   }

   /** Appends the int value. */
   public void addInt(int value) {
      insert(new Integer(value), size);
   }

   /** Puts value at index, moving the entries from there one place down. */
   public void insert(Object value, int index) {
      if (size == items.length) {
         // Doubles the array; it starts at 8, so it never stays at 0.
         Object[] grown = new Object[size * 2];
         System.arraycopy(items, 0, grown, 0, size);
         items = grown;
      }
      // index must be 0 to size; the entries from index on move one place down into the room made
      // above.
      System.arraycopy(items, index, items, index + 1, size - index);
      items[index] = value;
      size++;
   }

   /** Puts the int value at index (insertInt(1, 0) puts 1 at the top). */
   public void insertInt(int value, int index) {
      insert(new Integer(value), index);
   }

   /** The Piece at index. */
   public Piece elementAt(int index) {
      return (Piece) items[index];
   }

   /** The entry at index as text (an int in decimal). */
   public String stringAt(int index) {
      return items[index].toString();
   }

   /** The entry at index as a number: an int, or the signed number a String starts with (else 0). */
   public int intAt(int index) {
      Object item = items[index];
      if (item instanceof Integer) {
         return ((Integer) item).intValue();
      }
      String s = item.toString();
      boolean negative = s.startsWith("-");
      int value = 0;
      // Reads digits only up to the first other character: "12{a}" gives 12, "-7" gives -7, "" and
      // "-" give 0.
      for (int i = negative ? 1 : 0; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
         value = value * 10 + s.charAt(i) - '0';
      }
      return negative ? -value : value;
   }

   /** Replaces the entry at index with value (a String or a Piece). */
   public void set(int index, Object value) {
      items[index] = value;
   }

   /** Replaces the entry at index with the int value. */
   public void setInt(int index, int value) {
      items[index] = new Integer(value);
   }

   /** Removes the entry at index; the later ones move up. */
   public void removeAt(int index) {
      size--;
      System.arraycopy(items, index + 1, items, index, size - index);
      // Nulls the freed last slot so the array keeps no reference to the moved entry.
      items[size] = null;
   }

   /** The index of the first entry equal to value, or -1. */
   public int indexOf(Object value) {
      for (int i = 0; i < size; i++) {
         // value must not be null. An int entry equals an Integer only, so indexOf("12") misses
         // the int 12; indexOfInt finds it.
         if (value.equals(items[i])) {
            return i;
         }
      }
      return -1;
   }

   /** The index of the first entry whose number (see intAt) is value, or -1. */
   public int indexOfInt(int value) {
      for (int i = 0; i < size; i++) {
         if (intAt(i) == value) {
            return i;
         }
      }
      return -1;
   }

   /** Empties the list. */
   public void clear() {
      while (size > 0) {
         items[--size] = null;
      }
   }
}
