/*
 * Keeps up to five Pet copies in one shared, synchronized list. add appends a copy at the end, and
 * removeAt closes the gap by shifting later entries left. get returns null for any index at or
 * past the current count.
 */
package unnamed;

public final class EntityList {
    private static EntityList instance;
    private Pet[] pets;
    private int count;

    private EntityList() {
        super();
        this.pets = new Pet[5];
        this.count = 0;
    }

    public static final synchronized EntityList getInstance() {
        if(EntityList.instance == null) {
            EntityList.instance = new EntityList();
        }

        return EntityList.instance;
    }

    public final synchronized void swap(int idx1, int idx2) {
        if(idx1 == idx2) {
            return;
        }

        Pet pet = this.pets[idx1];
        this.pets[idx1] = this.pets[idx2];
        this.pets[idx2] = pet;
    }

    public final synchronized void removeAt(int index) {
        // Entries after index each move down one slot. The old last slot keeps its reference, but
        // it now lies beyond count, so get does not return it.
        this.pets[index] = null;
        int i = index;
        while(i < this.count - 1) {
            this.pets[i] = this.pets[i + 1];
            ++i;
        }

        --this.count;
    }

    public final synchronized boolean add(Pet source, boolean keepSlots) {
        boolean added;
        if(this.count < 5) {
            this.pets[this.count] = new Pet(source);
            if(!keepSlots) {
                // Without keepSlots, the copy gets a fresh slot set from UnitTable.learnedSkills,
                // built from the source's species and stats[10] rather than taken from the
                // source's own slots.
                this.pets[this.count].slots = UnitTable.learnedSkills(source.speciesId, source.stats[0x000A], ((byte)0), 4);
            }
            else {
                this.pets[this.count].slots = source.slots;
            }

            ++this.count;
            added = true;
        }
        else {
            added = false;
        }

        return added;
    }

    public final synchronized int getCount() {
        return this.count;
    }

    public final synchronized void setCount(int count) {
        this.count = count;
    }

    public final Pet get(int index) {
        Pet result;
        if(this.count <= index) {
            result = null;
        }
        else {
            result = this.pets[index];
        }

        return result;
    }
}
