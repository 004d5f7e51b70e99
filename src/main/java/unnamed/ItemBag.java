/*
 * Keeps one shared inventory of at most 51 Counter stacks in an array whose used slots are always
 * items[0] to items[size - 1]. addItem merges into the stack with the same id or appends a new
 * one, and applyEffect, sellItem and useOne take amounts out and call removeAt when a stack
 * empties. removeAt shifts later stacks down so no gaps appear. Categories come from
 * Counter.lookup: attribute 1 gives the effect kind, and for kind 3 attribute 2 (8 or 7) picks
 * filters 2 and 3, used alike by indicesOf and draw. All public methods except indicesOf are
 * synchronized.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemBag
{
  private static ItemBag instance;
  /**
   * Must stay declared before items, since field initializers run in order and items is sized from
   * it.
   */
  private int capacity = 51;
  int limit = 4;

  /**
   * Number of occupied slots; static, so it belongs with the single instance.
   */
  static int size = 0;

  private Counter[] items = new Counter[capacity];

  private ItemBag()
  {
  }

  public static synchronized ItemBag getInstance()
  {
    if (instance == null)
      instance = new ItemBag();
    return instance;
  }

  // returns how many of the items the bag took: a stack holds at most 99
  public final synchronized int addItem(int id, int count)
  {
    System.out.println("id===" + id + "---count==" + count);
    // A request of 150 is clamped to 99 before anything is stored.
    if (count > 99)
      count = 99;
    int index;
    if ((index = indexOfKind(id)) < 0)
    {
      // When all 51 slots hold other ids, nothing is taken and 0 is returned.
      if (size == this.capacity)
        return 0;
      append(new Counter(id, count));
      return count;
    }
    int spillover;
    // A non-negative leftover from add means that many did not fit: adding 30 with 10 left over
    // reports 20 taken.
    if ((spillover = items[index].add(count)) >= 0)
      return count - spillover;
    return count;
  }

  public final synchronized Pet applyEffect(int index, int ignored, Pet pet)
  {
    if (items[index] != null)
    {
      System.out
        .println("items[index].getDataAt(Item.ITEM_INDEX_TYPE1) ==== ==== ===== 4" + items[index].lookup(2) / 3);
      System.out.println("items[index].getDataAt(Item.ITEM_INDEX_TYPE1) ==== ==== ===== " + items[index].kind);
      // A stack with no amount leaves the pet unchanged.
      if (items[index].getAmount() <= 0)
        return pet;
      // One unit is used up before its effect is applied.
      items[index].add(-1);
      if (items[index].lookup(1) == 2)
      {
        // raise both stats, capped at their limits
        int value = pet.stats[0] + items[index].lookup(4);
        if (value >= pet.maxHp)
          value = pet.maxHp;
        else
          value = pet.stats[0] + items[index].lookup(4);
        pet.stats[0] = value;

        value = pet.stats[1] + items[index].lookup(5);
        if (value >= pet.maxMp)
          value = pet.maxMp;
        else
          value = pet.stats[1] + items[index].lookup(5);
        pet.stats[1] = value;
      } else if (items[index].lookup(1) == 1)
      {
        // Attribute 2 divided by 3 picks the stat, e.g. 4 gives stat 1, which is raised by
        // attribute 5.
        int statIndex = items[index].lookup(2) / 3;
        pet.stats[statIndex] = pet.stats[items[index].lookup(2) / 3] + items[index].lookup(4 + items[index].lookup(2) / 3);

        // For stats 0 and 1 the matching maximum rises by the same amount.
        if (items[index].lookup(2) / 3 == 0)
        {
          pet.maxHp = pet.maxHp + items[index].lookup(4 + items[index].lookup(2) / 3);
        } else if (items[index].lookup(2) / 3 == 1) {
          pet.maxMp = pet.maxMp + items[index].lookup(4 + items[index].lookup(2) / 3);
        }
      }
      if (items[index].isEmpty())
        removeAt(index);
    }
    return pet;
  }

  public final synchronized int sellItem(int index, int count)
  {
    if ((items[index] == null) || (items[index].getAmount() < count)) return 0;
    // Pays half the unit value, rounded down: value 25 times 3 is 75, shifted right gives 37.
    int earned = items[index].lookup(3) * count >> 1;
    items[index].add(-count);
    if (items[index].isEmpty())
      removeAt(index);
    return earned;
  }

  public final synchronized void useOne(int index) {
    if (items[index].getAmount() > 0) {
      items[index].decrement();
    }
    if (items[index].isEmpty()) {
      removeAt(index);
    }
  }
  public final synchronized int countSlots() {
    int count = 0;
    int slot = 0;
    // Stops at the first empty slot; because the array is packed this equals size.
    while ((slot < capacity) && (items[slot] != null)) {
      count++;
      slot++;
    }
    return count;
  }

  public final synchronized void removeAt(int index) {
    if (items[index] != null) {
      // Moves each later stack down one slot.
      for (int i = index; i < size - 1; i++) {
        items[i] = null;
        items[i] = items[(i + 1)];
      }
      // The last slot still holds a copy of the final stack after the shift, so it is cleared.
      items[(size - 1)] = null;
      size -= 1;
    }
  }

  public final synchronized String nameAt(int index)
  {
    if (items[index] != null) {
      // Names and descriptions come from PetGameCanvas tables indexed by the stack's id.
      return PetGameCanvas.itemNames[items[index].kind];
    }
    return null;
  }

  public final synchronized String descriptionAt(int index)
  {
    if (items[index] != null) {
      return PetGameCanvas.itemDescriptions[items[index].kind];
    }
    return null;
  }


  public final synchronized int idAt(int index)
  {
    if (items[index] != null) {
      return items[index].kind;
    }
    return -1;
  }

  public final synchronized int countAt(int index)
  {
    if (items[index] != null) {
      return items[index].getAmount();
    }
    return 0;
  }

  /**
   * Two passes: the first counts matches to size the result, the second fills it with slot
   * indices; type 0 is everything, 1 and 4 are effect kinds 2 and 1, and 2 and 3 are kind 3 with
   * attribute 2 of 8 or 7.
   */
  public final int[] indicesOf(int type)
  {
    int count = 0;
    for (int i = 0; i < size; i++) {
      if (((type == 2) || (type == 3)) && (items[i].lookup(1) == 3))
      {
        if (items[i].lookup(2) == (type == 2 ? 8 : 7)) {
          count++;
        }
      } else {
        if (type == 0) {
          // Type 0 matches every stack, so the count is size without further checks.
          count = size;
          break;
        }
        if ((type == 1) && (items[i].lookup(1) == 2))
          count++;
        else if ((type == 4) && (items[i].lookup(1) == 1)) {
          count++;
        }
      }
    }
    int[] result = new int[count];
    int pos = 0;
    for (int i = 0; i < size; i++) {
      if (items[i] != null) {
        if (((type == 2) || (type == 3)) && (items[i].lookup(1) == 3))
        {
          if (items[i].lookup(2) == (type == 2 ? 8 : 7))
            result[pos++] = i;
        } else if ((type == 0) || (type == 1) || (type == 4))
          if (type == 0)
            result[pos++] = i;
          else if ((type == 1) && (items[i].lookup(1) == 2))
            result[pos++] = i;
          else if ((type == 4) && (items[i].lookup(1) == 1))
            result[pos++] = i;
      }
    }
    return result;
  }

  public final synchronized int attributeAt(int index, int kind)
  {
    if (items[index] != null) {
      return items[index].lookup(kind);
    }
    return 0;
  }

  private synchronized void append(Counter counter) {
    items[size] = counter;
    size += 1;
  }

  private int indexOfKind(int id)
  {
    for (int i = 0; i < size; i++)
    {
      if (items[i].kind == id)
        return i;
    }
    return -1;
  }

  /**
   * Each matching stack is drawn 20 pixels below the previous one; filter values other than 0 to 3
   * draw nothing.
   */
  public final synchronized void draw(Graphics g, int x, int y, byte filter)
  {
    switch (filter)
    {
    case 0:
      int i0 = 0;
      while (i0 < items.length)
      {
        if (items[i0] != null)
          items[i0].draw(g, x, y + i0 * 20);
        i0++;
      }
      break;
    case 1:
      int row1 = 0;
      int i1 = 0;
      while (i1 < items.length)
      {
        if ((items[i1] != null) && (items[i1].lookup(1) == 2))
        {
          items[i1].draw(g, x, y + row1 * 20);
          row1++;
        }
        i1++;
      }
      break;
    case 2:
      int row2 = 0;
      int i2 = 0;
      while (i2 < items.length)
      {
        if ((items[i2] != null) && (items[i2].lookup(1) == 3) && (items[i2].lookup(2) == 8))
        {
          items[i2].draw(g, x, y + row2 * 20);
          row2++;
        }
        i2++;
      }
      break;
    case 3:
      int row3 = 0;
      int i3 = 0;
      while (i3 < items.length)
      {
        if ((items[i3] != null) && (items[i3].lookup(1) == 3) && (items[i3].lookup(2) == 7))
        {
          items[i3].draw(g, x, y + row3 * 20);
          row3++;
        }
        i3++;
      }
    }
  }
}
