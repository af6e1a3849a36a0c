/*
 * Exposes an enum constant array as a random-access list. Lookups jump straight to the element's
 * ordinal and check identity there, so they take constant time. Constants that are absent or
 * belong to another enum give -1 or false, as do non-enum arguments and null.
 */
package enums;

import java.io.Serializable;
import java.util.RandomAccess;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;

final class EnumEntriesList extends AbstractList implements kotlin.enums.EnumEntries, RandomAccess, Serializable {
    private final Enum[] entries;
    
    public EnumEntriesList(final Enum[] array) {
        super();
        Intrinsics.checkNotNullParameter(array, "entries");
        // The array is stored as given, not copied.
        this.entries = array;
    }
    
    @Override
    public Enum get(final int index) {
        AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
        return this.entries[index];
    }
    
    public int indexOfEntry(final Enum obj) {
        Intrinsics.checkNotNullParameter(obj, "element");
        final int ordinal = obj.ordinal();
        // Example: for entries A, B, C, B has ordinal 1 and entries[1] is B, giving 1; a constant
        // with ordinal 5 gets null from getOrNull and gives -1.
        if (ArraysKt.getOrNull(this.entries, ordinal) == obj) {
            return ordinal;
        }
        return -1;
    }
    
    public int lastIndexOfEntry(final Enum enum1) {
        Intrinsics.checkNotNullParameter(enum1, "element");
        // The ordinal slot is the only position checked, so this always equals indexOfEntry.
        return this.indexOfEntry(enum1);
    }
    
    @Override
    public final boolean contains(final Object o) {
        return o instanceof Enum && this.containsEntry((Enum)o);
    }
    
    @Override
    public final int indexOf(final Object o) {
        int n;
        if (o instanceof Enum) {
            n = this.indexOfEntry((Enum)o);
        }
        else {
            n = -1;
        }
        return n;
    }
    
    @Override
    public final int lastIndexOf(final Object o) {
        int n;
        if (o instanceof Enum) {
            n = this.lastIndexOfEntry((Enum)o);
        }
        else {
            n = -1;
        }
        return n;
    }
    
    @Override
    public int getSize() {
        return this.entries.length;
    }
    
    public boolean containsEntry(final Enum obj) {
        Intrinsics.checkNotNullParameter(obj, "element");
        final int ordinal = obj.ordinal();
        return ArraysKt.getOrNull(this.entries, ordinal) == obj;
    }
}
